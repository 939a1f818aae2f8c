/*
 * Reads and writes the app's two SQLite stores through one shared instance. The book store holds
 * the Books registry, one word table per book, History and DailySentence; the dict store holds
 * star_pwq entries and example sentences. Most methods take a connection from the matching helper,
 * run one query or write and close it. Because the helper hands out one cached connection, a close
 * in one method ends it for any other caller holding it. Per-book table names come from Books rows
 * and are joined straight into SQL, while keyword values mostly go in as bound arguments.
 * initDatabases puts bundled database files in place from zip archives when the files cannot be
 * opened.
 */
package zoz.reciteword.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zoz.reciteword.data.DictWord;
import zoz.reciteword.data.HistoryWord;
import zoz.reciteword.data.ReviewWord;
import zoz.reciteword.data.TableWord;
import zoz.reciteword.network.pojo.DailySentence;
import zoz.reciteword.util.Logger;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.util.UiUtils;

/**
 * 操作词库数据库book和字典dict
 */

public class WordDatabase {
    /**
     * Application context, so the singleton keeps no reference to an activity; used for
     * preferences, database paths and BookManager.
     */
    private Context appContext;
    /**
     * Helper for the book database: Books, per-book word tables, History and DailySentence.
     */
    private BookDbHelper bookHelper;
    /**
     * Helper for the dictionary database: star_pwq and the sentence table attached by
     * getWordsWithSentence.
     */
    private DictDbHelper dictHelper;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object
     * to another thread.
     */
    private static volatile WordDatabase instance;

    private WordDatabase(Context context){
        // Both helpers get the raw context while this class keeps only the application context.
        appContext=context.getApplicationContext();
        bookHelper=new BookDbHelper(context);
        dictHelper=new DictDbHelper(context);
    }

    /**
     * Lazily builds the single instance; the first caller's context is the one used, and later
     * context arguments are ignored.
     */
    public static WordDatabase getInstance(Context context){
        if(instance==null){
            synchronized (WordDatabase.class){
                if(instance==null)
                    instance=new WordDatabase(context);
            }
        }
        return instance;
    }

