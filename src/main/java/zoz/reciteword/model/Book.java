/*
 * Holds one word book: its name, the table holding its words, a count and a type, with count and
 * type at -1 until set. BookManager finds the book built by createMistakeBook by type 4.
 */
package zoz.reciteword.model;

public class Book {
    private String bookName;
    private String tableName;
    private int count = -1;
    private int type = -1;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Book{" +
                "bookName='" + bookName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", count=" + count +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Only bookName is compared, so books with different tables but the same name are equal.
        // This book's bookName must not be null.
        if (obj instanceof Book) {
            return bookName.equals(((Book) obj).getBookName());
        }
        return false;
    }
}
