/*
 * Keeps the word books loaded from WordDatabase in one app-wide instance, with two lookups, by
 * name and by table, that point to the same Book objects. Construction orders the books, adds the
 * default book in memory when it is missing, and restores two separate choices from UserPrefs:
 * currentBook, and selectedBook with its currentTableName. Each falls back to the default book.
 * Add, rename and remove change the list, both maps and WordDatabase in the same call, so all of
 * them stay in step.
 */
package zoz.reciteword.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zoz.reciteword.util.UserPrefs;

/**
 * Keeps the list of books and the current selections.
 */
public class BookManager {

    private static BookManager instance;

    /**
     * Both maps and books hold the same instances, so a setter called on one Book is seen through
     * all three.
     */
    private HashMap<String, Book> booksByName = new HashMap<>();
    private HashMap<String, Book> booksByTable = new HashMap<>();
    private final List<Book> books;
    private Book currentBook;
    private String selectedBook;
    private String currentTableName;

    private Context context;

    private BookManager(Context context) {
        this.context = context;
        WordDatabase db = WordDatabase.getInstance(context);
        List<Book> books = sortBooks(db.getBooks());
        this.books = books;
        for (Book book : books) {
            booksByName.put(book.getBookName(), book);
            booksByTable.put(book.getTableName(), book);
        }

        // Make sure the default word book exists.
        if (!booksByName.containsKey("\u6211\u7684\u751f\u8bcd\u672c")) {
            // When no stored book has the default name, a book for table NewBook with type 1 is
            // added only in memory. This constructor writes nothing to the database for it.
            Book book = new Book();
            book.setBookName("\u6211\u7684\u751f\u8bcd\u672c");
            book.setTableName("NewBook");
            book.setType(1);
            // books here is the list sortBooks returned, the same list already assigned to
            // this.books.
            books.add(book);

            booksByName.put(book.getBookName(), book);
            booksByTable.put(book.getTableName(), book);
        }

        String currentBookName = UserPrefs.getDefaultBook(context);
        // A stored name that matches no book falls back to the default name, which the step above
        // guarantees is present.
        if (!booksByName.containsKey(currentBookName)) {
            currentBookName = "\u6211\u7684\u751f\u8bcd\u672c";
        }
        currentBook = booksByName.get(currentBookName);

        selectedBook = UserPrefs.getSelectedBook(context);

        // The same fallback applies to the selection. selectedBook holds a book name, and
        // currentTableName holds the table behind it.
        if (!booksByName.containsKey(selectedBook)) {
            selectedBook = "\u6211\u7684\u751f\u8bcd\u672c";
        }
        // After the fallback this lookup always finds a book.
        currentTableName = booksByName.get(selectedBook).getTableName();
    }

    /**
     * 生词本和错词本置顶
     */
    private List<Book> sortBooks(List<Book> books) {
        // Two groups are filled and then joined with the two fixed names first, keeping order
        // within each group. So [A, X, B, D], with X and D the fixed names, becomes [X, D, A, B].
        List<Book> firstBook = new ArrayList<>();
        List<Book> secondBooks = new ArrayList<>();
        for (Book book : books) {
            if ("\u6211\u7684\u751f\u8bcd\u672c".equals(book.getBookName())
                    || "\u9519\u8bcd\u672c".equals(book.getBookName())) {
                firstBook.add(book);
            } else {
                secondBooks.add(book);
            }
        }
        firstBook.addAll(secondBooks);
        return firstBook;
    }

    public static BookManager getInstance(Context context) {
        // The first call builds the instance from the application context. Later calls return the
        // same instance and ignore their argument.
        if (instance == null) {
            instance = new BookManager(context.getApplicationContext());
        }
        return instance;
    }

