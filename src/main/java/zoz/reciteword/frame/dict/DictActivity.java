/*
 * Dictionary home screen that shows the most recent daily sentences as two stacked cards, which a
 * gesture view flips. It refreshes the stored sentences at most once per day, and it opens the
 * search screen from the menu or from a pull-down. On create it first shows what the database
 * holds. If the stored check date is not today, it then starts a background fetch whose result is
 * saved, stamped with today's date and shown again. The menu also offers a dialog that adds a word
 * and explanation typed by the user.
 */
package zoz.reciteword.frame.dict;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.network.DailySentenceService;
import zoz.reciteword.network.pojo.DailySentence;
import zoz.reciteword.widget.DailyView;
import zoz.reciteword.widget.GestureView;
import zoz.reciteword.widget.PullDownScrollView;
import zoz.reciteword.widget.RefreshHeaderView;

public class DictActivity extends BaseActivity implements PullDownScrollView.OnRefreshListener {

    /**
     * Main-thread handler that defers the card height equalisation by one more message.
     */
    private Handler handler = new Handler();

    private SharedPreferences prefs;

    /**
     * The front card shows list index 0 and the back card index 1; the gesture view animates the
     * front card over the back one.
     */
    private DailyView frontDaily, backDaily;
    private GestureView gestureView;
    private PullDownScrollView refreshLayout;

    /**
     * Set at the end of onCreate and cleared on the first window focus change.
     */
    private boolean initDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.dict);
        setSupportActionBar(toolbar);
        // No Up arrow is shown on this top-level screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        this.frontDaily = findViewById(R.id.dict_daily_front);
        this.backDaily = findViewById(R.id.dict_daily_back);
        this.gestureView = findViewById(R.id.dict_daily_touch_view);
        gestureView.setAnimateView(frontDaily);
        gestureView.setBackView(backDaily);

        // Holds the date of the last successful sentence fetch under DAILY_SENTENCE_CHECKDATE.
        prefs = getSharedPreferences("USER_DATA", MODE_PRIVATE);

        // Stored sentences are shown before the network check, so the cards are filled without
        // waiting for the fetch.
        showDailySentences();
        checkDailySentenceUpdate();

        refreshLayout =findViewById(R.id.refresh_root);
        refreshLayout.setRefreshListener(this);

        RefreshHeaderView header = new RefreshHeaderView(this);
        refreshLayout.setPullDownElastic(header);

        initDone = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, DictSearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            showAddWordDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkDailySentenceUpdate() {
        // Dates are compared as yyyy-MM-dd strings in the device time zone, so the fetch runs once
        // per calendar day: a check date of yesterday triggers it and today's skips it. The date
        // is written only after a non-null result, so an empty result is retried on the next
        // create.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(new Date());
        if (!prefs.getString("DAILY_SENTENCE_CHECKDATE", "2013-10-28").equals(today)) {
            new DailySentenceTask().execute();
        }
    }

    private void showDailySentences() {
        List<DailySentence> list = WordDatabase.getInstance(this).getRecentSentences();
        // With nothing stored in the database, the sentence cached by the service is shown
        // instead.
        if (list.isEmpty()) {
            list.add(DailySentenceService.loadCachedDailySentence(this));
        }

        // The number of cards shown follows the list size: none hides both cards, one hides the
        // back card, and two or more show both.
        if (list.isEmpty()) {
            frontDaily.setVisibility(View.GONE);
            backDaily.setVisibility(View.GONE);
        } else if (list.size() == 1) {
            frontDaily.setSentences(list, 0);
            backDaily.setVisibility(View.GONE);
        } else {
            frontDaily.setSentences(list, 0);
            backDaily.setSentences(list, 1);
            backDaily.setVisibility(View.VISIBLE);
            // The heights are read in a post to the decor view followed by a second handler post,
            // so they are measured after the pass that set the sentences rather than inside
            // onCreate.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Give both cards the height of the taller one
                            int height = Math.max(frontDaily.getHeightNeeded(), backDaily.getHeightNeeded());

                            // Needed heights of 300 and 420 give both cards 420.
                            ViewGroup.LayoutParams lp1 = frontDaily.getLayoutParams();
                            lp1.height = height;
                            frontDaily.setLayoutParams(lp1);

                            ViewGroup.LayoutParams lp2 = backDaily.getLayoutParams();
                            lp2.height = height;
                            backDaily.setLayoutParams(lp2);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is reset after the first focus change and is read nowhere else in this class.
        if(initDone) {
            initDone = false;
        }
    }

    @Override
    public void onRefresh(PullDownScrollView view) {
        // Clears the header title, then opens the search screen when a pull-down completes.
        refreshLayout.setRefreshTitle(null);
        startActivity(new Intent(this, DictSearchActivity.class));
    }

    /**
     * Fetches the newest sentence off the main thread, then stores and shows it back on the main
     * thread. doInBackground and onPostExecute hand their work to fetchSentence and saveSentence.
     */
    class DailySentenceTask extends AsyncTask<Void, Void, DailySentence> {

        DailySentenceTask() {
            super();
        }

        @Override
        protected DailySentence doInBackground(Void... params) {
            return fetchSentence(params);
        }

        @Override
        protected void onPostExecute(DailySentence newest) {
            saveSentence(newest);
        }

        protected DailySentence fetchSentence(Void... params) {
            return DailySentenceService.fetchDailySentence();
        }

        protected void saveSentence(DailySentence newest) {
            super.onPostExecute(newest);
            // A null result leaves the database, the check date and the cards unchanged.
            if (newest != null) {
                WordDatabase.getInstance(DictActivity.this).insertSentence(newest);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String checkDate = formatter.format(new Date());
                // commit writes synchronously. The date is stored only after the insert, so a null
                // result never marks the day as checked.
                prefs.edit().putString("DAILY_SENTENCE_CHECKDATE", checkDate).commit();

                // Reloads from the database, so the new sentence takes its place among the recent
                // ones.
                showDailySentences();
            }
        }
    }

    private void showAddWordDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_content_add_whole_new_word, null);
        final EditText keywordView = view.findViewById(R.id.add_new_keyword_view);
        final EditText explainView = view.findViewById(R.id.add_new_explain_view);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.str_add)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields are trimmed, so input made only of spaces counts as empty
                        // and shows the empty-input toast instead of saving.
                        String keyword = keywordView.getText().toString().trim();
                        String explanation = explainView.getText().toString().trim();
                        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(explanation)) {
                            NewWord newWord = new NewWord();
                            newWord.setKeyword(keyword);
                            newWord.setExplanation(explanation);
                            // The add time is the current time in epoch milliseconds.
                            newWord.setAddTime(System.currentTimeMillis());

                            WordUtil.addWord(DictActivity.this, newWord);
                            // The event is logged only after a word has actually been added.
                            EventLogger.logEvent(DictActivity.this, "add_word_from_search");
                        } else {
                            Toast.makeText(DictActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes in either case, so the typed text is lost when a field
                        // was empty.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
