/*
 * Sorts word entries by the time their word was added, oldest first; Long.compare returns -1, 0 or
 * 1 for earlier, equal or later.
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class AddTimeOldestFirstComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareAddTime((WordEntry)lhs, (WordEntry)rhs);
	}


	public int compareAddTime(WordEntry w1, WordEntry w2) {
		return Long.compare(w1.getWord().getAddTime(), w2.getWord().getAddTime());
	}

}
