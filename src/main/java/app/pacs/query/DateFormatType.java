/*
 * Pairs each supported day/month order with a slash-separated display pattern and a separator-free
 * storage pattern.
 */
package app.pacs.query;

public enum DateFormatType {
    EU("DD/MM/YYYY", "DDMMYYYY"),
    US("MM/DD/YYYY", "MMDDYYYY");

    public String displayFormat;
    public String storageFormat;

    DateFormatType(String displayFormat, String storageFormat) {
        this.displayFormat = displayFormat;
        this.storageFormat = storageFormat;
    }
}
