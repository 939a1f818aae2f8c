/*
 * Shows the words of one book as a sortable, letter-grouped list, with a slide-in drawer listing
 * all books for switching, creating, renaming, deleting and marking a default. loadWords reads and
 * sorts words off the main thread and refills the shared words list behind wordAdapter.
 * reloadWords does the same synchronously after outside edits that onResume notices. Display
 * options and the sort code are read once in onCreate from the "USER_DATA" preferences, and each
 * toggle saves its new state back there. A long press records the row's index in
 * longClickedPosition, which the edit dialog and onActivityResult later use to write changes back
 * into words.
 */
package zoz.reciteword.frame.wordbook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import zoz.reciteword.R;
import zoz.reciteword.animation.LeftSlideAnimation;
import zoz.reciteword.animation.RightSlideAnimation;
import zoz.reciteword.data.DataManager;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.frame.search.SearchActivity;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.ToastUtils;
import zoz.reciteword.util.UserPrefs;
import zoz.reciteword.widget.CustomListView;
import zoz.reciteword.widget.SideBar;

/**
 * 单词书Activity
 *
 */
public class WordBookActivity extends BaseActivity implements WordListAdapter.WordActionListener {

    private ImageButton drawerButton;
    private TextView titleTv;
    private LinearLayout bookView;
    /**
     * Set true only when the show animation ends and false only when the hide animation ends, so
     * it lags the drawer's motion; the drawer button and the back key both read it.
     */
    private boolean drawerOpen;
    private int screenWidth;
    private LinearLayout padView;
    private View dimView;
    private ListView bookListView;
    private List<Book> books;
    /**
     * Index into books of the book on screen; BookAdapter highlights this row, and the item-click
     * handler compares against it to skip reloading the same book.
     */
    private int currentBookIndex;
    private BaseAdapter bookAdapter;
    private String currentBookName;
    private CustomListView wordListView;
    private WordListAdapter wordAdapter;
    /**
     * Passed to wordAdapter in onCreate and from then on only refilled in place with clear and
     * addAll, never reassigned.
     */
    private List<WordEntry> words;
    /**
     * Index into words of the last long-pressed row; the edit dialog and onActivityResult write
     * the changed word back at this index, so it must still point at the same entry when they run.
     */
    private int longClickedPosition;
    private SideBar sideBar;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private ImageView toggleButton;
    private TextView indicatorView;
    private int panelOffset;
    private ProgressBar loadingBar;
    private SharedPreferences prefs;
    private boolean showExplain;
    private boolean showSideBar;
    private boolean showBar;
    /**
     * Sort code stored under "WORD_BOOK_SORT_TYPE"; sortWords picks a comparator from it, only 2
     * and 3 allow the letter side bar, and the sort dialog converts between codes and list
     * positions.
     */
    private int sortType;
    private boolean panelOpen;
    /**
     * The latest word load started by loadWords.
     */
    private Subscription loadSubscription;

