/*
 * Creates and upgrades the SQLite database named book at schema version 2. A fresh install gets
 * four tables: NewBook with the per-word columns, History, the Books registry that maps each
 * bookName to the tableName holding its words, and DailySentence. Other word tables use the SQL
 * text that buildTableSql or buildUniqueTableSql returns; these methods only build the string and
 * run nothing. Upgrading from version 1 adds a note column to each table that a Books row names.
 */
package zoz.reciteword.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class BookDbHelper extends SQLiteOpenHelper {

    public BookDbHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the old number on
        // existing databases.
        super(context, "book", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NewBook gets the same columns buildTableSql produces, note included, so a fresh install
        // needs no upgrade step for it.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+"NewBook"+" (id INTEGER PRIMARY KEY, keyword text not null, explanation text not null, ps text, " +
                "sentence text" +
                ",note text" +
                ",frequency integer, " +
                "addTime integer, addReviewTime integer, needReview integer, seq integer, familiar integer, lastViewTime integer, viewCount integer, accountId integer" +
                ");");
        String sql = "CREATE TABLE IF NOT EXISTS History (id integer primary key, keyword text not null, explanation text not null, ps text, sentence text, " +
                "frequency integer, addTime integer not null, accountId integer" +
                ");";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS Books (id integer primary key, bookName text not null, tableName text not null," +
                "bookType integer, count integer" +
                ");";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS DailySentence (id integer primary key, originSentence text not null, explainSentence text not null, sound text, note text, date text not null" +
                ");";
        db.execSQL(sql);

    }

    public String buildTableSql(String tableName) {
        // tableName goes into the SQL as it is, so it must be a valid table identifier.
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY, keyword text not null, explanation text not null, ps text, " +
                "sentence text" +
                ",note text" +
                ",frequency integer, " +
                "addTime integer, addReviewTime integer, needReview integer, seq integer, familiar integer, lastViewTime integer, viewCount integer, accountId integer" +
                ");";
    }

    public String buildUniqueTableSql(String tableName) {
        // Differs from buildTableSql only in keyword being unique, so inserting a keyword already
        // present in that table fails with a constraint error.
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY, keyword text unique not null, explanation text not null, ps text, " +
                "sentence text" +
                ",note text" +
                ",frequency integer, " +
                "addTime integer, addReviewTime integer, needReview integer, seq integer, familiar integer, lastViewTime integer, viewCount integer, accountId integer" +
                ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Only databases at version 1 or lower get the note column. A version 2 database passes
         // through with no change.
         if (oldVersion <= 1) {
            Cursor cursor = db.rawQuery("select tableName from Books", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String tableName = cursor.getString(0);
                    if (!TextUtils.isEmpty(tableName)) {
                        // Each ALTER runs on its own. A failure, such as a table that already has
                        // note or no longer exists, is printed, and the loop moves on to the next
                        // table.
                        try {
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN note TEXT");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed whether or not it had any rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
