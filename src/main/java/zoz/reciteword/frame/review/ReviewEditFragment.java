/*
 * Lets the user pick words from every new-word book for review. A background LoadWordsTask gathers
 * the words of all books, wraps and sorts them, and marks as checked those whose review-add time
 * is after the cutoff from UiUtils.oneWeekBefore. The main thread then copies the result into the
 * list that ReviewAdapter shares. Toggling one check box stamps or clears that word's review time
 * and writes it back to its own book, while select all and deselect all change every word and
 * write the whole per-book map at once. The lists and adapter are built in onActivityCreated,
 * which then starts the load.
 */
package zoz.reciteword.frame.review;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.base.BaseFragment;
import zoz.reciteword.frame.wordbook.AddTimeNewestFirstComparator;
import zoz.reciteword.frame.wordbook.WordEntry;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.UiUtils;

/**
 * 复习表<br/>
 * 主要功能是把生词本中一些单词加入到复习表里面
 */
public class ReviewEditFragment extends BaseFragment {

    public static ReviewEditFragment newInstance() {
        return new ReviewEditFragment();
    }

    private ListView listView;
    private View emptyView;
    private ReviewAdapter adapter;
    private List<WordEntry> wordList;
    private SparseIntArray checkedStates;
    private ProgressBar progressBar;
    /**
     * Words per book as loaded; the entries in wordList wrap these same objects, so edits made
     * through wordList can be saved through this map.
     */
    private Map<String, List<NewWord>> newWordsByBook;
    private LoadWordsTask loadTask;

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        //当点击复选按钮时响应事件
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row position set by ReviewAdapter.bindView, so it indexes both
            // checkedStates and wordList.
            int position = (int) buttonView.getTag();
            checkedStates.put(position, isChecked? 1 : 0);
            NewWord word = wordList.get(position).getWord();
            // Zero marks the word as not queued. Loading counts a word as checked only when this
            // time is after the one-week cutoff, so a box checked now reads as checked again on
            // later loads until the cutoff passes it.
            word.setAddReviewTime(isChecked ? System.currentTimeMillis() : 0);

            //把改变写入到新词本中
            String bookName = getBookNameAt(position);
            // The key found in the map goes through getBookNameByTable to give the name that
            // WordUtil.updateNeedReviewSingle takes.
            bookName = BookManager.getInstance(getActivity()).getBookNameByTable(bookName);
            WordUtil.updateNeedReviewSingle(getActivity(), bookName, word);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.review_edit_wordlist_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.review_edit_listview);
        emptyView = view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        progressBar = (ProgressBar) view.findViewById(R.id.review_edit_progressbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        wordList = new ArrayList<>();
        newWordsByBook = new HashMap<>();
        checkedStates = new SparseIntArray();

        adapter = new ReviewAdapter(getActivity(), wordList, checkedStates);
        adapter.setCheckedListener(checkedListener);
        listView.setAdapter(adapter);
        // Kept hidden while the first load runs, so the empty placeholder does not show before any
        // words have been read.
        emptyView.setVisibility(View.GONE);

        getActivity().setTitle("复习表");
        reloadWords();
    }

    /**
     * Finds the book (table) whose list holds the word shown at this row of the sorted list. A
     * position at or past the total returns "".
     */
    private String getBookNameAt(int position) {
        NewWord word = position < wordList.size() ? wordList.get(position).getWord() : null;
        for(String bookName : newWordsByBook.keySet()) {
            for(NewWord w : newWordsByBook.get(bookName)) {
                // Compared by identity, not equality, so two books that hold the same keyword
                // still resolve to the book whose object this row wraps.
                if(w == word) {
                    return bookName;
                }
            }
        }
        return "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.review_edit_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.action_select_all) {
            for(int i = 0; i < wordList.size(); i++) {
                // Each word in wordList is the same object as in newWordsByBook, so stamping them
                // here and passing the map writes all books in one call.
                wordList.get(i).getWord().setAddReviewTime(System.currentTimeMillis());
            }
            WordDatabase.getInstance(getActivity()).updateWordsByTable(newWordsByBook);
            for(int i = 0; i < wordList.size(); i++) {
                checkedStates.put(i, 1);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if(itemId == R.id.action_deselect_all) {
            for(int i = 0; i < wordList.size(); i++) {
                // Zero clears the review time, so each row reads as unchecked now and on the next
                // load.
                wordList.get(i).getWord().setAddReviewTime(0);
            }
            WordDatabase.getInstance(getActivity()).updateWordsByTable(newWordsByBook);
            for(int i = 0; i < wordList.size(); i++) {
                checkedStates.put(i, 0);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void reloadWords() {
        // An earlier load that is still running is cancelled so its result cannot overwrite a
        // newer one; onPostExecute also returns early when cancelled.
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWordsTask();
        loadTask.execute();
    }

    /**
     * 获取所有单词
     */
    class LoadWordsTask extends AsyncTask<Void, Void, List<WordEntry>> {
        // Taken on the main thread: the fragment may be detached while the load runs.
        private final Context context = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A zero duration makes the bar show at once; onPostExecute fades it out over 500 ms.
            ViewPropertyAnimator.animate(progressBar).alpha(1.0F).setDuration(0L).start();
        }

        @Override
        protected List<WordEntry> doInBackground(Void... voids) {
            newWordsByBook = WordUtil.getAllNewWords(context);

            List<NewWord> words = new ArrayList<>();
            for(List<NewWord> bookWords : newWordsByBook.values()) {
                words.addAll(bookWords);
            }

            // This local list shadows the field, which is only replaced on the main thread in
            // onPostExecute.
            List<WordEntry> wordList = toWordItems(words);
            Collections.sort(wordList, new AddTimeNewestFirstComparator());

            long oneWeekBefore = UiUtils.oneWeekBefore(System.currentTimeMillis());
            // Runs after sorting because checkedStates is keyed by sorted position. A word whose
            // review time is at or before the cutoff gets 0.
            for(int i = 0; i < wordList.size(); i++) {
                boolean checked = wordList.get(i).getWord().getAddReviewTime() > oneWeekBefore;
                checkedStates.put(i, checked ? 1 : 0);
            }

            return wordList;
        }

        @Override
        protected void onPostExecute(List<WordEntry> wordEntries) {
            super.onPostExecute(wordEntries);
            // The fade runs before the cancellation check, so the bar is hidden whether or not the
            // result is used.
            ViewPropertyAnimator.animate(progressBar).alpha(0.0F).setDuration(500L).start();
            if(isCancelled()) {
                return;
            }

            if(wordEntries != null) {
                // Cleared and refilled rather than reassigned, because the adapter holds this same
                // list object.
                wordList.clear();
                wordList.addAll(wordEntries);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * word对象转化为WordEntry
     * @param words word list
     * @return word entry list
     */
    private static List<WordEntry> toWordItems(List<NewWord> words) {
        List<WordEntry> items = new ArrayList<>(words.size());
        WordEntry item;
        for(NewWord word : words) {
            // The index is the keyword's first character in lower case, so the keyword must not be
            // empty. For example, "Apple" gives "a", while an index that
            // StringUtils.hasMultiByteChars reports as multi-byte becomes "#".
            String index = String.valueOf(word.getKeyword().charAt(0)).toLowerCase();
            if(!StringUtils.hasMultiByteChars(index)) {
                item = new WordEntry(index, word);
            } else {   //非英文归于一类
                item = new WordEntry("#", word);
            }
            items.add(item);
        }
        return items;
    }
}
