/*
 * Unlike dcm4che's Attributes, whose getString gives only the first value, getString here returns
 * all values joined by backslashes.
 */
package org.dcm4che3.data;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for dcm4che's dataset type (a small replacement over a pixelmed AttributeList): read
 * access to one C-FIND result by tag (group << 16 | element).
 */
public class Attributes {

    private final AttributeList list;

    public Attributes(AttributeList list) {
        this.list = list;
    }

    /** All values of the tag, joined by backslashes, or null when it is absent or empty. */
    public String getString(int tag) {
        return Attribute.getDelimitedStringValuesOrNull(list, new AttributeTag(tag >>> 16, tag & 0xFFFF));
    }

    /** A DA value (yyyyMMdd) as a Date, or null when it is absent or unreadable. */
    public Date getDate(int tag) {
        String value = getString(tag);
        try {
            return value == null ? null : new SimpleDateFormat("yyyyMMdd").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
