/*
 * Checks that application start-up copies the database file only when it is missing. The test
 * closes the shared helper, deletes the file, runs onCreate to bring it back, inserts one Study
 * row and runs onCreate again. A single row afterwards shows the existing file was kept, not
 * replaced. It then starts MainActivity and checks its window is shown.
 */
package com.ixrivan.imaiosdicomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DatabaseHelper;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void databaseIsCopiedOnceAndMainActivityStarts() {
        ApplicationInstance app = ApplicationInstance.instance;
        File file = new File(DatabaseHelper.getDatabaseDirectory(app) + "idv.sqlite");
        // The helper is closed so no open connection holds the file; delete returning true also
        // proves the file was there.
        ApplicationInstance.setupHelper.close();
        assertTrue(file.delete());

        app.onCreate();
        assertTrue(file.exists());
        ContentValues values = new ContentValues();
        values.put("uuid", "kept");
        values.put("position", 0);
        ApplicationInstance.setupHelper.database.insert("Study", null, values);
        // Closed again so the second onCreate has to open the file anew.
        ApplicationInstance.setupHelper.close();

        app.onCreate();
        // The inserted row is still the only one, so the second onCreate left the existing file in
        // place.
        try (Cursor cursor = ApplicationInstance.setupHelper.database.rawQuery("SELECT uuid FROM Study", null)) {
            assertEquals(1, cursor.getCount());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
