/*
 * Sorts entries by keyword length, longest first, by subtracting the first entry's length from the
 * second's; for "cat" and "horse" it returns 5 - 3 = 2.
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class WordLengthDescComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareKeywordLengthDesc((WordEntry)lhs, (WordEntry)rhs);
	}
	
	public int compareKeywordLengthDesc(WordEntry w1, WordEntry w2) {
		
		return (w2.getWord().getKeyword().length() - w1.getWord().getKeyword().length());
		
	}


}