    /**
     * Opens the word options dialog for the long-pressed row and returns true to consume the
     * press, so no normal click follows it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // The row's tag is read as an Integer index into words and kept so that later dialogs
            // can find the same entry.
            longClickedPosition = (Integer) v.getTag();
            NewWord word = words.get(longClickedPosition).getWord();
            WordBookActivity.this.showWordOptions(word);
            return true;
        }

    };

    /**
     * Sets the adapter up from the saved options before attaching it, builds the book list, then
     * starts the first asynchronous load. loadWords must come last because it uses prefs, sortType
     * and currentBookName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordbook_layout);

        titleTv = (TextView) findViewById(R.id.custom_title);
        drawerButton = (ImageButton) findViewById(R.id.custom_title_back);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.wordbook_empty_layout);
        wordListView = (CustomListView) findViewById(R.id.wordbook_listview);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        indicatorView = (TextView) findViewById(R.id.letterIndicator);

        drawerButton.setVisibility(View.VISIBLE);
        drawerButton.setImageResource(R.drawable.ic_drawer_full);

        wordListView.setEmptyView(emptyView);

        loadingBar = (ProgressBar) findViewById(R.id.word_book_load_word_progressbar);

        prefs = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        showExplain = prefs.getBoolean("wordbook_show_explain", true);
        showSideBar = prefs.getBoolean("wordbook_show_side_bar", true);
        showBar = prefs.getBoolean("wordbook_show_bar", true);
        // Sort code 2 is the default when nothing has been saved, so a first run starts with the
        // side bar allowed to show.
        sortType = prefs.getInt("WORD_BOOK_SORT_TYPE", 2);

        words = new ArrayList<>();
        wordAdapter = new WordListAdapter(WordBookActivity.this, words, longClickListener, this);
        wordAdapter.setLetterHidden(!showBar);
        wordAdapter.setExplainHidden(!showExplain);
        // Select mode is on only for sort code 0 and is set only here; the sort dialog later
        // changes the sort mode alone.
        wordAdapter.setSelectMode(sortType == 0);
        wordAdapter.setSortMode(sortType);
        wordListView.setAdapter(wordAdapter);

        // Read before initBookList, which looks this name up to set currentBookIndex.
        currentBookName = BookManager.getInstance(WordBookActivity.this).getSelectedBook();
        titleTv.setText(currentBookName);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        ImageButton moreBtn = (ImageButton) findViewById(R.id.custom_title_more);
        moreBtn.setVisibility(View.VISIBLE);
        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WordBookActivity.this.onMoreClicked(v);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                WordBookActivity.this.scrollToLetter(s);
            }
        });

        updateSideBarVisibility();
        initBookList();
        // Hidden after setEmptyView so that the empty message does not appear while the first load
        // is still running.
        emptyView.setVisibility(View.GONE);
        loadWords();
    }

    private void onMoreClicked(View v) {
        showViewMenu(v);
    }

    /**
     * Scans words from the top for the first entry whose group equals the touched letter, ignoring
     * case, and jumps there; with the list sorted by group that is where the letter's section
     * starts. If nothing matches, the list stays put but the letter is still shown. Example:
     * touching "C" when the first "c" entry is at index 17 selects row 17.
     */
    private void scrollToLetter(String s) {
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).getGroup().equalsIgnoreCase(s)) {
                wordListView.setSelection(i);
                break;
            }
        }
        showLetterIndicator(s);
    }

    /**
     * Does two refreshes. First, a synchronous word reload runs when DataManager flags that words
     * changed elsewhere, and the flag is cleared so the reload happens once. Second, the book list
     * is rebuilt when the number of books differs from the cached list. Only a change in that
     * count triggers the rebuild, which re-reads the selected book, finds its index again and
     * reloads the words.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (DataManager.getInstance(WordBookActivity.this).isWordChanged()) {
            reloadWords();
            DataManager.getInstance(WordBookActivity.this).setWordChanged(false);
        }
        currentBookName = BookManager.getInstance(WordBookActivity.this).getSelectedBook();
        List<Book> tableList = BookManager.getInstance(WordBookActivity.this).getBooks();
        if (tableList.size() != books.size()) {
            books.clear();
            books.addAll(tableList);
            currentBookName = BookManager.getInstance(WordBookActivity.this).getSelectedBook();
            currentBookIndex = findBookIndex(currentBookName);
            bookAdapter.notifyDataSetChanged();
            bookListView.setSelection(currentBookIndex);
            titleTv.setText(currentBookName);
            reloadWords();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position of the shown book so loadWords can restore it next time.
        saveFirstVisiblePosition();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row id equals the book's index in books. BookAdapter returns the position as id, and
        // the header-wrapping adapter subtracts the header first, so with one header the fourth
        // row gives id 2. The "create book" header row gives id -1 and gets no menu.
        int id = (int) info.id;// 获得所点击条目数据的id
        if (v.getId() == R.id.word_book_book_list && id >= 0) {
            getMenuInflater().inflate(R.menu.book_option, menu);
            // The two built-in books keep only the remaining items, so they cannot be renamed or
            // deleted from this menu.
            if (books.get(id).getBookName().equals("我的生词本") || books.get(id).getBookName().equals("错词本")) {
                menu.findItem(R.id.book_menu_change_name).setVisible(false);
                menu.findItem(R.id.book_menu_delete).setVisible(false);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * info.id is the index into books, as described in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = (int) info.id;// 获得所点击条目数据的id

        switch (item.getItemId()) {
            case R.id.book_menu_change_name:
                showRenameBookDialog(id);
                break;

            case R.id.book_menu_delete:
                showDeleteBookDialog(id);
                break;

            // Marks the book as the default through setCurrentBook without changing the book on
            // screen; the redraw moves the indicator, which BookAdapter shows for the current
            // book.
            case R.id.book_menu_set_default:
                String defaultBookName = books.get(id).getBookName();
                BookManager.getInstance(WordBookActivity.this).setCurrentBook(defaultBookName);
                bookAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 1 with RESULT_OK carries a NewWord under "newword". It replaces the entry at
     * longClickedPosition, so that index must still match the row that was long-pressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            NewWord word = (NewWord) data.getSerializableExtra("newword");
            words.get(longClickedPosition).setWord(word);
            wordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress bar at once, then reads, groups and sorts the selected book's words on an
     * io thread. The result is handed to the main thread, where words is refilled and the saved
     * scroll position is restored.
     */
    private void loadWords() {
        ViewPropertyAnimator.animate(loadingBar).alpha(1.0f).setDuration(0).start();
        // A load still running for the book shown before is dropped, so it cannot overwrite this one.
        if (loadSubscription != null) {
            subscriptions.remove(loadSubscription);
        }
        subscriptions.add(loadSubscription = Observable.create(new Observable.OnSubscribe<List<WordEntry>>() {

            @Override
            public void call(Subscriber<? super List<WordEntry>> subscriber) {
                // Grouping and sorting run here on a fresh list, so the shared words list is only
                // touched on the main thread in onNext.
                List<NewWord> wordList = WordUtil.getSelectBookWords(WordBookActivity.this);
                List<WordEntry> modelList = toWordItems(wordList);
                sortWords(sortType, modelList);
                subscriber.onNext(modelList);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<WordEntry>>() {

            @Override
            public void onCompleted() {

            }

            // The bar fades, but words keeps whatever it held before, so a failed load leaves the
            // earlier words on screen.
            @Override
            public void onError(Throwable e) {
                ViewPropertyAnimator.animate(loadingBar).alpha(0).setDuration(500).start();
            }

            @Override
            public void onNext(List<WordEntry> t) {
                ViewPropertyAnimator.animate(loadingBar).alpha(0).setDuration(500).start();
                if (t != null) {
                    words.clear();
                    words.addAll(t);
                    wordAdapter.notifyDataSetChanged();
                    // The key is built from currentBookName at delivery time, matching
                    // saveFirstVisiblePosition. A saved index past the end falls back to the top:
                    // with 40 saved and 30 words, row 0 is selected.
                    int position = prefs.getInt(currentBookName + "_book_first_position", 0);
                    if (position >= words.size()) {
                        position = 0;
                    }
                    wordListView.setSelection(position);
                }
            }
        }));
    }

    /**
     * Item indexes 0 to 3 map to: add a note, edit, copy the keyword, and copy the keyword plus
     * the explanation joined by a newline.
     */
    private void showWordOptions(final NewWord word) {
        new AlertDialog.Builder(this).setItems(new String[] {
                "添加注释", "编辑词义", "复制英文", "复制整个单词"
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showNoteDialog(word);
                } else if (which == 1) {
                    showEditWordDialog(word);
                } else if (which == 2) {
                    copyToClipboard(word.getKeyword());
                } else if (which == 3) {
                    copyToClipboard(word.getKeyword() + "\n" + word.getExplanation());
                }
            }
        }).create().show();

    }

    /**
     * Below API 11 only the text-only clipboard class exists; from 11 on, the text goes in as a
     * plain ClipData labelled "Copied Text". The success toast follows in both branches.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void copyToClipboard(String text) {
        if (Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getApplication().getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getApplication().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
        ToastUtils.showToast(this, getString(R.string.copy_success));
    }

    /**
     * Shows the example sentence in a full-width dialog, with the first part in senEnTv and the
     * second in senCnTv.
     */
    private void showSentenceDialog(NewWord word) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_content_sentence, null);
        TextView senE = (TextView) view.findViewById(R.id.senEnTv);
        TextView senC = (TextView) view.findViewById(R.id.senCnTv);

        String sentence = word.getSentence();
        if (!TextUtils.isEmpty(sentence)) {
            // Parts are separated by four dollar signs, escaped because $ is a regex anchor.
            // "A.$$$$B." gives two parts. "A.$$$$" gives one, since split drops trailing empty
            // strings. Any parts after the second are ignored.
            String arr[] = sentence.split("\\$\\$\\$\\$");
            if (arr.length >= 2) {
                senE.setText(arr[0]);
                senC.setText(arr[1]);
            } else if (arr.length == 1) {
                senE.setText(arr[0]);
            }
        }

        Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // The window is sized after show(), stretching it to the screen width while its height
        // wraps the content.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.bg_color);
        dialog.getWindow().setLayout(screenWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a card with the keyword, the getPs text, the explanation and an optional example,
     * plus buttons to add the word and play its sound, in a full-width dialog sized like
     * showSentenceDialog.
     */
    private void showWordCard(NewWord word) {
        View view = LayoutInflater.from(this).inflate(R.layout.card_simple_show, null);
        TextView keywordTv = (TextView) view.findViewById(R.id.card_keyword);
        TextView psTv = (TextView) view.findViewById(R.id.card_ps);
        TextView expTv = (TextView) view.findViewById(R.id.explainTv);
        TextView egTv = (TextView) view.findViewById(R.id.egTv);
        TextView senEnTv = (TextView) view.findViewById(R.id.senEnTv);
        TextView senCnTv = (TextView) view.findViewById(R.id.senCnTv);
        ImageView addImg = (ImageView) view.findViewById(R.id.card_add);
        ImageView playImg = (ImageView) view.findViewById(R.id.card_play_one);

        keywordTv.setText(word.getKeyword());
        psTv.setText(word.getPs());
        expTv.setText(word.getExplanation());

        String sentence = word.getSentence();
        // Example views become visible only when a sentence exists, split the same way as in
        // showSentenceDialog; with a single part, the second line keeps the visibility its layout
        // gives it.
        if (!TextUtils.isEmpty(sentence)) {
            String arr[] = sentence.split("\\$\\$\\$\\$");
            if (arr.length >= 2) {
                egTv.setVisibility(View.VISIBLE);
                senEnTv.setVisibility(View.VISIBLE);
                senCnTv.setVisibility(View.VISIBLE);
                senEnTv.setText(arr[0]);
                senCnTv.setText(arr[1]);
            } else if (arr.length == 1) {
                egTv.setVisibility(View.VISIBLE);
                senEnTv.setVisibility(View.VISIBLE);
                senEnTv.setText(arr[0]);
            }
        }

        addImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WordBookActivity.this.addWordFromCard(word, v);
            }
        });

        playImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WordBookActivity.this.playWordSound(word, v);
            }
        });

        Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.bg_color);
        dialog.getWindow().setLayout(screenWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void addWordFromCard(NewWord word, View v) {
        WordUtil.addWord(this, word);
    }

    private void playWordSound(NewWord word, View v) {
        WordUtil.playSound(this, word.getKeyword());
    }

    /**
     * Reached both from the long-press options and from a row's note action. A null or empty note
     * opens as an empty field with the cursor placed at the end.
     */
    private void showNoteDialog(final NewWord word) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_content_add_note, null);
        TextView wordTv = (TextView) view.findViewById(R.id.word);
        final EditText contentEt = (EditText) view.findViewById(R.id.edit_word_content);

        wordTv.setText(word.getKeyword());
        contentEt.setText(TextUtils.isEmpty(word.getNote()) ? "" : word.getNote());
        contentEt.setSelection(contentEt.getText().length());

        new AlertDialog.Builder(this).setTitle("添加注释").setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed text is saved as it is, so confirming an empty field stores an empty
                // note. The word object is changed in place and written through
                // WordUtil.updateWord before the list redraws.
                String noteString = contentEt.getText().toString().trim();
                word.setNote(noteString);
                WordUtil.updateWord(WordBookActivity.this, word);
                wordAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Edits the keyword and explanation of a word reached from the long-press options. On success
     * the word is stored at longClickedPosition, so it relies on the index that the long press
     * set.
     */
    private void showEditWordDialog(final NewWord word) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_content_edit_word, null);
        final EditText wordEt = (EditText) view.findViewById(R.id.edit_word_title);
        final EditText contentEt = (EditText) view.findViewById(R.id.edit_word_content);

        wordEt.setText(word.getKeyword());
        contentEt.setText(word.getExplanation());
        contentEt.setSelection(contentEt.getText().length());

        new AlertDialog.Builder(this).setTitle(R.string.edit_word).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String contentString = contentEt.getText().toString().trim();
                String titleString = wordEt.getText().toString().trim();
                // Both fields are checked after trimming. If either is empty, only a toast
                // appears, nothing is saved, and the dialog still closes.
                if (StringUtils.isEmpty(contentString) || TextUtils.isEmpty(titleString)) {
                    Toast.makeText(WordBookActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
                } else {
                    word.setKeyword(titleString);
                    word.setExplanation(contentString);
                    WordUtil.updateWord(WordBookActivity.this, word);
                    words.get(longClickedPosition).setWord(word);
                    wordAdapter.notifyDataSetChanged();
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Each toggle's title names the action it will take from the current state; for example, with
     * showBar true the bar item offers to hide the bar.
     */
    @SuppressLint("NewApi")
    private void showViewMenu(View view) {
        PopupMenu popMenu = new PopupMenu(WordBookActivity.this, view);
        popMenu.getMenuInflater().inflate(R.menu.book_view_action, popMenu.getMenu());
        Menu menu = popMenu.getMenu();
        menu.findItem(R.id.book_vew_action_hide_bar).setTitle(showBar ? R.string.hide_bar : R.string.show_bar);
        menu.findItem(R.id.book_vew_action_hide_sidebar).setTitle(showSideBar ? R.string.hide_sidebar : R.string.show_sidebar);
        // The side bar item appears only for sort codes 2 and 3, the only sorts under which the
        // side bar can show.
        menu.findItem(R.id.book_vew_action_hide_sidebar).setVisible(isSideBarSortable());
        menu.findItem(R.id.book_vew_action_hide_explain).setTitle(showExplain ? R.string.hide_explain : R.string.show_explain);

        // Each toggle flips its field, applies the change to the adapter or the side bar, and
        // saves the new state with commit so that onCreate restores it next time.
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_vew_action_hide_explain:
                        showExplain = !showExplain;
                        wordAdapter.setExplainHidden(!wordAdapter.getExplainHidden());
                        wordAdapter.notifyDataSetChanged();
                        // The saved value is the negation of the adapter's hidden flag, which is
                        // the new shown state; this matches the default of true that onCreate
                        // reads.
                        prefs.edit().putBoolean("wordbook_show_explain", !wordAdapter.getExplainHidden()).commit();
                        break;

                    case R.id.book_vew_action_hide_sidebar:
                        showSideBar = !showSideBar;
                        updateSideBarVisibility();
                        prefs.edit().putBoolean("wordbook_show_side_bar", showSideBar).commit();
                        break;

                    case R.id.book_vew_action_hide_bar:
                        showBar = !showBar;
                        wordAdapter.setLetterHidden(!wordAdapter.getLetterHidden());
                        wordAdapter.notifyDataSetChanged();
                        prefs.edit().putBoolean("wordbook_show_bar", !wordAdapter.getLetterHidden()).commit();
                        break;

                    case R.id.book_vew_action_sort_word:
                        WordBookActivity.this.showSortDialog();
                        break;

                    // Search is limited to the table of the book on screen, looked up from
                    // currentBookName.
                    case R.id.book_vew_action_search_word:
                        Intent intent = new Intent(WordBookActivity.this, SearchActivity.class);
                        String tableName = BookManager.getInstance(WordBookActivity.this).getTableNameByBook(currentBookName);
                        intent.putExtra("table", tableName);
                        startActivity(intent);
                        break;
                }

                return false;
            }
        });
        popMenu.show();
    }

    /**
     * The side bar shows only when the sort is by group (code 2 or 3) and the user has not hidden
     * it; with code 4 it stays gone whatever showSideBar holds.
     */
    private void updateSideBarVisibility() {
        if ((sortType == 2 || sortType == 3) && showSideBar) {
            sideBar.setVisibility(View.VISIBLE);
        } else {
            sideBar.setVisibility(View.GONE);
        }
    }

    private boolean isSideBarSortable() {
        return sortType == 2 || sortType == 3;
    }

    /**
     * Each call cancels the pending hide and posts a new one 500 ms later, so the indicator stays
     * up while the finger keeps moving across letters and fades only after it stops.
     */
    private void showLetterIndicator(String letter) {
        indicatorView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 11) {
            // The hide task leaves alpha at 0, so alpha is reset to 1 here before the indicator
            // shows again.
            indicatorView.setAlpha(1f);
        }
        indicatorView.setText(letter);
        wordListView.removeCallbacks(hideIndicatorTask);
        wordListView.postDelayed(hideIndicatorTask, 500);
    }

    /**
     * Fades the indicator out over 500 ms and sets it GONE only once the fade has finished.
     */
    private Runnable hideIndicatorTask = new Runnable() {
        @Override
        public void run() {
            ViewPropertyAnimator.animate(indicatorView).alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    indicatorView.setVisibility(View.GONE);
                }
            }).start();
        }
    };

    /**
     * Opens a single-choice list with the current sort preselected. Choosing an item resorts words
     * in place, saves the code and updates the side bar.
     */
    public void showSortDialog() {
        String[] items = getResources().getStringArray(R.array.book_view_word_sort_type);
        int selectedIndex = sortTypeToIndex(sortType);
        // Falls back to the first item when the mapped position is beyond the string array.
        if (selectedIndex >= items.length) {
            selectedIndex = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(WordBookActivity.this);
        builder.setTitle(R.string.book_view_sort_title);
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sortType = indexToSortType(which);
                // Resorts the list already on screen; no reload is needed because only the order
                // changes.
                sortWords(sortType, words);
                wordAdapter.setSortMode(sortType);
                wordAdapter.notifyDataSetChanged();
                prefs.edit().putInt("WORD_BOOK_SORT_TYPE", sortType).commit();
                updateSideBarVisibility();
            }
        });
        builder.create().show();
    }

    /**
     * Sorts the given list in place with Collections.sort, which is stable, so entries that
     * compare equal keep their earlier order. Code 0 and any unknown code use the same comparator.
     */
    private void sortWords(int sortType, List<WordEntry> models) {
        Comparator<WordEntry> comparator = null;
        switch (sortType) {
            case 2:
                comparator = new GroupKeywordComparator();
                break;
            case 3:
                comparator = new GroupKeywordDescComparator();
                break;
            case 4:
                comparator = new WordLengthAscComparator();
                break;
            case 6:
                comparator = new WordLengthDescComparator();
                break;
            case 5:
                comparator = new AddTimeOldestFirstComparator();
                break;
            case 0:
                comparator = new AddTimeNewestFirstComparator();
                break;
            default:
                comparator = new AddTimeNewestFirstComparator();
                break;
        }

        Collections.sort(models, comparator);
    }

    private void closePanel() {
        if (Build.VERSION.SDK_INT >= 14) {
            toggleButton.setEnabled(false);
            ViewPropertyAnimator.animate(leftPanel).translationX(panelOffset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toggleButton.setEnabled(true);
                    panelOpen = false;
                }
            }).start();
        } else {
            Animation slideAnimation = new RightSlideAnimation(leftPanel, rightPanel, 1);
            slideAnimation.setDuration(300);
            leftPanel.startAnimation(slideAnimation);
            panelOpen = false;
        }
    }

    /**
     * Wraps each word with a group key: the lowercased first character of its keyword, or "#" when
     * StringUtils.hasMultiByteChars reports that character. For example, "Apple" gets "a". Each
     * keyword needs at least one character, since charAt(0) throws on an empty one.
     */
    private List<WordEntry> toWordItems(List<NewWord> newWordList) {
        List<WordEntry> result = new ArrayList<>(newWordList.size());
        for (NewWord word : newWordList) {
            String firstChar = String.valueOf(word.getKeyword().charAt(0)).toLowerCase();
            if (!StringUtils.hasMultiByteChars(firstChar)) {
                result.add(new WordEntry(firstChar, word));
            } else {
                result.add(new WordEntry("#", word));
            }
        }
        return result;
    }

    /**
     * Synchronous reload on the main thread. Unlike loadWords, it does not restore the saved
     * scroll position.
     */
    private void reloadWords() {
        List<NewWord> newWordList = WordUtil.getSelectBookWords(this);
        words.clear();
        words.addAll(toWordItems(newWordList));
        sortWords(sortType, words);
        wordAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the drawer: a header row for creating a book, the book rows with a context menu, and
     * the click handlers; it then parks the drawer off-screen to the left. The header is added
     * before setAdapter, which older Android versions require.
     */
    private void initBookList() {
        bookView = (LinearLayout) findViewById(R.id.word_book_book_view);
        padView = (LinearLayout) findViewById(R.id.word_book_pad_view);
        dimView = findViewById(R.id.word_book_book_dim);
        bookListView = (ListView) findViewById(R.id.word_book_book_list);

        books = BookManager.getInstance(WordBookActivity.this).getBooks();
        currentBookIndex = findBookIndex(currentBookName);
        View headerView = getLayoutInflater().inflate(R.layout.book_list_header, null);
        bookListView.addHeaderView(headerView);
        bookAdapter = new BookAdapter();
        bookListView.setAdapter(bookAdapter);
        bookListView.setSelection(currentBookIndex);// 默认选中当前词本

        registerForContextMenu(bookListView);

        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header sits at position 0, and the drawer stays open while the create dialog
                // is up.
                if (position == 0) { // header view: create a new book
                    showCreateBookDialog();
                    return;
                }

                // Any book row closes the drawer, including the one already on screen.
                hideBookList();
                if (position < bookListView.getHeaderViewsCount()) {
                    return;
                }
                // Header rows shift the positions, so with one header, position 3 is index 2 in
                // books.
                int index = position - bookListView.getHeaderViewsCount();
                if (index == currentBookIndex) {
                    return;
                }

                // Saved before currentBookName changes, so the position is stored under the old
                // book's name.
                saveFirstVisiblePosition();

                currentBookName = books.get(index).getBookName();
                titleTv.setText(currentBookName);
                currentBookIndex = index;
                // Stores the choice as the selected book, which onCreate and onResume read back.
                BookManager.getInstance(WordBookActivity.this).setSelectedBook(currentBookName);
                bookAdapter.notifyDataSetChanged();
                loadWords();
            }
        });

        drawerOpen = true;
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerButton.setEnabled(false);
                if (drawerOpen) {
                    hideBookList();
                } else {
                    showBookList();
                }
            }
        });

        padView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBookList();
            }
        });

        // The drawer starts hidden: the dim layer is transparent and gone, the drawer is moved one
        // screen width to the left, and drawerOpen is false. API 14 and above use a translation;
        // older versions use a negative left margin and GONE.
        ViewPropertyAnimator.animate(dimView).alpha(0).setDuration(0).start();
        dimView.setVisibility(View.GONE);

        drawerOpen = false;
        if (Build.VERSION.SDK_INT >= 14) {
            ViewPropertyAnimator.animate(bookView).translationX(-screenWidth).setDuration(0).start();
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bookView.getLayoutParams();
            params.leftMargin = -screenWidth;
            bookView.setLayoutParams(params);
            bookView.setVisibility(View.GONE);
        }
    }

    /**
     * The new book is appended, so the indexes of existing rows, including currentBookIndex, stay
     * valid. An empty or existing name only shows a toast.
     */
    private void showCreateBookDialog() {

        final EditText editText = new EditText(WordBookActivity.this);

        new AlertDialog.Builder(WordBookActivity.this).setTitle(getString(R.string.create_new_book)).setView(editText).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String bookName = editText.getText().toString().trim();
                if (!StringUtils.isEmpty(bookName)) {
                    if (BookManager.getInstance(WordBookActivity.this).hasBook(bookName)) {
                        // 该生词本已经存在
                        Toast.makeText(WordBookActivity.this, getString(R.string.already_exist_book), Toast.LENGTH_SHORT).show();
                    } else {
                        // 创建新词本
                        Book book = BookManager.getInstance(WordBookActivity.this).addBookType1(bookName);
                        books.add(book);
                        bookAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(WordBookActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * The key is the book name plus "_book_first_position", so each book keeps its own position; a
     * book named "Verbs" uses "Verbs_book_first_position".
     */
    private void saveFirstVisiblePosition() {
        prefs.edit().putInt(currentBookName + "_book_first_position", wordListView.getFirstVisiblePosition()).commit();
    }

    /**
     * position is an index into books. A name that already exists is refused, and this includes
     * leaving the name unchanged. On success both the list entry and BookManager are renamed, and
     * the title follows when the renamed book is on screen.
     */
    private void showRenameBookDialog(final int position) {
        View dialogView = getLayoutInflater().inflate(R.layout.book_rename_edittext, null);
        final EditText nameEt = (EditText) dialogView.findViewById(R.id.book_rename_dialog_edit);
        final String oldName = books.get(position).getBookName();
        nameEt.setText(oldName);// 显示旧名字
        new AlertDialog.Builder(WordBookActivity.this).setTitle(getString(R.string.change_name)).setView(dialogView).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newNameString = nameEt.getText().toString().trim();
                if (!StringUtils.isEmpty(newNameString)) {
                    if (BookManager.getInstance(WordBookActivity.this).hasBook(newNameString)) {
                        // 该生词本已经存在
                        Toast.makeText(WordBookActivity.this, getString(R.string.already_exist_book), Toast.LENGTH_SHORT).show();
                    } else if (!oldName.equals(newNameString)) {

                        books.get(position).setBookName(newNameString);
                        BookManager.getInstance(WordBookActivity.this).renameBook(oldName, newNameString);
                        if (oldName.equals(currentBookName)) {
                            currentBookName = newNameString;
                            titleTv.setText(currentBookName);
                        }
                        bookAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(WordBookActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * After confirmation, updates run in this order: the book on screen, the default book, the
     * "TABLE_NAME" book with its saved positions when it matches, the local list with
     * currentBookIndex, and finally BookManager.
     */
    private void showDeleteBookDialog(final int position) {
        final String bookName = books.get(position).getBookName();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.delete_book)).setMessage(String.format(getString(R.string.delete_book_msg), bookName))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting the book on screen first switches the screen to the book at
                        // index 0 (index 1 when index 0 is the one deleted) and reloads its words,
                        // before the list is changed.
                        if (position == currentBookIndex) {
                            currentBookIndex = position == 0 ? 1 : 0;
                            currentBookName = books.get(currentBookIndex).getBookName();
                            titleTv.setText(currentBookName);
                            BookManager.getInstance(WordBookActivity.this).setSelectedBook(currentBookName);
                            WordBookActivity.this.loadWords();
                        }

                        // This local name shadows the field and holds the default book from
                        // getCurrentBook; deleting the default resets the default to "我的生词本".
                        String currentBookName = BookManager.getInstance(WordBookActivity.this).getCurrentBook().getBookName();
                        if (bookName.equals(currentBookName)) {
                            BookManager.getInstance(WordBookActivity.this).setCurrentBook("我的生词本");
                        }

                        // 查询当前词本和要删除的词本是否相同
                        String mCurrentTable = prefs.getString("TABLE_NAME", "我的生词本");
                        if (bookName.equals(mCurrentTable)) {
                            UserPrefs.clearBookPositions(WordBookActivity.this, bookName);
                            // The studied book falls back to the default book, as in the settings.
                            prefs.edit().putString("TABLE_NAME", "我的生词本").commit();
                        }
                        books.remove(position);
                        // keep the selected index on the same book after the list shifts
                        if (position < currentBookIndex) {
                            // Example: with books A, B and C and C on screen at 2, deleting B
                            // leaves C at 1. If the deleted book was on screen at 0, the switch
                            // above moved the index to 1, and this brings it back to 0, which is
                            // the same book.
                            currentBookIndex--;
                        }
                        BookManager.getInstance(WordBookActivity.this).removeBook(bookName);
                        bookAdapter.notifyDataSetChanged();
                    }

                }).setNegativeButton(getString(R.string.cancel), null).create();
        dialog.show();
    }

    /**
     * Fades the dim layer and slides the drawer out by one screen width over 300 ms. drawerOpen
     * changes and the button is re-enabled only when the slide ends, matching the click handler
     * that disabled the button.
     */
    @SuppressLint("NewApi")
    private void hideBookList() {
        drawerButton.setImageResource(R.drawable.ic_drawer_full);
        ViewPropertyAnimator.animate(dimView).alpha(0).setDuration(300).start();
        if (Build.VERSION.SDK_INT >= 14) {
            ViewPropertyAnimator.animate(bookView).translationX(-screenWidth).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    drawerOpen = false;
                    dimView.setVisibility(View.GONE);
                    drawerButton.setEnabled(true);
                }
            }).start();
        } else {
            Animation animation = new LeftSlideAnimation(bookView, screenWidth, 1);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    drawerOpen = false;
                    dimView.setVisibility(View.GONE);
                    bookView.setVisibility(View.GONE);
                    drawerButton.setEnabled(true);
                }
            });
            bookView.startAnimation(animation);
        }
    }

    /**
     * Makes the drawer and dim layer visible before animating them in, so the slide can be seen.
     * The button is re-enabled and drawerOpen set only when the slide ends.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void showBookList() {
        drawerButton.setImageResource(R.drawable.ic_drawer);
        dimView.setVisibility(View.VISIBLE);
        bookView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator.animate(dimView).alpha(1f).setDuration(300).start();
        if (Build.VERSION.SDK_INT >= 14) {
            ViewPropertyAnimator.animate(bookView).translationX(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    drawerButton.setEnabled(true);
                    drawerOpen = true;
                }
            }).start();
        } else {
            Animation animation = new LeftSlideAnimation(bookView, screenWidth, 0);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    drawerButton.setEnabled(true);
                    drawerOpen = true;
                }
            });
            bookView.startAnimation(animation);
        }
    }

    private int findBookIndex(String bookName) {
        return findBookIndexOrDefault(bookName);
    }

    /**
     * Searches the list by name. When the name is absent, it returns the index of "我的生词本" instead;
     * for example, with books 我的生词本, 错词本 and X, a missing name gives 0.
     */
    private int findBookIndexOrDefault(String bookName) {
        int i = 0;
        Iterator<Book> iter = books.iterator();
        while (iter.hasNext()) {
            Book book = iter.next();
            if (book.getBookName().equals(bookName)) {
                break;
            }
            i++;
        }

        if (i == books.size()) {
            return findBookIndexOrDefault("我的生词本");
        }

        return i;
    }

    /**
     * Supplies the drawer's book rows. getItemId returns the position, which the context menu uses
     * as an index into books.
     */
    class BookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return books.size();
        }

        public Book getBookAt(int position) {
            return books.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getBookAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.book_list_item, null);
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.book_item_title);
            TextView indicator = (TextView) convertView.findViewById(R.id.book_item_indicator);

            Book book = getBookAt(position);
            titleView.setText(book.getBookName());
            // The indicator marks the default book from BookManager, which is read again for each
            // row drawn, while the selected title marks the book on screen; the two can differ.
            if (BookManager.getInstance(WordBookActivity.this).getCurrentBook().equals(book)) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }

            if (position == currentBookIndex) {
                titleView.setSelected(true);
            } else {
                titleView.setSelected(false);
            }
            return convertView;
        }
    }

    /**
     * Converts a sort code to its place in the sort dialog's list: 0→0, 2→1, 4→2, 5→3, 3→4, 6→5,
     * and any other code to 0. For example, code 3 maps to 4, and indexToSortType maps 4 back to
     * 3.
     */
    private int sortTypeToIndex(int sortType) {
        int index = 0;
        switch (sortType) {
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 5:
                index = 3;
                break;
            case 3:
                index = 4;
                break;
            case 6:
                index = 5;
                break;
        }
        return index;
    }

    /**
     * The inverse of sortTypeToIndex; any position outside 1 to 5 gives code 0.
     */
    private int indexToSortType(int index) {
        int type = 0;
        switch (index) {
            case 1:
                type = 2;
                break;
            case 2:
                type = 4;
                break;
            case 3:
                type = 5;
                break;
            case 4:
                type = 3;
                break;
            case 5:
                type = 6;
                break;
        }
        return type;
    }

    /**
     * Back first closes the drawer, then the panel, and falls through to default handling only
     * when neither is open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerOpen) {
                hideBookList();
                return true;
            }
            if (panelOpen) {
                closePanel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callbacks from the word rows through WordListAdapter.WordActionListener; each opens the
     * matching dialog for that word.
     */
    @Override
    public void onNoteClick(NewWord word) {
        showNoteDialog(word);
    }

    @Override
    public void onSentenceClick(NewWord word) {
        showSentenceDialog(word);
    }

    @Override
    public void onWordClick(NewWord word) {
        showWordCard(word);
    }
}
