/*
 * Opens the dict database at version 2. onCreate makes no tables, so the sentence table, keyed by
 * keyword with sentences, custom and note text columns, is created only when onUpgrade runs.
 */
package zoz.reciteword.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DictDbHelper extends SQLiteOpenHelper {

    public DictDbHelper(Context context) {
        super(context, "dict", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(buildTableSql("sentence"));
    }

    public String buildTableSql(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName
                + " (keyword text primary key, sentences text, custom text, note text);";
    }

}
