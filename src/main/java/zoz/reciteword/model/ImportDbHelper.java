package zoz.reciteword.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the old versions (before 16): one table a book, columns title, ps, body, list
 * and random. WordDatabase.importBundledBooks reads it once into the book database.
 */
public class ImportDbHelper extends SQLiteOpenHelper {

    public ImportDbHelper(Context context) {
        super(context, "reciteword", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