    public Book getBookByTableName(String tableName) {
        return booksByTable.get(tableName);
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(String bookName) {
        // A name not in booksByName leaves currentBook null but is still saved to UserPrefs.
        currentBook = booksByName.get(bookName);
        UserPrefs.setDefaultBook(context, bookName);
    }

    public List<Book> getBooks() {
        // This is a copy, so callers can add or remove entries without touching the internal list.
        // The Book objects inside are shared.
        return new ArrayList<>(books);
    }

    /**
     * Selects a book and stores the selection.
     *
     * @param bookName name of the book to select
     */
    public void setSelectedBook(String bookName) {
        selectedBook = bookName;
        // bookName must name a known book. Otherwise get returns null and this line throws
        // NullPointerException after selectedBook has already changed and before anything is
        // stored.
        currentTableName = booksByName.get(bookName).getTableName();
        UserPrefs.setSelectedBook(context, bookName);
    }

    public String getSelectedBook() {
        return selectedBook;
    }


    public String getCurrentTableName() {
        return currentTableName;
    }

    public void renameBook(String oldName, String newName) {
        // Only booksByName is rekeyed. booksByTable and books hold the same object, so they see
        // the new name. The stored selections follow a renamed book.
        Book book = booksByName.get(oldName);
        // oldName must exist. A newName already used by another book replaces that book's entry in
        // booksByName, though the other book stays in books and booksByTable.
        book.setBookName(newName);
        booksByName.remove(oldName);
        booksByName.put(newName, book);
        WordDatabase.getInstance(context).updateBook(book);
        if (oldName.equals(selectedBook)) {
            setSelectedBook(newName);
        }
        // This compares by identity, so only the exact instance held as currentBook triggers the
        // UserPrefs update.
        if (book == currentBook) {
            UserPrefs.setDefaultBook(context, newName);
        }
        // So does the book studied, which the settings store under TABLE_NAME.
        SharedPreferences prefs = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        if (oldName.equals(prefs.getString("TABLE_NAME", null))) {
            // commit writes synchronously and returns once the value is stored.
            prefs.edit().putString("TABLE_NAME", newName).commit();
        }
    }

    public void removeBook(String bookName) {
        // An unknown name leaves book null, and the next line throws.
        Book book = booksByName.remove(bookName);
        booksByTable.remove(book.getTableName());
        books.remove(book);
        // WordDatabase is asked to delete by name and table only after the in-memory removal.
        WordDatabase.getInstance(context).deleteBook(book.getBookName(), book.getTableName());
    }

    public boolean hasBook(String bookName) {
        // Returns false for unknown names, and also for a known book whose tableName is null.
        return getTableNameByBook(bookName) != null;
    }

    public String getTableNameByBook(String bookName) {
        Book book = booksByName.get(bookName);
        if (book == null) {
            return null;
        }
        return book.getTableName();
    }

    public String getBookNameByTable(String tableName) {
        Book book = booksByTable.get(tableName);
        if (book == null) {
            return null;
        }
        return book.getBookName();
    }

    public Book addBook(String bookName) {
        Book book = new Book();
        book.setBookName(bookName);
        // tableName starts empty. The maps are keyed with whatever table name is on the Book that
        // WordDatabase.addBook returns.
        book.setTableName("");
        book.setType(0);
        return persistBook(book);
    }

    public Book addBookType1(String bookName) {
        Book book = new Book();
        book.setBookName(bookName);
        book.setTableName("");
        book.setType(1);
        return persistBook(book);
    }

    /**
     * Type 3 books go through persistSpecialBook, so WordDatabase.addBookWithCopy creates them
     * instead of addBook.
     */
    public Book addBookType3(String bookName) {
        Book book = new Book();
        book.setBookName(bookName);
        book.setTableName("");
        book.setType(3);
        return persistSpecialBook(book);
    }

    private Book createMistakeBook() {
        Book book = new Book();
        // Unlike the public add methods, name and table are fixed here: the second name sortBooks
        // pins first, table cuociben, and type 4.
        book.setBookName("\u9519\u8bcd\u672c");
        book.setTableName("cuociben");
        book.setType(4);
        return persistSpecialBook(book);
    }

    public Book getMistakeBook() {
        // Returns the first type 4 book in list order. If there is none, createMistakeBook makes
        // and registers one, and later calls then find it, provided the returned Book keeps type
        // 4.
        for (Book b : books) {
            if (b.getType() == 4) {
                return b;
            }
        }
        return createMistakeBook();
    }

    private Book persistBook(Book book) {
        Book b = WordDatabase.getInstance(context).addBook(book);
        booksByName.put(b.getBookName(), b);
        booksByTable.put(b.getTableName(), b);
        books.add(b);
        return b;
    }

    private Book persistSpecialBook(Book book) {
        // Identical to persistBook except for the WordDatabase method it calls.
        Book b = WordDatabase.getInstance(context).addBookWithCopy(book);
        booksByName.put(b.getBookName(), b);
        booksByTable.put(b.getTableName(), b);
        books.add(b);
        return b;
    }

}
