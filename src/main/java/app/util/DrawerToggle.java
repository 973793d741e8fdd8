/*
 * Extends the appcompat drawer toggle so the fragment can reach the drawer layout and move the
 * arrow itself through setPosition.
 */
package app.util;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener of the viewer's navigation drawer, with its drawer and arrow position open to
 * the fragment. The toolbar keeps its own navigation (back) listener: the drawers here open at
 * the end side, and the toggle's own click would open the start one.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    public final DrawerLayout drawerLayout;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        // The toolbar argument is not passed on, and this overload leaves the toolbar's navigation
        // click to its own listener.
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerLayout = drawerLayout;
    }

    /**
     * Moves the drawer arrow: 0 closed, 1 open.
     */
    public void setPosition(float position) {
        // The mirror changes only at the exact ends, so while the drawer slides, the arrow keeps
        // the mirroring of the last end it reached. For example, 0.5 after 1 stays mirrored.
        if (position == 1f) {
            getDrawerArrowDrawable().setVerticalMirror(true);
        } else if (position == 0f) {
            getDrawerArrowDrawable().setVerticalMirror(false);
        }
        getDrawerArrowDrawable().setProgress(position);
    }
}
