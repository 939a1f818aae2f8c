/*
 * Reverses the group-then-keyword order: entries in group "@" sort last and entries in "#" sort
 * first. All other pairs compare by lower-cased keyword in descending order, so "Banana" precedes
 * "apple".
 */
package zoz.reciteword.frame.wordbook;

import java.util.Comparator;

public class GroupKeywordDescComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareGroupKeywordDesc((WordEntry)lhs, (WordEntry)rhs);
	}
	
	public int compareGroupKeywordDesc(WordEntry w1, WordEntry w2) {
		if(!w1.getGroup().equals(w2.getGroup())) {
			if(w1.getGroup().equals("@") || w2.getGroup().equals("#")) {
				return 1;
			}
			if(w1.getGroup().equals("#") || w2.getGroup().equals("@")) {
				return -1;
			}
		}
		// The arguments are swapped here, so keywords sort Z to A.
		return w2.getWord().getKeyword().toLowerCase().compareTo(
				w1.getWord().getKeyword().toLowerCase());
	}

}
