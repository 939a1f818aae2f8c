/*
 * Splits the active word book into units of 200 words and cuts each unit into lists sized by the
 * LIST_CAPACITY preference. It also loads the words of the list being browsed. reCalcGroups builds
 * a table of per-unit, per-list sizes from the book's word count. The getters and getShowData read
 * that table, so a rebuild must come first. The change flags let callers tell when the table is
 * stale.
 */
package zoz.reciteword.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;

import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;

public class DataManager {
    private static final int UNIT_CAPACITY = 10;
    private static final int UNIT_SIZE = 200;
    private static DataManager INSTANCE = null;
    private int lastListSize;
    private Context mContext;
    private boolean mIsNewWordBookChanged;
    private boolean mNeedReCalc;
    private int mUnitCount;
    private String mTableName;
    /**
     * Maps each unit index to a map from list index to word count; only calcGroups builds it.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> record;
    private int totalUnitNum;
    private int listNumInLastUnit;
    private int listNumNormal;
    private int lastUnitSize;
    private int listCount;

    private DataManager(Context context) {
        this.mContext = context;
        this.mTableName = this.mContext.getSharedPreferences("USER_DATA", 0).getString("TABLE_NAME", "我的生词本");
        this.mNeedReCalc = false;
    }

    public static DataManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DataManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void setNeedReCalc(boolean needReCalc) {
        this.mNeedReCalc = needReCalc;
    }

    public boolean isNeedReCalc() {
        return this.mNeedReCalc;
    }

    /**
     * Also marks a rebuild as needed, but only when the book last read here is the current book;
     * setWordChangedEdit sets the flag without that.
     */
    public void setWordChanged(boolean wordChanged) {
        this.mIsNewWordBookChanged = wordChanged;
        if (this.mTableName.equals(BookManager.getInstance(this.mContext).getCurrentBook().getTableName())) {
            setNeedReCalc(true);
        }
    }

    public void setWordChangedEdit(boolean wordChanged) {
        this.mIsNewWordBookChanged = wordChanged;
    }

    public boolean isWordChanged() {
        return this.mIsNewWordBookChanged;
    }

    public void reCalcGroups() {
        calcGroups();
    }

    private void calcGroups() {
        SharedPreferences sp = this.mContext.getSharedPreferences("USER_DATA", 0);
        this.mTableName = sp.getString("TABLE_NAME", "我的生词本");
        int listCapacity = sp.getInt("LIST_CAPACITY", 20);
        int totalCount = WordUtil.queryAllCount(this.mContext, this.mTableName);
        // Ceiling division: 450 words gives 2 full units plus a partial one, so 3. An empty book
        // still gets one unit, holding one empty list.
        this.totalUnitNum = totalCount % UNIT_SIZE == 0 && totalCount > 0 ? totalCount / UNIT_SIZE : (totalCount / UNIT_SIZE) + 1;
        // Lists per full unit also use ceiling division: capacity 20 gives 10 lists, and capacity
        // 30 gives 7, whose last list holds 200 - 6*30 = 20 words.
        this.listNumNormal = UNIT_SIZE % listCapacity == 0 ? UNIT_SIZE / listCapacity : (UNIT_SIZE / listCapacity) + 1;
        this.record = new HashMap<>(this.totalUnitNum);
        for (int i = 0; i < this.totalUnitNum - 1; i++) {
            HashMap<Integer, Integer> oneUnit = new HashMap<>(this.listNumNormal);
            for (int j = 0; j < this.listNumNormal - 1; j++) {
                oneUnit.put(j, listCapacity);
            }
            // The last list of a full unit takes the remainder, so a full unit's list sizes sum to
            // 200.
            oneUnit.put(this.listNumNormal - 1, UNIT_SIZE - (listCapacity * (this.listNumNormal - 1)));
            this.record.put(i, oneUnit);
        }
        // Counts the words left for the final unit: 450 words gives 450 - 2*200 = 50, which at
        // capacity 20 makes 3 lists of 20, 20 and 10. An empty book gets one list of size 0.
        int lastUnitCount = totalCount - ((this.totalUnitNum - 1) * UNIT_SIZE);
        this.listNumInLastUnit = lastUnitCount % listCapacity == 0 && lastUnitCount > 0 ? lastUnitCount / listCapacity : (lastUnitCount / listCapacity) + 1;
        HashMap<Integer, Integer> lastUnit = new HashMap<>(this.listNumInLastUnit);
        for (int j = 0; j < this.listNumInLastUnit - 1; j++) {
            lastUnit.put(j, listCapacity);
        }
        lastUnit.put(this.listNumInLastUnit - 1, lastUnitCount - (listCapacity * (this.listNumInLastUnit - 1)));
        this.record.put(this.totalUnitNum - 1, lastUnit);
        this.mNeedReCalc = false;
    }

    public int getTotalUnitNum() {
        return this.totalUnitNum;
    }

    public int getTotalListNum(int currentUnit) {
        return currentUnit == this.totalUnitNum - 1 ? this.listNumInLastUnit : this.listNumNormal;
    }

    /**
     * Throws a NullPointerException if no rebuild has run or if the indices fall outside the
     * table.
     */
    public int getListSize(int currentUnit, int currentList) {
        return this.record.get(currentUnit).get(currentList);
    }

    public List<NewWord> getShowData() {
        SharedPreferences sp = this.mContext.getSharedPreferences("USER_DATA", 0);
        String tableName = sp.getString("TABLE_NAME", "我的生词本");
        int currentUnit = sp.getInt("BROWSE_PARENT_POSITION", 0);
        int currentList = sp.getInt("BROWSE_CHILD_POSITION", 0);
        int listCapacity = sp.getInt("LIST_CAPACITY", 20);
        // Word ids run across the whole book: unit 1, list 2 at capacity 20 asks for ids 240 to
        // 240 + 20 - 1 = 259. The capacity read here must equal the one used in the last rebuild,
        // or the offsets and sizes disagree.
        int startId = (currentUnit * UNIT_SIZE) + (currentList * listCapacity);
        return WordUtil.specifyQuery(this.mContext, tableName, startId, (startId + getListSize(currentUnit, currentList)) - 1);
    }
}
