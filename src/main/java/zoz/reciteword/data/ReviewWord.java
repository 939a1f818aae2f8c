package zoz.reciteword.data;

import zoz.reciteword.model.NewWord;

/**
 * A word due for review, with the book table it was read from.
 */
public class ReviewWord extends NewWord {
    private String table;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