    /**
     * Looks up the dict row by numeric id. filedType 0 returns the explanation column, any other
     * value returns the keyword column; with no matching row it returns the empty string.
     */
    public String getStarWordField(int wordId, int filedType) {//filedType=0 标准释义 ；filedType=1 关键词，相关和派生词汇
        SQLiteDatabase db = dictHelper.getReadableDatabase();
        String filed="";
        String sql = "select * from star_pwq where id =" + wordId;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            if(filedType==0)
                filed=cursor.getString(cursor.getColumnIndex("explanation"));
            else
                filed=cursor.getString(cursor.getColumnIndex("keyword"));
        }
        cursor.close();
        db.close();
        return filed;
    }

    /**
     * Rewrites keyword, explanation and note of the row whose id matches; true when at least one
     * row changed, false when the id is absent.
     */
    public boolean updateWord(String tableName,NewWord newWord){
        SQLiteDatabase db = bookHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("keyword", newWord.getKeyword());
        cv.put("explanation", newWord.getExplanation());
        cv.put("note", newWord.getNote());
        int i=db.update(tableName, cv, "id=?", new String[]{String.valueOf(newWord.getId())});
        db.close();
        return i>=1;
    }

    /**
     * Deletes every row with this keyword, so duplicates go together; true when one or more rows
     * were removed.
     */
    public boolean deleteWordByKeyword(String tableName,NewWord newWord){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        boolean flag= false;
        int i=db.delete(tableName,"keyword= ?",new String[]{newWord.getKeyword()});
        if(i>0)
            flag=true;
        db.close();
        return flag;
    }

    /**
     * Drops the word table first and only then deletes the Books entry; if the drop throws, the
     * Books row is left as it was and false is returned.
     */
    public synchronized boolean deleteBook(String bookName,String tableName){
        boolean flag=true;
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String sql="drop table "+tableName;

        try{
            db.execSQL(sql);
            db.delete("Books","bookName= ?",new String[]{bookName});
        }catch (SQLiteException e){
            e.printStackTrace();
            flag=false;
        }
        db.close();
        return flag;
    }

    /**
     * Counts by pulling every row into a cursor rather than using count(*).
     */
    public int getRowCount(String tableName){
        int rowCount;
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM "+tableName,null);
        rowCount=cursor.getCount();
        cursor.close();
        db.close();
        return rowCount;
    }

    /**
     * Sums, in one query, the rows in all given tables whose addReviewTime is later than the
     * cutoff from UiUtils.oneWeekBefore.
     */
    public int countWordsToReview(String[] tables){
        long currentTime=System.currentTimeMillis();
        int count;
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        long time=UiUtils.oneWeekBefore(currentTime);
        String sql="SELECT ";
        for(String t:tables){
            // With tables Book1 and Book2 and cutoff T this yields SELECT (SELECT count(*) FROM
            // Book1 where addReviewTime>T)+(SELECT count(*) FROM Book2 where addReviewTime>T)+
            sql+=String.format("(SELECT count(*) FROM %s where addReviewTime>%s)",t,time)+"+";
        }
        // Cuts the trailing plus left by the loop; with at least one table the result is a single
        // summed expression.
        sql=sql.substring(0,sql.length()-1);
        Cursor cursor=db.rawQuery(sql,null);
        cursor.moveToFirst();
        count=cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /**
     * LIMIT takes an offset and a row count, so to is a count here, not an end index: with 10
     * rows, from 8 and to 5 the result is 2.
     */
    public int countWordsInRange(String tableName,int from,int to){
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        String sql="SELECT * FROM "+tableName+" limit ?,?";
        Cursor cursor=db.rawQuery(sql,new String[]{String.valueOf(from),String.valueOf(to)});
        int count=cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Familiar words are those flagged 1; other values, including 0, are not counted.
     */
    public int countFamiliarWords(String tableName){
        int count;
        SQLiteDatabase db = bookHelper.getReadableDatabase();
        String sql = " select * from "+tableName+" where familiar=1";
        Cursor cursor = db.rawQuery(sql, null);
        count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Maps each Books row to a Book with name, table name and type; count is not read here.
     */
    public List<Book> getBooks(){
        List<Book> books;
        SQLiteDatabase db = bookHelper.getReadableDatabase();
        String sql = "select * from Books";
        Cursor cursor = db.rawQuery(sql, null);
        books = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Book book=new Book();
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                book.setTableName(cursor.getString(cursor.getColumnIndex("tableName")));
                book.setType(cursor.getInt(cursor.getColumnIndex("bookType")));
                books.add(book);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return books;
    }

    /**
     * True only when at least one familiar row was removed; a table with none gives false even
     * though nothing failed.
     */
    public boolean deleteFamiliarWords(String tableName){
        boolean success;
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String whereClause="familiar=1";
        int n=db.delete(tableName,whereClause,null);
        success=n>0;
        db.close();
        return success;
    }

    /**
     * Gives every row a distinct seq from 0 to total-1 in random order, which case 1 of
     * getWordsSorted and getWordsInSequence sort by.
     */
    public boolean shuffleSequence(String tableName){
        boolean success=false;
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from "+tableName,null);
        int total=cursor.getCount();
        int[] keepDigits=new int[total];
        for(int i=0;i<total;++i)
            keepDigits[i]=i;
        int random;
        int random_temp;
        // Each position swaps with a random index, so the array stays a permutation of 0..total-1
        // and no two rows share a seq.
        for(int i=0;i<total;++i){
            random=(int)(Math.random()*total);
            random_temp=keepDigits[i];
            keepDigits[i]=keepDigits[random];
            keepDigits[random]=random_temp;
        }
        // All seq writes run in one transaction, so a failure leaves no partial reordering; the
        // cursor stays open while the same connection updates the rows it reads.
        try {
            db.beginTransaction();
            ContentValues v=new ContentValues();
            if(cursor.moveToFirst()){
                int index=0;
                do{
                    long id=cursor.getLong(cursor.getColumnIndex("id"));
                    v.put("seq",keepDigits[index]);
                    // keepDigits is indexed by cursor position, so the i-th row read receives the
                    // i-th shuffled value.
                    db.update(tableName,v,"id="+id,null);
                    ++index;
                }while(cursor.moveToNext());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            success=true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            db.endTransaction();
        }finally {
            cursor.close();
            db.close();
        }
        return success;
    }

    /**
     * Empties the History table and returns how many rows went.
     */
    public int clearHistory(){
        int n;
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        n=db.delete("History",null,null);
        db.close();
        return n;
    }

    /**
     * Scans only dictionary rows with frequency from 9000 to 15000 and keeps those whose keyword
     * is in wordSet; a word outside that band is never returned even if in the set.
     */
    public List<DictWord> findDictWords(Set<String> wordSet){
        SQLiteDatabase db=dictHelper.getReadableDatabase();

        String sql="select * from star_pwq where frequency between 9000 and 15000";
        List<DictWord> words=new ArrayList<>();
        Cursor cursor=db.rawQuery(sql,null);
        if(cursor.moveToFirst()){
            do{
                String keyword=cursor.getString(cursor.getColumnIndex("keyword"));
                if(wordSet.contains(keyword)){
                    DictWord dictWord=new DictWord();
                    dictWord.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                    dictWord.setPs(cursor.getString(cursor.getColumnIndex("ps")));
                    dictWord.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
                    dictWord.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));
                    words.add(dictWord);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return words;
    }

    /**
     * Returns rows from index from to index to inclusive, ordered by orderType: 0 add time, 1
     * shuffled seq, 2 keyword A to Z, 3 keyword Z to A, letters compared without case.
     */
    public List<NewWord> getWordsSorted(String tableName,int from,int to,int orderType){
        SQLiteDatabase db = bookHelper.getReadableDatabase();
        List<NewWord> words;
        String sql=null;
        switch (orderType){
            case 0://按添加时间排列
                // The row count is to - from + 1, so from 0 and to 9 gives LIMIT 0,10, ten rows.
                sql = "select * from " + tableName + " order by addTime" +" limit " + from +"," + (to - from + 1);
                break;
            case 1://打乱
                sql = "select * from " + tableName + " order by seq" +" limit " + from +"," + (to - from + 1);
                break;
            case 2://按字母升序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE ASC" +" limit " + from +"," + (to - from + 1);
                break;
            case 3://按字母降序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE DESC" +" limit " + from +"," + (to - from + 1);
                break;
            default:
        }
        Cursor cursor = db.rawQuery(sql, null);
        words = readWords(cursor);
        cursor.close();
        db.close();
        return words;
    }

    /**
     * Same inclusive window as getWordsSorted, but the order comes from the SEQUENCE_MODE
     * preference and mode 0 applies no ORDER BY, leaving SQLite's natural order.
     */
    public List<NewWord> getWordsInSequence(String tableName,int from,int to){

        SQLiteDatabase db = bookHelper.getReadableDatabase();
        List<NewWord> words;
        String sql=null;
        SharedPreferences sharedPref=appContext.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Missing preference defaults to mode 0.
        int mode=sharedPref.getInt("SEQUENCE_MODE",0);
        switch (mode){
            case 0://无序
                sql = "select * from " + tableName + " limit " + from +"," + (to - from + 1);
                break;
            case 1://打乱
                sql = "select * from " + tableName + " order by seq" +" limit " + from +"," + (to - from + 1);
                break;
            case 2://按字母升序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE ASC" +" limit " + from +"," + (to - from + 1);
                break;
            case 3://按字母降序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE DESC" +" limit " + from +"," + (to - from + 1);
                break;
            default:
        }
        Cursor cursor = db.rawQuery(sql, null);
        words = readWords(cursor);
        cursor.close();
        db.close();
        return words;
    }

    /**
     * Returns the familiar flag of every row in the same order getWordsInSequence uses for the
     * current mode, so index i lines up with the word at position i of the whole table.
     */
    public ArrayList<Integer> getFamiliarFlags(String tableName){
        ArrayList<Integer> flags;
        SQLiteDatabase db = bookHelper.getReadableDatabase();
        String sql=null;
        SharedPreferences sharedPref=appContext.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        int mode=sharedPref.getInt("SEQUENCE_MODE",0);
        switch (mode){
            case 0://无序
                sql = "select * from " + tableName;
                break;
            case 1://打乱
                sql = "select * from " + tableName + " order by seq";
                break;
            case 2://按字母升序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE ASC";
                break;
            case 3://按字母降序排列
                sql = "select * from " + tableName + " order by keyword COLLATE NOCASE DESC ";
                break;
            default:
        }
        Cursor cursor = db.rawQuery(sql, null);
        flags= new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                int flag=cursor.getInt(cursor.getColumnIndex("familiar"));
                flags.add(flag);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return flags;
    }

    /**
     * Matches by keyword rather than id, so every row sharing that keyword gets the new flag.
     */
    public void updateFamiliar(String tableName,NewWord word){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("familiar",word.getFamiliar());
        db.update(tableName,values,"keyword=?",new String[]{word.getKeyword()});
        db.close();
    }

    /**
     * Writes each word's addReviewTime by keyword in one transaction; on a SQLiteException the
     * transaction ends without success and all updates in the batch roll back.
     */
    public void updateReviewTimes(String tableName,List<NewWord> words){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        db.beginTransaction();
        try {
            for(NewWord w:words){
                // One ContentValues is reused; put replaces the previous value, so each update
                // carries only the current word's time.
                values.put("addReviewTime",w.getAddReviewTime());
                db.update(tableName,values,"keyword=?",new String[]{w.getKeyword()});
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on both paths; without setTransactionSuccessful it rolls back.
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Same batch pattern as updateReviewTimes, writing the familiar flag instead.
     */
    public void updateFamiliarFlags(String tableName,List<NewWord> words){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        db.beginTransaction();
        try {
            for(NewWord w:words){
                values.put("familiar",w.getFamiliar());
                db.update(tableName,values,"keyword=?",new String[]{w.getKeyword()});
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Single-word form of updateReviewTimes, matched by keyword and outside any transaction.
     */
    public void updateReviewTime(String tableName,NewWord word){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("addReviewTime",word.getAddReviewTime());
        db.update(tableName,values,"keyword=?",new String[]{word.getKeyword()});
        db.close();
    }

    /**
     * Sets addReviewTime on every row: true stamps the current time, which puts all rows inside
     * the review window, false writes 0.
     */
    public void resetReviewTimes(String tableName,boolean reset){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues v=new ContentValues();
        v.put("addReviewTime",reset?System.currentTimeMillis():0);
        db.update(tableName,v,null,null);
        db.close();
    }

    /**
     * Writes back to the table recorded in the ReviewWord, which readReviewWords sets from the
     * table it was read from.
     */
    public void updateReviewWord(ReviewWord reviewWord){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("addReviewTime",reviewWord.getAddReviewTime());
        db.update(reviewWord.getTable(),values,"keyword=?",new String[]{reviewWord.getKeyword()});
        db.close();
    }

    /**
     * Exact keyword match; returns null when nothing matches, otherwise only keyword, phonetic and
     * explanation are filled.
     */
    public DictWord findDictWord(String keyword){
        SQLiteDatabase db=dictHelper.getReadableDatabase();
        DictWord dictWord=new DictWord();
        Cursor cursor=db.rawQuery(" select * from star_pwq where keyword=?",new String[]{keyword});
        if(cursor.moveToFirst()&&cursor.getCount()!=0){
            dictWord.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
            dictWord.setPs(cursor.getString(cursor.getColumnIndex("ps")));
            dictWord.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
        }
        else
            dictWord=null;
        cursor.close();
        db.close();
        return dictWord;
    }

    /**
     * Up to five dictionary entries whose keyword starts with prefix; LIKE in SQLite ignores ASCII
     * case by default, and % or _ inside prefix act as wildcards.
     */
    public List<DictWord> searchDictWords(String prefix){
        SQLiteDatabase db=dictHelper.getReadableDatabase();
        List<DictWord> dictWords=new ArrayList<>();
        String sql=" select * from star_pwq where keyword like ? limit 0,5";
        Cursor cursor=db.rawQuery(sql,new String[]{prefix+"%"});
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            DictWord word=new DictWord();
            word.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
            word.setPs(cursor.getString(cursor.getColumnIndex("ps")));
            word.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
            dictWords.add(word);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return dictWords;
    }

    /**
     * Up to seven history rows, newest first, taking for each keyword the row carrying that
     * keyword's latest addTime.
     */
    public List<HistoryWord> getRecentHistory(){
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        List<HistoryWord> words=new ArrayList<>();
        // The subquery gives the latest addTime per keyword; the outer query keeps rows whose time
        // is in that set and takes the seven most recent.
        String sql="select * from History where addTime in(Select max(addTime) FROM History group by keyword) order by addTime desc limit 0,7";
        Cursor cursor=db.rawQuery(sql,new String[]{});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            HistoryWord word=new HistoryWord();
            word.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
            word.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
            word.setPs(cursor.getString(cursor.getColumnIndex("ps")));
            word.setAddTime(cursor.getLong(cursor.getColumnIndex("addTime")));
            words.add(word);
            cursor.moveToNext();
        }
        cursor.close();
        return words;
    }

    /**
     * Public entry that delegates to insertWordRow.
     */
    public boolean insertWord(String tableName, NewWord word){
        return insertWordRow(tableName, word);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so true means a row was added; duplicates are
     * not checked here.
     */
    private boolean insertWordRow(String tableName, NewWord word){
        long i;
        SQLiteDatabase db = bookHelper.getWritableDatabase();
        i=db.insert(tableName, null, toWordValues(word));
        db.close();
        return i != -1;
    }

    /**
     * Hands out the helper's shared writable connection; a caller closing it also closes it for
     * this class.
     */
    public SQLiteDatabase getWritableDb(){
        return bookHelper.getWritableDatabase();
    }

    /**
     * Inserts each word only if no row in the table already has its keyword, all in one
     * transaction; true only when every statement ran.
     */
    public boolean insertWords(String tableName, List<NewWord> words){
        boolean isSuccess=false;
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        StringBuilder sqlBuilder=new StringBuilder();
        try {
            db.beginTransaction();
            for(NewWord word:words){
                ContentValues values=toWordValues(word);
                sqlBuilder.setLength(0);
                sqlBuilder.append("INSERT INTO ");
                sqlBuilder.append(tableName);
                sqlBuilder.append('(');
                List<Object> columnValues=null;
                // toWordValues always puts keyword and explanation, so size is at least 2 here.
                int size = (values != null && values.size() > 0) ? values.size() : 0;
                if (size > 0) {
                    columnValues = new ArrayList<Object>(size);
                    int i=0;
                    for (String colName : values.keySet()) {
                        sqlBuilder.append((i++ > 0) ? "," : "");
                        sqlBuilder.append(colName);
                        columnValues.add(values.get(colName));
                    }
                    sqlBuilder.append(')');
                    sqlBuilder.append(" SELECT ");
                    // Every value, numeric or not, is written as a single-quoted literal with
                    // embedded quotes doubled, so it's becomes 'it''s'. SQLite column affinity
                    // decides the stored type. A null value is written as NULL.
                    for (int i1 = 0; i1 < size; i1++) {
                        sqlBuilder.append((i1 > 0) ? "," : "");
                        if (columnValues.get(i1) == null) {
                            sqlBuilder.append("NULL");
                            continue;
                        }
                        sqlBuilder.append("'");
                        sqlBuilder.append(columnValues.get(i1).toString().replaceAll("'", "''"));
                        sqlBuilder.append("'");
                    }
                }
                // 只插入表中还没有的单词
                sqlBuilder.append(" WHERE NOT EXISTS (SELECT 1 FROM ");
                sqlBuilder.append(tableName);
                sqlBuilder.append(" WHERE ");
                sqlBuilder.append("keyword");
                sqlBuilder.append("=");
                sqlBuilder.append("'");
                // The keyword check uses the same quote doubling as the values, so O'Neil matches
                // the stored O'Neil.
                sqlBuilder.append(values.getAsString("keyword").replaceAll("'","''"));
                sqlBuilder.append("'");
                sqlBuilder.append(")");

                Logger.logDebug("tttt","sql="+sqlBuilder);

                // Because each insert runs inside the same transaction, a keyword repeated later
                // in the list is skipped as already present.
                db.execSQL(sqlBuilder.toString());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            isSuccess=true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            // The finally block still runs after this return, ending the open transaction and
            // closing the connection.
            return isSuccess;
        }finally {
            // A failed statement skips endTransaction above: end (roll back) the transaction here.
            if (db.inTransaction())
                db.endTransaction();
            db.close();
        }
        return isSuccess;
    }

    /**
     * Copies fourteen named columns from one table to another; id is not listed, so copied rows
     * get ids from the target, and rows breaking a constraint there are ignored.
     */
    public void copyWordsInto(String fromTableName,String toTable){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String sql="insert or ignore into "+toTable+"(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +fromTableName;
        // The connection is left open after this statement.
        db.execSQL(sql);
    }

    /**
     * Copies into dst the rows of the second table whose keyword does not appear in the first,
     * taking the second table's column values.
     */
    public void insertNewWordsFromSecond(String firstTbName,String secondTbName,String dstTbName){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String sql="insert or ignore into "+dstTbName+ "(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                secondTbName+" as A where not exists ("+"select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                firstTbName+" as B where B.keyword = A.keyword)";
        db.execSQL(sql);
    }

    /**
     * Copies into dst the rows of the first table whose keyword also appears in the second, taking
     * the first table's column values.
     */
    public void insertCommonWords(String firstTbName,String secondTbName,String dstTbName){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String sql="insert or ignore into "+dstTbName+ "(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                firstTbName+" as A where exists ("+"select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                secondTbName+" as B where B.keyword = A.keyword)";
        db.execSQL(sql);
    }

    /**
     * Inserts the first table's keywords missing from the second, then the second's keywords
     * missing from the first; keywords found in both tables are not inserted by either statement.
     */
    public void mergeTablesBothWays(String firstTbName,String secondTbName,String dstTbName){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        //合并表
        String sql1="insert or ignore into "+dstTbName+ "(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                firstTbName+" as A where not exists ("+"select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                secondTbName+" as B where B.keyword = A.keyword)";
        String sql2="insert or ignore into "+dstTbName+ "(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                secondTbName+" as A where not exists ("+"select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                firstTbName+" as B where B.keyword = A.keyword)";
        // The two statements are separate executions, not one transaction; if the second fails,
        // the first's rows stay.
        db.execSQL(sql1);
        db.execSQL(sql2);
    }

    /**
     * Copies into dst the rows of the first table whose keyword does not appear in the second.
     */
    public void insertNewWordsFromFirst(String firstTbName,String secondTbName,String dstTbName){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        String sql="insert or ignore into "+dstTbName+ "(" +
                "keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId" +
                ") select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                firstTbName+" as A where not exists ("+"select keyword, explanation, ps, sentence, note, frequency, addTime, addReviewTime, needReview, seq, familiar, lastViewTime, viewCount, accountId from " +
                secondTbName+" as B where B.keyword = A.keyword)";
        db.execSQL(sql);
    }

    /**
     * True when at least one row has exactly this keyword.
     */
    public boolean containsKeyword(String  tableName,String keyword){
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        String sql="select * from "+tableName+" where keyword=?";
        Cursor cursor=db.rawQuery(sql,new String[]{keyword});
        boolean flag=cursor.getCount()>0;
        cursor.close();
        db.close();
        return flag;
    }


    /**
     * Synchronized: the word book loads on an IO thread and may reload on the main thread at the
     * same time, and two overlapping ATTACH ... AS tempDb on the shared connection fail. It closes
     * that connection when done, so the book-table changes (add, update, delete) take the same lock.
     */
    public synchronized List<NewWord> getWordsWithSentence(String tableName){
        // The ATTACH, query, DETACH and close all use this one connection, which is why it must
        // not be shared with another attach while this runs.
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        //先做关联查询，将词典里例句表和日记本里词表关联起来
        String sql="ATTACH DATABASE '"+appContext.getDatabasePath("dict").toString()+"' AS tempDb;";
        db.execSQL(sql);
        // LEFT JOIN keeps every word of the book; words with no dictionary sentence get a null
        // sentences value.
        sql="select A.id,A.keyword,A.ps,A.explanation,A.note,A.familiar,A.addTime,A.addReviewTime,B.sentences from "+tableName+" A left join tempDb.sentence B on A.keyword=B.keyword";
        Cursor cursor= db.rawQuery(sql,null);
        List<NewWord> words=readWords(cursor);
        cursor.close();
        // Detaches before closing so the alias does not linger on the connection.
        sql="DETACH tempDb";
        db.execSQL(sql);
        db.close();
        return words;
    }

    /**
     * Up to five words from one book whose keyword starts with prefix, read by readWords.
     */
    public List<NewWord> searchTableWords(String prefix,String tableName){
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        List<NewWord> newWords;
        String sql=" select * from "+tableName+" where keyword like ? limit 0,5";
        Cursor cursor=db.rawQuery(sql,new String[]{prefix+"%"});
        newWords=readWords(cursor);
        cursor.close();
        db.close();
        return newWords;
    }

    /**
     * Prefix search across all books in one UNION ALL query, up to five matches per book, each
     * tagged with its book name.
     */
    public List<TableWord> searchAllBooks(String prefix){
        List<Book> books=BookManager.getInstance(appContext).getBooks();
        StringBuilder sqlBuilder=new StringBuilder();
        List<String> args=new ArrayList<>();
        for(Book book:books){
            // Each book adds select * from (select *, ? AS bookName from TABLE where keyword like
            // ? limit 0,5) UNION ALL, with the book name bound as a constant column.
            sqlBuilder.append("select * from ");
            sqlBuilder.append("(select *, ");
            sqlBuilder.append("?");
            args.add(book.getBookName());
            sqlBuilder.append(" AS bookName from ");
            sqlBuilder.append(book.getTableName());
            sqlBuilder.append(" where keyword like ?");
            args.add(prefix+"%");
            sqlBuilder.append(" limit 0,5) UNION ALL ");
        }
        // Removes the last 10 characters, UNION ALL plus its trailing space, leaving the closing
        // parenthesis and one space.
        sqlBuilder.delete(sqlBuilder.length()-10,sqlBuilder.length());
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        // Arguments were added in pairs, book name then prefix, matching the order of the two
        // placeholders in each subquery.
        Cursor cursor=db.rawQuery(sqlBuilder.toString(),args.toArray(new String[0]));
        List<TableWord> words=readTableWords(cursor);
        cursor.close();
        db.close();
        return words;
    }

    /**
     * Maps each table name to its words whose addReviewTime is later than one cutoff computed once
     * for all tables.
     */
    public Map<String,List<NewWord>> getReviewWordsByTable(String[] tables){
        Map<String,List<NewWord>> words=new HashMap<>();
        long currentTime=System.currentTimeMillis();
        long time= UiUtils.oneWeekBefore(currentTime);
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        String fromSql= "select * from ";
        String whereSql=" where addReviewTime>";
        for(String tn:tables){
            String sql=fromSql+tn+whereSql+time;
            Cursor cursor = db.rawQuery(sql, null);
            List<NewWord> n=readWords(cursor);
            words.put(tn,n);
            cursor.close();
        }
        db.close();
        return words;
    }

    /**
     * Each table runs its own updateReviewTimes transaction, so a failure in one table does not
     * undo another.
     */
    public void updateWordsByTable(Map<String,List<NewWord>> maps){
        Set<String> tableNames=maps.keySet();
        for(String tn:tableNames){
            updateReviewTimes(tn,maps.get(tn));
        }
    }

    /**
     * Like getReviewWordsByTable but with a caller-supplied current time, flattened into one list
     * whose words each record their source table.
     */
    public List<ReviewWord> getReviewWords(String []tables,long currentTime){
        SQLiteDatabase db=bookHelper.getReadableDatabase();
        long time=UiUtils.oneWeekBefore(currentTime);
        List<ReviewWord> wordList=new ArrayList<>();
        String fromSql= "select * from ";
        String whereSql=" where addReviewTime>";
        for(String tn:tables){
            String sql=fromSql+tn+whereSql+time;

            Cursor cursor = db.rawQuery(sql, null);
            List<ReviewWord> n=readReviewWords(tn,cursor);
            wordList.addAll(n);
            cursor.close();
        }
        db.close();
        return wordList;
    }


    /**
     * Maps each row to a NewWord; it needs the id, keyword, ps, explanation, note, familiar,
     * addTime and addReviewTime columns, and reads sentences only when present.
     */
    private List<NewWord> readWords(Cursor cursor){
        List<NewWord> words= new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                NewWord word = new NewWord();
                word.setId(cursor.getInt(cursor.getColumnIndex("id")));
                word.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                word.setPs(cursor.getString(cursor.getColumnIndex("ps")));
                word.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
                word.setNote(cursor.getString(cursor.getColumnIndex("note")));
                // getColumnIndex returns -1 for a missing column; plain book-table queries lack
                // sentences, the join in getWordsWithSentence provides it.
                int sentenceIndex=cursor.getColumnIndex("sentences");
                if(sentenceIndex>=0)
                    word.setSentence(cursor.getString(cursor.getColumnIndex("sentences")));
                word.setFamiliar(cursor.getInt(cursor.getColumnIndex("familiar")));
                word.setAddTime(cursor.getLong(cursor.getColumnIndex("addTime")));
                word.setAddReviewTime(cursor.getLong(cursor.getColumnIndex("addReviewTime")));
                words.add(word);
            } while (cursor.moveToNext());
        }
        return words;
    }

    /**
     * Same row mapping as readWords without sentences, wrapped with the bookName column that only
     * searchAllBooks adds.
     */
    private List<TableWord> readTableWords(Cursor cursor){
        List<TableWord> words= new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                NewWord word = new NewWord();
                word.setId(cursor.getInt(cursor.getColumnIndex("id")));
                word.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                word.setPs(cursor.getString(cursor.getColumnIndex("ps")));
                word.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
                word.setNote(cursor.getString(cursor.getColumnIndex("note")));
                word.setFamiliar(cursor.getInt(cursor.getColumnIndex("familiar")));
                word.setAddTime(cursor.getLong(cursor.getColumnIndex("addTime")));
                word.setAddReviewTime(cursor.getLong(cursor.getColumnIndex("addReviewTime")));
                String bookName=cursor.getString(cursor.getColumnIndex("bookName"));
                TableWord tableWord=new TableWord(bookName,word);
                words.add(tableWord);
            } while (cursor.moveToNext());
        }
        return words;
    }

    /**
     * Builds ReviewWords tagged with table so updateReviewWord can write back to the right book.
     */
    private List<ReviewWord> readReviewWords(String table,Cursor cursor){
        List<ReviewWord> words=new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                ReviewWord word = new ReviewWord();
                word.setTable(table);
                word.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                word.setPs(cursor.getString(cursor.getColumnIndex("ps")));
                word.setExplanation(cursor.getString(cursor.getColumnIndex("explanation")));
                word.setFamiliar(cursor.getInt(cursor.getColumnIndex("familiar")));
                word.setAddTime(cursor.getLong(cursor.getColumnIndex("addTime")));
                word.setAddReviewTime(cursor.getLong(cursor.getColumnIndex("addReviewTime")));
                words.add(word);
            } while (cursor.moveToNext());
        }
        return words;
    }

    /**
     * true when the row was added; null fields are left out by toSentenceValues.
     */
    public boolean insertSentence(DailySentence sentence){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        long i=db.insert("DailySentence",null,toSentenceValues(sentence));
        db.close();
        return i!=-1;
    }

    /**
     * Every call adds a new row; getRecentHistory then picks the latest per keyword.
     */
    public boolean insertHistory(HistoryWord word){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        long i=db.insert("History",null,toHistoryValues(word));
        db.close();
        return i!=-1;
    }

    /**
     * Reads all rows just to learn whether there is at least one.
     */
    public boolean isTableEmpty(String tableName){//检查表是否为空
        boolean isEmpty;
        SQLiteDatabase db = bookHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        isEmpty = cursor.getCount() == 0;
        cursor.close();
        db.close();
        return isEmpty;
    }

    /**
     * The seven rows with the highest id, newest first; an empty table gives an empty list.
     */
    public List<DailySentence> getRecentSentences() {
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        Cursor cursor=db.rawQuery("select * from DailySentence order by id desc limit 7",null);
        List<DailySentence> sentenceList=new ArrayList<>(7);
        if(cursor.moveToFirst()&&cursor.getCount()!=0){
            do {
                DailySentence sentence=new DailySentence();
                sentence.setOriginSentence(cursor.getString(cursor.getColumnIndex("originSentence")));
                sentence.setExplainSentence(cursor.getString(cursor.getColumnIndex("explainSentence")));
                sentence.setSound(cursor.getString(cursor.getColumnIndex("sound")));
                sentence.setNote(cursor.getString(cursor.getColumnIndex("note")));
                sentence.setDate(cursor.getString(cursor.getColumnIndex("date")));
                sentenceList.add(sentence);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return sentenceList;
    }

    /**
     * Imports each user table of the bundled import database as a book named after that table,
     * skipping android_metadata, sqlite_sequence and star_pwq. Existing books of that name are
     * emptied and refilled, new ones are created through BookManager, and each book's count is
     * then stored in Books.
     */
    public boolean importBundledBooks(){
        SQLiteDatabase readableDb=new ImportDbHelper(appContext).getReadableDatabase();
        String sql="SELECT name FROM sqlite_master WHERE type='table'";
        Cursor cursor=readableDb.rawQuery(sql,null);
        List<String> tableNames=new ArrayList<>(cursor.getCount());
        boolean success=true;
        if(cursor.moveToFirst()){
            do{
                // Collects the table names first so the outer cursor is closed before the writes
                // start.
                String tableName=cursor.getString(cursor.getColumnIndex("name"));
                //名称为“android_metadata”和“sqlite_sequence”的表是数据库自带的，
                //名称为“star_pwq”的表不加入
                if(!(tableName.equals("android_metadata")||tableName.equals("star_pwq")||tableName.equals("sqlite_sequence")))
                    tableNames.add(tableName);
            }while (cursor.moveToNext());
            cursor.close();
            BookManager bookManager=BookManager.getInstance(appContext);
            SQLiteDatabase writableDb=getWritableDb();
            for(String tableName:tableNames){
                String sql1="select * from "+tableName;
                // Looks the book up by using the import table's name as the book name.
                String tableNameFromBooks=bookManager.getTableNameByBook(tableName);
                Book book;//临时新建对象book
                //要导入词库前，如果词典已经存在，清除原词库表里面的单词
                if(tableNameFromBooks==null){
                    book=bookManager.addBook(tableName);
                    tableNameFromBooks=book.getTableName();
                    // addBook closed the shared connection: take it again.
                    writableDb=getWritableDb();
                }else{
                    // Runs the book table SQL for the existing table name, then deletes all its
                    // rows with the where clause 1, which matches every row.
                    createBookTable(tableNameFromBooks);
                    writableDb.delete(tableNameFromBooks,"1",null);
                }
                // Both cursors come from the import database, which stays open until all tables
                // are done.
                Cursor cursor1=readableDb.rawQuery(sql1,null);
                int count=cursor1.getCount();
                writableDb.beginTransaction();
                if(cursor1.moveToFirst()){
                    do{
                        // Source columns map as title to keyword, body to explanation, list to
                        // familiar and random to seq.
                        String word=cursor1.getString(cursor1.getColumnIndex("title"));
                        String ps=cursor1.getString(cursor1.getColumnIndex("ps"));
                        String meaning=cursor1.getString(cursor1.getColumnIndex("body"));
                        int familiar=cursor1.getInt(cursor1.getColumnIndex("list"));
                        int order=cursor1.getInt(cursor1.getColumnIndex("random"));
                        NewWord w=new NewWord();
                        w.setKeyword(word);
                        w.setExplanation(meaning);
                        w.setPs(ps);
                        w.setFamiliar(familiar);
                        w.setOrder(order);
                        w.setAddTime(System.currentTimeMillis());
                        // Inserts go through one transaction per book; an insert failure returns
                        // -1 and is not counted against count, which is the source row total.
                        writableDb.insert(tableNameFromBooks,null,toWordValues(w));
                    }while(cursor1.moveToNext());
                }
                cursor1.close();
                writableDb.setTransactionSuccessful();
                writableDb.endTransaction();
                // Re-reads the Book so the stored count update carries its current name, table and
                // type.
                book=bookManager.getBookByTableName(tableNameFromBooks);
                book.setCount(count);
                writableDb.update("Books",toBookValues(book),"tableName=?",new String[]{tableNameFromBooks});
            }
            readableDb.close();
            writableDb.close();
            return success;
        }
        return success;
    }

    /**
     * Runs the helper's table SQL for the given name and leaves the connection open.
     */
    public void createBookTable(String tableName){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        db.execSQL(bookHelper.buildTableSql(tableName));
    }

    /**
     * Inserts the Books row, names the word table Book plus the new row id, for example id 7 gives
     * Book7, writes that name back and creates the table. If the insert fails, the book comes back
     * unchanged and no table is made.
     */
    public synchronized Book addBook(Book book){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=toBookValues(book);
        long idLong=db.insert("Books",null,values);
        if(idLong!=-1){
            String tableName="Book"+idLong;
            book.setTableName(tableName);
            values.clear();
            values.put("tableName",book.getTableName());
            db.update("Books",values,"id=?",new String[]{String.valueOf(idLong)});
            db.execSQL(bookHelper.buildTableSql(tableName));
        }
        db.close();
        return book;
    }

    /**
     * Same steps as addBook, but the table is built from buildUniqueTableSql.
     */
    public synchronized Book addBookWithCopy(Book book){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=toBookValues(book);
        long idLong=db.insert("Books",null,values);
        if(idLong!=-1){
            String tableName="Book"+idLong;
            book.setTableName(tableName);
            values.clear();
            values.put("tableName",book.getTableName());
            db.update("Books",values,"id=?",new String[]{String.valueOf(idLong)});
            db.execSQL(bookHelper.buildUniqueTableSql(tableName));
        }
        db.close();
        return book;
    }

    /**
     * Finds the Books row by table name; true when one or more rows changed.
     */
    public synchronized boolean updateBook(Book book){
        SQLiteDatabase db=bookHelper.getWritableDatabase();
        ContentValues values=toBookValues(book);
        int n=db.update("Books",values,"tableName=?",new String[]{book.getTableName()});
        db.close();
        return n>0;
    }

    /**
     * -1 for type or count means not set: the column is left out, so an insert keeps its default
     * and an update keeps its stored value.
     */
    private ContentValues toBookValues(Book book) {
        ContentValues v=new ContentValues();
        v.put("bookName",book.getBookName());
        v.put("tableName",book.getTableName());
        if(book.getType()!=-1)
            v.put("bookType",book.getType());
        if(book.getCount()!=-1)
            v.put("count",book.getCount());
        return v;
    }

    /**
     * keyword and explanation are always written; null strings and -1 numbers are left out so
     * column defaults apply.
     */
    private ContentValues toHistoryValues(HistoryWord news) {
        ContentValues v=new ContentValues();
        v.put("keyword",news.getKeyword());
        v.put("explanation",news.getExplanation());
        if(news.getPs()!=null)
            v.put("ps",news.getPs());
        if(news.getSentence()!=null)
            v.put("sentence",news.getSentence());
        if(news.getAddTime()!=-1)
            v.put("addTime",news.getAddTime());
        if(news.getFrequency()!=-1)
            v.put("frequency",news.getFrequency());
        if(news.getAccountId()!=-1)
            v.put("accountId",news.getAccountId());

        return v;
    }


    /**
     * Public because other callers build rows with it. null strings and -1 numbers are omitted;
     * the word's order field is stored in the seq column.
     */
    public ContentValues toWordValues(NewWord news) {
        ContentValues v=new ContentValues();
        v.put("keyword",news.getKeyword());
        v.put("explanation",news.getExplanation());
        if(news.getPs()!=null)
            v.put("ps",news.getPs());
        if(news.getSentence()!=null)
            v.put("sentence",news.getSentence());
        if(news.getAddTime()!=-1)
            v.put("addTime",news.getAddTime());
        if(news.getAddReviewTime()!=-1)
            v.put("addReviewTime",news.getAddReviewTime());
        if(news.getFrequency()!=-1)
            v.put("frequency",news.getFrequency());
        if(news.getFamiliar()!=-1)
            v.put("familiar",news.getFamiliar());
        if(news.getLastViewTime()!=-1)
            v.put("lastViewTime",news.getLastViewTime());
        if(news.getOrder()!=-1)
            v.put("seq", news.getOrder());
        if(news.getViewCount()!=-1)
            v.put("viewCount", news.getViewCount());
        if(news.getAccountId()!=-1)
            v.put("accountId",news.getAccountId());
        if(news.getNote()!=null)
            v.put("note",news.getNote());
        return v;
    }

    /**
     * Only non-null fields are written.
     */
    private ContentValues toSentenceValues(DailySentence dailySentence) {
        ContentValues v=new ContentValues();
        if(dailySentence.getOriginSentence()!=null)
            v.put("originSentence",dailySentence.getOriginSentence());
        if(dailySentence.getExplainSentence()!=null)
            v.put("explainSentence",dailySentence.getExplainSentence());
        if(dailySentence.getSound()!=null)
            v.put("sound",dailySentence.getSound());
        if(dailySentence.getNote()!=null)
            v.put("note",dailySentence.getNote());
        if(dailySentence.getDate()!=null)
            v.put("date",dailySentence.getDate());
        return v;
    }

    /**
     * Checks the book database before the dict database and restores either from its bundled zip.
     */
    public void initDatabases(){
        String bookDbName="book";
        String dictDbName="dict";
        copyDatabaseIfMissing(bookDbName);
        copyDatabaseIfMissing(dictDbName);
    }

    /**
     * Always returns true: when the file already opens read-only it is kept, otherwise the
     * directory is made, any file at that path is removed and the zip named dbName.zip is
     * extracted.
     */
    private boolean copyDatabaseIfMissing(String dbName){
        boolean isSuccess=true;
        String path=appContext.getDatabasePath(dbName).getParent()+"/";
        String dbFile=path+dbName;
        if(databaseExists(dbName)){//文件存在
            return true;
        }else{//文件不存在创建目录和复制数据库
            File dir=new File(path);
            if(!dir.exists())
                dir.mkdirs();
            File file=new File(dbFile);
            // A file that exists but fails to open is removed before extraction.
            if(file.exists())
                file.delete();
            StorageHelper.extractDatabaseZip(appContext, dbName+".zip");
        }
        return isSuccess;
    }

    /**
     * Treats the database as present only if it opens read-only; any SQLiteException, such as a
     * missing or unreadable file, yields false.
     */
    private boolean databaseExists(String name) {
        String filePath = appContext.getDatabasePath(name).getPath();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }
        if(db != null)
            db.close();
        return db == null ? false : true;
    }
}
