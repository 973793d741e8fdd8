/*
 * Names the six cell arrangements, each with a distinct count id from 1 to 6 that other code
 * stores as an int, and maps ids, or a cell count plus orientation, back to a constant.
 */
package app.layout;

public enum LayoutType {

    LAYOUT_ONE(1,1),
    LAYOUT_TWO_H(2, 2),
    LAYOUT_TWO_V(3, 2),
    LAYOUT_THREE_H(4, 3),
    LAYOUT_THREE_V(5, 3),
    LAYOUT_FOUR(6, 4);

    public int count;

    LayoutType(int count, int orientation) {
        this.count = count;
    }

    /**
     * Returns null for any id outside 1 to 6.
     */
    public static LayoutType fromCount(int count){
        LayoutType[] types = values();

        for (LayoutType type : types){
            if (type.count == count)
                return type;
        }

        return null;
    }

    /**
     * For two or three cells, orientation 1 picks the H variant and 2 the V variant. Any other
     * input, such as (4, 0) or (2, 3), falls through to LAYOUT_FOUR.
     */
    public static LayoutType fromCounts(int count, int orientation){
        if (count == 1)
            return LAYOUT_ONE;
        if (count == 2){
            if (orientation == 1)
                return LAYOUT_TWO_H;
            else if (orientation == 2)
                return LAYOUT_TWO_V;
        }

        if (count == 3){
            if (orientation == 1)
                return LAYOUT_THREE_H;
            else if (orientation == 2)
                return LAYOUT_THREE_V;
        }

        return LAYOUT_FOUR;
    }
}
