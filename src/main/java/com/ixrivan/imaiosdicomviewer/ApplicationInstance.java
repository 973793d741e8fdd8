/*
 * Keeps a static handle to the running application and, at startup, copies the bundled database
 * from assets when none exists, then opens it through a shared static helper.
 */
package com.ixrivan.imaiosdicomviewer;

import androidx.multidex.MultiDexApplication;

import app.database.DatabaseHelper;

public class ApplicationInstance extends MultiDexApplication {

    public static DatabaseHelper setupHelper;
    public static ApplicationInstance instance;

    public ApplicationInstance() {
        instance = this;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        setupHelper = new DatabaseHelper();
        if (!setupHelper.databaseExists(this)) {
            setupHelper.copyDatabaseFromAssets(this);
        }
        setupHelper.openDatabase(this);
    }

}
