/*
 * Computes the unit and list layout for a word count without holding any words: lists of
 * listCapacity words, ten lists per unit, and the final list and final unit holding the remainder.
 * Lookups take zero-based unit and list numbers and return INVALID for out-of-range units.
 * getStart, isValid and getValidGroup relate those coordinates to a flat word index.
 */
package zoz.reciteword.data;

import java.io.Serializable;

public class GroupInfo implements Serializable {
    public static final int INVALID = -1;
    private static final int UNIT_CAPACITY = 10;
    private int listCapacity;
    private int listInLastUnit;
    private int totalCount;
    private int totalList;
    private int totalUnit;
    private int totalWordInFullUnit;
    private int totalWordInLastUnit;
    private int wordInLastList;

    /**
     * A zero-based position made of a unit, a list within that unit, and a word index within that
     * list.
     */
    public static class Group {
        public int index;
        public int list;
        public int unit;

        public Group(int unit, int list, int index) {
            this.unit = unit;
            this.list = list;
            this.index = index;
        }
    }

    public GroupInfo(int totalCount, int listCapacity) {
        this.totalCount = totalCount;
        this.listCapacity = listCapacity;
        // For example, 45 words at capacity 20 gives ceil(2.25) = 3 lists and 1 unit. The last
        // unit then holds 3 lists, and the last list holds 45 - 40 = 5 words, for 45 in that unit.
        this.totalList = (int) Math.ceil(totalCount / (listCapacity + 0.0f));
        this.totalUnit = (int) Math.ceil(this.totalList / 10.0f);
        int remainList = this.totalList - ((this.totalUnit - 1) * UNIT_CAPACITY);
        this.listInLastUnit = remainList != 0 ? remainList : UNIT_CAPACITY;
        int remainWord = totalCount - ((this.totalList - 1) * listCapacity);
        this.wordInLastList = remainWord != 0 ? remainWord : listCapacity;
        this.totalWordInFullUnit = listCapacity * UNIT_CAPACITY;
        this.totalWordInLastUnit = ((this.listInLastUnit - 1) * listCapacity) + this.wordInLastList;
    }

    public int getWordCountInUnit(int unitNum) {
        if (unitNum == this.totalUnit - 1) {
            return this.totalWordInLastUnit;
        }
        if (unitNum < 0 || unitNum >= this.totalUnit) {
            return INVALID;
        }
        return this.totalWordInFullUnit;
    }

    public int getWordCountInList(int unitNum, int listNum) {
        if (unitNum != this.totalUnit - 1 || listNum != getListCount(unitNum) - 1) {
            return ((unitNum < 0 || unitNum >= this.totalUnit) || (listNum < 0 || listNum >= this.totalList)) ? INVALID : this.listCapacity;
        }
        return this.wordInLastList;
    }

    public int getListCount(int unitNum) {
        if (unitNum == this.totalUnit - 1) {
            return this.listInLastUnit;
        }
        if (unitNum < 0 || unitNum >= this.totalUnit) {
            return INVALID;
        }
        return UNIT_CAPACITY;
    }

    public int getUnitCount() {
        return this.totalUnit;
    }

    /**
     * Computes a flat offset with no range check: unit 1, list 2 at capacity 20 gives 200 + 40 =
     * 240.
     */
    public int getStart(int unitNum, int listNum) {
        return (unitNum * UNIT_CAPACITY * this.listCapacity) + (this.listCapacity * listNum);
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * With 45 words at capacity 20, (0, 2, 4) maps to 44 and is valid, while (0, 2, 5) maps to 45
     * and is not.
     */
    public boolean isValid(int u, int l, int w) {
        return u < this.totalUnit && l < getListCount(u) && ((u * UNIT_CAPACITY) * this.listCapacity) + (this.listCapacity * l) + w < this.totalCount;
    }

    /**
     * Clamps only upward overflow, at the first level that overflows, to the last valid entry.
     * With 45 words at capacity 20, (3, 0, 0) becomes (0, 2, 4) and (0, 1, 25) becomes (0, 1, 19).
     */
    public Group getValidGroup(int u, int l, int w) {
        if (u >= this.totalUnit) {
            u = this.totalUnit - 1;
            l = getListCount(u) - 1;
            w = getWordCountInList(u, l) - 1;
        } else if (l >= getListCount(u)) {
            l = getListCount(u) - 1;
            w = getWordCountInList(u, l) - 1;
        } else if (w >= getWordCountInList(u, l)) {
            w = getWordCountInList(u, l) - 1;
        }
        return new Group(u, l, w);
    }
}
