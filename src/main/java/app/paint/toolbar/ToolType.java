/*
 * Three paint tools, coded 1 to 3, each with two flags: TARGET and PENCIL use a thickness, and
 * only PENCIL draws freehand. fromCode returns null for any other code.
 */
package app.paint.toolbar;

public enum ToolType {

    TARGET(1, true, false),
    PENCIL(2, true, true),
    ERASER(3, false, false);

    public int code;
    public boolean usesThickness;
    public boolean isFreehand;

    ToolType(int code, boolean usesThickness, boolean isFreehand)
    {
        this.code = code;
        this.usesThickness = usesThickness;
        this.isFreehand = isFreehand;
    }

    public static ToolType fromCode(int code)
    {
        for (final ToolType toolType : ToolType.values())
            if (toolType.code == code)
                return toolType;
        return null;
    }
}
