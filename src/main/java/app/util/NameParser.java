/*
 * Extracts the trailing number of a slice file name with a single static method.
 */
package app.util;

/**
 * Reads the slice number out of a slice file name.
 */
public final class NameParser {

    private NameParser() {
    }

    /**
     * The last run of digits in the name, e.g. 12 for "IMG0012.dcm"; 0 when it has none.
     */
    public static int parseIndex(String name) {
        // For "IMG0012.dcm", end moves back over ".dcm" to 7 and start stops at 3, so "0012" gives
        // 12.
        int end = name.length();
        while (end > 0 && !Character.isDigit(name.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) start--;
        if (start == end) return 0;
        try {
            return Integer.parseInt(name.substring(start, end));
        } catch (NumberFormatException e) {
            // A run of digits too long for an int, such as 12 digits, also gives 0.
            return 0;
        }
    }
}
