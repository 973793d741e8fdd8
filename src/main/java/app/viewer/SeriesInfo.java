/*
 * Serializable holder of three strings; the constructor sets only description, so the other two
 * stay null.
 */
package app.viewer;

import java.io.Serializable;

public class SeriesInfo implements Serializable {

    public String description;
    public String seriesPath;
    public String seriesName;

    public SeriesInfo(String description) {
        this.description = description;
    }
}
