package k.y;

/**
 * The app's own static helpers, under the name its callers use.
 */
public class z {

    // ---- viewer: DICOM parsing, pixels, series, geometry ----



    // ---- home: database, sorting, files, menus ----



}
