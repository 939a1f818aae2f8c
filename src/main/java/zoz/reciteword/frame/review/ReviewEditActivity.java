/*
 * Lets the user choose which saved words are under review. Every word from all groups is listed
 * newest first, and each row starts checked when its add-review time falls after one week before
 * now. The checkboxes and the select-all and unselect-all popup edit selectedFlags, while
 * initialFlags keeps the state at load. Save compares the two per row, stamps the current time on
 * newly checked words and 0 on newly unchecked ones, writes every group to the database and
 * closes.
 */
package zoz.reciteword.frame.review;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.wordbook.AddTimeNewestFirstComparator;
import zoz.reciteword.frame.wordbook.WordEntry;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.UiUtils;

public class ReviewEditActivity extends Activity {
    /**
     * Flat copy of every group's words. Its size matches wordItems, which the popup loops rely on.
     */
    private List<NewWord> words;
    private List<WordEntry> wordItems;
    /**
     * Keyed by position in the sorted wordItems: 1 means in review, 0 means not.
     */
    private SparseIntArray selectedFlags;
    /**
     * Snapshot of selectedFlags at load, so save changes only rows the user toggled.
     */
    private SparseIntArray initialFlags;
    private ReviewAdapter listAdapter;
    /**
     * Words grouped as read from WordUtil. Save edits words reached through wordItems and then
     * writes this whole map back.
     */
    private Map<String, List<NewWord>> wordsByGroup;
    private PopupWindow morePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_edit_layout);

        TextView title = (TextView) findViewById(R.id.custom_title);
        ImageButton moreButton = (ImageButton) findViewById(R.id.custom_title_more);
        Button saveButton = (Button) findViewById(R.id.review_edit_save);
        final ListView listView = (ListView) findViewById(R.id.review_edit_listview);

        title.setText(getString(R.string.review_edit));

        // init data
        words = new ArrayList<>();
        wordsByGroup = WordUtil.getAllNewWords(this);
        for (List<NewWord> list :
                wordsByGroup.values()) {
            words.addAll(list);
        }
        wordItems = toWordItems(words);
        // Sorting happens before the flags are filled, since the flags are keyed by sorted
        // position.
        Collections.sort(wordItems, new AddTimeNewestFirstComparator());

        selectedFlags = new SparseIntArray(words.size());
        initialFlags = new SparseIntArray(words.size());
        long oneWeekBefore = UiUtils.oneWeekBefore(System.currentTimeMillis());
        for(int i=0; i<wordItems.size(); ++i) {
            // Example: a word added two days ago is above the cut-off and starts checked; one with
            // time 0 starts unchecked.
            int value = wordItems.get(i).getWord().getAddReviewTime() > oneWeekBefore ? 1 : 0;
            selectedFlags.put(i, value);
            initialFlags.put(i, value);
        }

        // The adapter is given selectedFlags, so flags set by the checkboxes and by the popup are
        // the ones it works with.
        listAdapter = new ReviewAdapter(this, wordItems, selectedFlags);
        listAdapter.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag is the row position, which indexes selectedFlags; save writes it.
                selectedFlags.put((int) buttonView.getTag(), isChecked ? 1 : 0);
            }
        });
        listView.setAdapter(listAdapter);

        // 把更多按钮显示出来
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePopup(v);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<wordItems.size(); ++i) {
                    // Only changes are written: 0 to 1 stamps now, and 1 to 0 sets 0. Unchanged
                    // rows keep their original time, so their week window is not restarted.
                    if(selectedFlags.get(i) == 1) { // destination state
                        if(initialFlags.get(i) == 0) {  // initial state
                            wordItems.get(i).getWord().setAddReviewTime(System.currentTimeMillis());
                        }
                    }
                    else {
                        if(initialFlags.get(i) == 1) {
                            wordItems.get(i).getWord().setAddReviewTime(0);
                        }
                    }
                }
                // 存入数据库
                WordDatabase.getInstance(ReviewEditActivity.this).updateWordsByTable(wordsByGroup);
                finish();
            }
        });

        // 提示
        showHintToast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventLogger.onPause(this);
    }

    private List<WordEntry> toWordItems(List<NewWord> words) {
        List<WordEntry> wordItems = new ArrayList<>(words.size());
        for(NewWord w : words) {
            // The first character, lowercased, is the entry's index key; keys with multi-byte
            // characters fall under #.
            String key = String.valueOf(w.getKeyword().charAt(0)).toLowerCase();
            if(!StringUtils.hasMultiByteChars(key)) {
                wordItems.add(new WordEntry(key, w));
            }
            else {
                wordItems.add(new WordEntry("#", w));
            }

        }
        return wordItems;
    }

    private void showMorePopup(View v) {
        // The popup is built once and reused on later taps.
        if(morePopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_review_edit_more_layout, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 120 dp converted to pixels: at density 2.0 this is 240 px.
            int width = (int) (120 * dm.density);
            morePopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            morePopup.setOutsideTouchable(true);
            TextView selectAll = (TextView) contentView.findViewById(R.id.review_edit_more_select_all);
            TextView unselectAll = (TextView) contentView.findViewById(R.id.review_edit_more_unselect_all);
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged afterwards makes the list redraw with the new flags.
                    for(int i=0; i<words.size(); ++i) {
                       selectedFlags.put(i, 1);
                    }
                    morePopup.dismiss();
                    listAdapter.notifyDataSetChanged();
                }
            });
            unselectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int i=0; i<words.size(); ++i) {
                        selectedFlags.put(i, 0);
                    }
                    morePopup.dismiss();
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
        morePopup.showAsDropDown(v);
    }

    private void showHintToast() {
        final String text = getString(R.string.review_edit_toast);
        // Shown one second after onCreate through a Handler on the main thread.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.showToastFromTop(ReviewEditActivity.this, text, R.id.review_edit_toast_container);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Crouton messages queued or shown for this activity so they do not outlive it.
        Crouton.cancelAllCroutons();
        Crouton.clearCroutonsForActivity(this);
    }
}
