/*
 * Converts between the dictionary word type and the history word type. Each direction builds a new
 * object and copies the same three fields across: keyword, explanation and ps.
 */
package zoz.reciteword.data;

public class WordConverter {
    public static HistoryWord convertToHistoryWord(DictWord dictWord) {
        HistoryWord historyWord = new HistoryWord();
        historyWord.setKeyword(dictWord.getKeyword());
        historyWord.setExplanation(dictWord.getExplanation());
        historyWord.setPs(dictWord.getPs());
        return historyWord;
    }

    public static DictWord convertToDictWord(HistoryWord historyWord) {
        DictWord dictWord = new DictWord();
        dictWord.setKeyword(historyWord.getKeyword());
        dictWord.setExplanation(historyWord.getExplanation());
        dictWord.setPs(historyWord.getPs());
        return dictWord;
    }
}
