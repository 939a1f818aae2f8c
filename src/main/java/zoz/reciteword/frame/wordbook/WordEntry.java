/*
 * Holds one list row's data: a word and a fixed group label. The word can be replaced through
 * setWord, while the label stays as constructed.
 */
package zoz.reciteword.frame.wordbook;

import zoz.reciteword.model.NewWord;

public class WordEntry {
	// group label used for section headers and sorting
	private String group;
	private NewWord word;

	public WordEntry(String group, NewWord word) {
		this.group = group;
		this.word = word;
	}

	public String getGroup() {
		return group;
	}

	public NewWord getWord() {
		return word;
	}

	public void setWord(NewWord word) {
		this.word = word;
	}
}
