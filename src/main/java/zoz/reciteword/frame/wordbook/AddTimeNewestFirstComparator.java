/*
 * Sorts word entries by the time their word was added, newest first, by comparing the second
 * entry's add time against the first's.
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class AddTimeNewestFirstComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareAddTime((WordEntry)lhs, (WordEntry)rhs);
	}
	
	public int compareAddTime(WordEntry w1, WordEntry w2) {
		return Long.compare(w2.getWord().getAddTime(), w1.getWord().getAddTime());
	}

}
