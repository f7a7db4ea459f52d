/*
 * Gives the app one shared handle to an address database that ships as a raw resource. On first
 * construction it copies that resource to addresses.db in the app files directory if the file is
 * not already there. query then opens that file directly and runs raw SQL on it. The
 * SQLiteOpenHelper base receives a null name, so its onCreate and onUpgrade hooks never see this
 * file.
 */
package ru.zenrenix.taxophone.provider.address.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class LocalDbHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and kept for the life of the process, so the copy check runs
     * once per process.
     */
    private static LocalDbHelper instance;
    /**
     * Opened on the first query, and reopened only after it has been closed.
     */
    private SQLiteDatabase addressDb;

    public LocalDbHelper(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        copyDatabaseIfMissing();
    }

    public static LocalDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDbHelper(context, null, null, 1);
        }
        return instance;
    }

    /**
     * Failures are logged, not thrown, so construction still succeeds. A later query then fails
     * when it tries to open the missing file.
     */
    private void copyDatabaseIfMissing() {
        try {
            File pathToDbFile = new File(TaxophoneApplication.getInstance().getFilesDir(), "addresses.db");
            // An existing file is never replaced, so a changed raw resource does not reach a
            // device that already holds addresses.db.
            if (!pathToDbFile.exists()) {
                copyDatabaseFromRaw();
            }
        } catch (Exception e) {
            AppLogger.getInstance().logError(e);
            AppLogger.getInstance().logMessage(getClass(), "не удается скопировать базу данных");
        }
    }

    private void copyDatabaseFromRaw() throws IOException {
        InputStream dbStream = TaxophoneApplication.getInstance().getResources().openRawResource(R.raw.addresses);

        File filesDir = TaxophoneApplication.getInstance().getFilesDir();
        File pathToDbFile = new File(filesDir, "addresses.db");
        // Bytes go to a temporary file and are renamed only after the full copy. This way
        // addresses.db never exists half-written, and the exists check in copyDatabaseIfMissing
        // stays meaningful.
        File tmpDbFile = new File(filesDir, "addresses.db.tmp");
        String outFileName = tmpDbFile.getAbsolutePath();
        OutputStream dbOutputStream = new FileOutputStream(outFileName);

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, and the loop stops on any value that is not above
        // zero.
        while ((length = dbStream.read(buffer)) > 0) {
            dbOutputStream.write(buffer, 0, length);
        }

        //Close the streams
        dbOutputStream.flush();
        dbOutputStream.close();
        dbStream.close();
        if (!tmpDbFile.renameTo(pathToDbFile)) {
            throw new IOException("rename failed: " + outFileName);
        }
    }

    public Cursor query(String request, String[] params) {
        AppLogger.getInstance().logMessage(getClass(), "Запрос к базе данных: " + request);
        if (params != null) {
            AppLogger.getInstance().logMessage(getClass(), "Параметры: " + Arrays.toString(params));
        }
        File filesDir = TaxophoneApplication.getInstance().getFilesDir();
        File pathToDbFile = new File(filesDir, "addresses.db");
        String stringPathToDbFile = pathToDbFile.getAbsolutePath();
        // The file is opened once and reused across calls; the caller closes only the cursor.
        if (addressDb == null || !addressDb.isOpen()) {
            addressDb = SQLiteDatabase.openDatabase(stringPathToDbFile, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return addressDb.rawQuery(request, params);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
