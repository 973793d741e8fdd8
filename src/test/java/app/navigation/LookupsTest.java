/*
 * Checks the enum lookups behind the navigation switches: tool codes against their one-based
 * switch positions and fromCode, how many layouts each series count offers, and menu labels mapped
 * back in switch order.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.util.MenuAction;

import org.junit.Test;

public class LookupsTest {

    @Test
    public void toolCodesAreSwitchPositions() {
        ToolType[] tools = ToolType.values();
        for (int i = 0; i < tools.length; i++) {
            // Position is the ordinal plus one, and fromCode must give back the same tool.
            assertEquals(i + 1, tools[i].getPosition());
            assertEquals(tools[i], ToolType.fromCode(tools[i].code));
        }
        assertEquals(ToolType.CONTRAST_LUMINOSITY, ToolType.fromCode(2));
        // Code 0 belongs to no tool.
        assertNull(ToolType.fromCode(0));
    }

    @Test
    public void layoutsOfferedForSeriesCount() {
        // Each row is a series count and the number of layouts offered: none for 0, and counts
        // from 4 upward stay at 6.
        int[][] expected = {{0, 1}, {1, 1}, {2, 3}, {3, 5}, {4, 6}, {9, 6}};
        for (int[] row : expected) {
            LayoutCount[] layouts = LayoutCount.forSize(row[0]);
            assertEquals(row[1], layouts.length);
            for (int i = 0; i < layouts.length; i++) {
                assertEquals(i + 1, layouts[i].getPosition());
            }
        }
    }

    @Test
    public void radialLabelsMapBackInSwitchOrder() {
        MenuAction[] order = {MenuAction.LIST, MenuAction.RULER, MenuAction.PROTRACTOR, MenuAction.CONTRAST_LUMINOSITY,
                MenuAction.ANNOTATION, MenuAction.RESET, MenuAction.CROSS_REF, MenuAction.MPR, MenuAction.LINK_VIEW};
        for (int i = 0; i < order.length; i++) {
            // The order of the menu actions must match the order of the switches.
            assertEquals(i, order[i].ordinal());
            assertEquals(order[i], MenuAction.fromLabel(order[i].code));
        }
        // fromLabel returns null for a label it does not know.
        assertNull(MenuAction.fromLabel("unknown"));
    }
}
