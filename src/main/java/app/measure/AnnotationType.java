/*
 * Each constant lists the type strings that map to it; ELLIPSE accepts two.
 */
package app.measure;

public enum AnnotationType {
    ARROW ("arrow"),
    RECTANGLE ("rectangle"),
    ELLIPSE ("ellipsis", "ellipse");

    AnnotationType(String... aliases) {
        this.aliases = aliases;
    }

    public String[] aliases;
}
