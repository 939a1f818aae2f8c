/*
 * Sorts entries by keyword length, shortest first; for "cat" and "horse" it returns 3 - 5 = -2.
 * Equal lengths return 0, which keeps their relative order in a stable sort.
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class WordLengthAscComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareKeywordLength((WordEntry)lhs, (WordEntry)rhs);
	}
	
	public int compareKeywordLength(WordEntry w1, WordEntry w2) {
		
		return (w1.getWord().getKeyword().length() - w2.getWord().getKeyword().length());
		
	}

}
