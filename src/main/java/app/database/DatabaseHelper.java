/*
 * Provides an SQLite database file named idv.sqlite in the app's databases directory, filled from
 * a bundled asset of the same name. Call copyDatabaseFromAssets first: it copies the asset only
 * when databaseExists finds no file at that path. openDatabase then opens the same path into the
 * public database field, and close releases that connection along with the helper's own. onCreate
 * only logs and onUpgrade does nothing, so the helper itself creates no tables.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Connection opened by openDatabase. It is null until then, and close closes it.
     */
    public SQLiteDatabase database;
    /**
     * Cached directory path ending in a slash, shared by every instance. The first call to
     * getDatabaseDirectory sets it, and later calls keep it whatever Context they pass.
     */
    public static String dataDirectory;

    public DatabaseHelper() {
        // Version 1, using the application instance as context. The name given here is what
        // getDatabaseName returns for every path below.
        super(ApplicationInstance.instance, "idv.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("DataBaseHelper", "DB CREATE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    public void copyDatabaseFromAssets(Context context) {
        if (!this.databaseExists(context)) {
            // Closes any open connection before the file is written over.
            this.close();
            try {
                InputStream inputStream = ApplicationInstance.instance.getAssets().open("idv.sqlite");
                String path = getDatabaseDirectory(context) + getDatabaseName();
                File f = new File(path);
                // Creates the databases directory when it is absent, because FileOutputStream does
                // not create missing parent directories.
                if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
                Log.d("DataBaseHelper", "Copy : " + getDatabaseName() + " assets to : " + getDatabaseDirectory(context) + getDatabaseName());
                OutputStream outputStream = new FileOutputStream(path);
                byte[] buff = new byte[1024];
                int read;
                // Copies in chunks of up to 1024 bytes and stops when read returns -1 at end of
                // stream.
                while ((read = inputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                // An IOException is only logged. The method still returns normally, and the
                // success log below runs either way.
                Log.e("DataBaseHelper","Copy database error",e);
            }
            Log.e("DataBaseHelper", "createDatabase database created");
        }
    }

    public static String getDatabaseDirectory(Context context) {
        // Appends /databases/ to the app's data directory, so the file name can be concatenated
        // directly.
        if (dataDirectory == null) dataDirectory = context.getApplicationInfo().dataDir + "/databases/";
        return dataDirectory;
    }

    public boolean databaseExists(Context context) {
        String path = getDatabaseDirectory(context) + getDatabaseName();
        File f = new File(path);
        Log.v("DataBaseHelper", f + "   Exist : " + f.exists());
        return f.exists();
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened connection first, then lets SQLiteOpenHelper close its own.
        if(this.database != null)
            this.database.close();
        super.close();
    }

    public boolean openDatabase(Context context) {
        String path = getDatabaseDirectory(context) + getDatabaseName();
        // CREATE_IF_NECESSARY creates an empty file if none exists, so an empty database results
        // unless copyDatabaseFromAssets ran first.
        this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return (this.database != null);
    }
}
