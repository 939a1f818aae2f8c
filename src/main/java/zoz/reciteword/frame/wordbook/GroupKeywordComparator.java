/*
 * Sorts entries so that group "@" comes before every other group and "#" after every other group.
 * Any other pair, including two different ordinary groups, is compared by lower-cased keyword, so
 * "apple" precedes "Banana".
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class GroupKeywordComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareGroupKeyword((WordEntry)lhs, (WordEntry)rhs);
	}
	
	public int compareGroupKeyword(WordEntry w1, WordEntry w2) {
		if(!w1.getGroup().equals(w2.getGroup())) {
			// When the groups differ and one side is "@" or "#", that label alone decides the
			// order; otherwise the comparison falls through to the keyword.
			if(w1.getGroup().equals("@") || w2.getGroup().equals("#")) {
				return -1;
			}
			if(w1.getGroup().equals("#") || w2.getGroup().equals("@")) {
				return 1;
			}
		}
		return w1.getWord().getKeyword().toLowerCase().compareTo(
				w2.getWord().getKeyword().toLowerCase());
	}
}
