/*
 * Shows the words due for review as a shuffled deck of cards, one at a time. LoadWordsTask reads
 * the phase and reference time from the launching intent, loads the words off the main thread and
 * then shows the first card. From there, taps on the scroll view drive currentIndex, currentWord
 * and explanationShown: the first tap on a card reveals its meaning and the next tap moves left or
 * right. Pressing back advances the review phase stored in USER_DATA and arms the next one-shot
 * reminder.
 */
package zoz.reciteword.frame.review;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Collections;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.ReviewWord;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.UiUtils;
import zoz.reciteword.widget.ClickScrollView;

public class ReviewActivity extends AppCompatActivity implements ClickScrollView.ScrollListener {
    /**
     * Created on the main thread, so delayed auto-play runs there too.
     */
    private Handler handler = new Handler();
    private LinearLayout doneLayout;
    private TextView progressText;
    private TextView keywordText;
    private TextView psText;
    private TextView explainText;
    private ClickScrollView scrollView;
    private View loadingView;
    private Typeface typeface;
    private List<ReviewWord> reviewWords;
    /**
     * Index of currentWord in reviewWords; nextWord and previousWord keep it between 0 and size -
     * 1.
     */
    private int currentIndex;
    /**
     * Decides what a tap does: false reveals the explanation, true moves to another word.
     */
    private boolean explanationShown;
    private SharedPreferences preferences;
    private int reviewPhase;
    private boolean autoSound;
    /**
     * Cut-off from UiUtils.oneWeekBefore for the reference time, set by the load task before the
     * first card is styled.
     */
    private long oneWeekBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_layout);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.review_word);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        doneLayout = (LinearLayout)findViewById(R.id.review_word_done_layout);
        progressText = (TextView)findViewById(R.id.review_progress);
        keywordText = (TextView)findViewById(R.id.review_keyword);
        psText = (TextView)findViewById(R.id.review_ps);
        explainText = (TextView)findViewById(R.id.review_explain);
        Button removeButton = (Button) findViewById(R.id.review_remove);
        ImageView playWordImage = (ImageView)findViewById(R.id.review_play_one);
        loadingView = findViewById(R.id.review_word_loading_view);
        scrollView = (ClickScrollView)findViewById(R.id.review_scroll_view);
        scrollView.setListener(this);
        // The asset font is applied only to the phonetic text.
        typeface = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
        psText.setTypeface(typeface);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An add-review time of 0 falls at or below oneWeekBefore, so the word counts
                // as out of review. It stays in this session's list, struck through.
                currentWord.setAddReviewTime(0);
                WordDatabase.getInstance(ReviewActivity.this).updateReviewWord(currentWord);
                markReviewed();
            }
        });
        playWordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordUtil.playSound(ReviewActivity.this, currentWord.getKeyword());
            }
        });

        preferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        autoSound = preferences.getBoolean("REVIEW_AUTO_SOUND", false);

        // Views and listeners are bound first because onPostExecute writes to them as soon as
        // loading ends.
        startLoadingWords();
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
        // The auto-sound toggle is persisted on every pause, so the menu state carries over to the
        // next session.
        preferences.edit().putBoolean("REVIEW_AUTO_SOUND", autoSound).commit();
    }

    // ActionBar的menu处理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the up button finishes without advanceReviewPhase, so the stored phase
        // stays as it was; only back press advances it.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }
        if(item.getItemId() == R.id.card_action_auto_sound) {
            // Flipping the check mark by hand and mirroring it into autoSound keeps the two in
            // step. onPrepareOptionsMenu restores the mark from autoSound.
            item.setChecked(!item.isChecked());
            autoSound = item.isChecked();
        }
        return true;
    }

    // ActionBar的menu处理
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.review_card_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.card_action_auto_sound).setChecked(autoSound);
        return true;
    }

    private void scheduleAutoSound() {
        if(autoSound) {
            // Removing the pending play first means quick navigation plays only the word shown
            // last, 500 ms after it appears.
            handler.removeCallbacks(playWordRunnable);
            handler.postDelayed(playWordRunnable, 500L);
        }
    }

    /**
     * The word on screen. The runnable reads it when it fires, not when it is posted.
     */
    private ReviewWord currentWord;

    private Runnable playWordRunnable = new Runnable() {
        @Override
        public void run() {
            WordUtil.playSound(ReviewActivity.this, currentWord.getKeyword());
        }
    };

    private void showFirstWord() {
        currentIndex = 0;
        // reviewWords is never empty here because the load task adds a placeholder card to an
        // empty list.
        currentWord = reviewWords.get(currentIndex);
        showCurrentWord();
        scheduleAutoSound();
    }

    private void showExplanation() {
        explainText.setText(currentWord.getExplanation());
        explanationShown = true;
    }

    private void showCurrentWord() {
        // Progress is 1-based: index 0 of 12 words shows 1/12.
        progressText.setText(currentIndex+1 + "/" + reviewWords.size());
        keywordText.setText(currentWord.getKeyword());
        psText.setText(currentWord.getBracketedPs());
        // The explanation is cleared and the flag reset so the first tap on a new card reveals it.
        explainText.setText("");
        explanationShown = false;
        applyWordStyle();
    }

    private void applyWordStyle() {
        long time = currentWord.getAddReviewTime();
        // Words added after oneWeekBefore are shown as due in green; older ones and 0 are
        // struck through.
        if(time > oneWeekBefore) {
            markDue();
        }
        else {
            markReviewed();
        }
    }

    private void markDue() {
        // Only the strike-through bit is cleared, keeping other paint flags; markReviewed instead
        // sets the flags to strike-through alone.
        keywordText.setPaintFlags(keywordText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        keywordText.setTextColor(getResources().getColor(R.color.green));
        psText.setPaintFlags(psText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        psText.setTextColor(getResources().getColor(R.color.green));
        explainText.setPaintFlags(explainText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        explainText.setTextColor(getResources().getColor(R.color.green));
    }

    private void markReviewed() {
        keywordText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        keywordText.setTextColor(getResources().getColor(R.color.lightbrown));
        psText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        psText.setTextColor(getResources().getColor(R.color.lightbrown));
        explainText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        explainText.setTextColor(getResources().getColor(R.color.lightbrown));
    }

    private void showDoneLayout() {
        doneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Phase 1 arms a one-shot alarm and moves to 2, and phase 2 arms a longer one and moves to 3.
     * Any other phase resets to 1 with no alarm. The phase starts from the launching intent, so
     * opening from a phase-2 notification stores 3.
     */
    private void advanceReviewPhase() {
        SharedPreferences preferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        if (reviewPhase == 1) {
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            alarmReceiver.setOneShotAlarm(this, 1200000);   // 20 min
            ++reviewPhase;
        }
        else if (reviewPhase == 2) {
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            alarmReceiver.setOneShotAlarm(this, 2400000);  // 40 min
            ++reviewPhase;
        }
        else {
            // 进入下一回合前，复位复习次数
            reviewPhase = 1;
        }
        // commit writes synchronously, so the phase is stored before the activity finishes.
        preferences.edit().putInt("REVIEW_PHASE", reviewPhase).commit();
    }

    private ReviewWord nextWord() {
        // At the last word, this returns null and leaves currentIndex unchanged; previousWord does
        // the same at index 0. The caller then keeps currentWord, the word still shown.
        ++currentIndex;
        if(currentIndex >= reviewWords.size()) {
            --currentIndex;
            return null;
        }
        return reviewWords.get(currentIndex);
    }

    private ReviewWord previousWord() {
        --currentIndex;
        if(currentIndex < 0) {
            ++currentIndex;
            return null;
        }
        return reviewWords.get(currentIndex);
    }

    @Override
    public void onBackPressed() {
        // Runs before super so the next phase and alarm are set before the activity closes.
        advanceReviewPhase();
        super.onBackPressed();
    }

    @Override
    public void onLeftTap() {
        // The first tap reveals the meaning and only a second tap moves back; at the first word a
        // toast says so instead.
        if(explanationShown) {
            ReviewWord word = previousWord();
            if (word == null) {
                Toast.makeText(ReviewActivity.this, getString(R.string.review_first_word), Toast.LENGTH_SHORT).show();
            } else {
                currentWord = word;
                showCurrentWord();
                scheduleAutoSound();
            }
        }
        else {
            showExplanation();
        }
    }

    @Override
    public void onRightTap() {
        if(explanationShown) {
            ReviewWord word = nextWord();
            if (word == null) {
                // Past the last word the done layout appears, while the last card stays current.
                showDoneLayout();
            } else {
                currentWord = word;
                showCurrentWord();
                scheduleAutoSound();
            }
        }
        else {
            showExplanation();
        }
    }

    @Override
    public void onSwipeUp() {}

    @Override
    public void onSwipeDown() {}

    @Override
    public void onSwipeRight() {}

    @Override
    public void onSwipeLeft() {}

    private LoadWordsTask loadTask;

    private void startLoadingWords() {
        // A task still running is cancelled before a new one starts, so two loads do not both fill
        // the fields.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWordsTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from running against this finished activity.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * Its result type is not used: doInBackground returns null and writes reviewWords, reviewPhase
     * and oneWeekBefore straight into the activity's fields.
     */
    class LoadWordsTask extends AsyncTask<Void, Void, List<NewWord>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<NewWord> doInBackground(Void... params) {
            // The defaults cover a launch without notification extras: phase 1 and the current
            // time.
            reviewPhase = getIntent().getIntExtra("reviewPhase", 1);
            long now = getIntent().getLongExtra("reviewCurrentTime", System.currentTimeMillis());
            reviewWords = WordUtil.getNeedReviewWords(ReviewActivity.this, now);
            oneWeekBefore = UiUtils.oneWeekBefore(now);

            // list为空时，多加一条提示记录
            if (reviewWords.isEmpty()) {
                ReviewWord word = new ReviewWord();
                word.setKeyword(getString(R.string.empty_list_en));
                word.setExplanation(getString(R.string.empty_list));
                reviewWords.add(word);
            }
            // Shuffled on each load, so the card order differs between sessions.
            Collections.shuffle(reviewWords);
            return null;
        }

        @Override
        protected void onPostExecute(List<NewWord> words) {
            super.onPostExecute(words);

            // Runs on the main thread after loading, so views can be updated here.
            loadingView.setVisibility(View.GONE);
            showFirstWord();
        }
    }
}
