/*
 * Runs a spelling drill for one list of a word table. It loads the list chosen by unit and list
 * index from the database, filters it by familiarity, and shows one word at a time while the host
 * activity feeds typed letters through inputChar and deleteChar. Each keystroke updates a
 * WordInfo, and checkAnswer redraws the input in the SignatureView; when the answer is complete
 * and auto-next is on, it schedules a move to the next word. One Handler times sound playback,
 * hiding of the text panel and auto-advance. Settings and position are read from the "USER_DATA"
 * preferences on first creation and written back in onPause.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.GroupPickDialog;
import zoz.reciteword.widget.TypeLetterView;
import zoz.reciteword.widget.signatureview.SignatureView;

/**
 * Serves as the click listener for every button in the layout, as the activity's key input
 * callback and as the listener the group picker reports back to.
 */
public class WriteFragment2 extends Fragment implements View.OnClickListener, WriteActivity.KeyInputCallback, GroupPickDialog.GroupPickListener {

    // user preference
    private SharedPreferences prefs;
    /**
     * Prefixes the unit, list and word-index preference keys, so each table keeps its own
     * position.
     */
    private String tableName;
    /**
     * unitIndex and listIndex choose the list that loadWords fetches; wordIndex indexes
     * filteredWords, not allWords.
     */
    private int unitIndex, listIndex, wordIndex;
    /**
     * listCapacity is the number of words per list (default 20); sequenceMode is passed through to
     * the database query unchanged.
     */
    private int listCapacity, sequenceMode;
    private boolean autoSound, autoNext, crossWord;
    private boolean hideCn, hideEn, hidePs;
    /**
     * Holds an ActivityInfo orientation constant; SCREEN_ORIENTATION_SENSOR means the screen is
     * not locked.
     */
    private int lockScreenMode;
    /**
     * 0 keeps all words, 1 keeps words whose familiar value is 1, 2 keeps those whose value is 0,
     * and any other value keeps all words.
     */
    private int filterIndex;
    private List<NewWord> allWords;
    /**
     * The same list object is cleared and refilled by rebuildFilteredList rather than replaced.
     */
    private List<NewWord> filteredWords;
    private GroupInfo groupInfo;
    /**
     * Menu titles for the filter item, indexed by filterIndex modulo the array length.
     */
    private String[] filterModes;

    // current word
    private NewWord currentWord;
    /**
     * Tracks the typed input against currentWord's keyword, so it has to be rebuilt each time
     * currentWord changes.
     */
    private WordInfo wordInfo;

    // main views
    private Typeface fontTypeface;
    private SignatureView signatureView;
    private TypeLetterView typeLetterView;
    private ConstraintLayout textLayout;
    private TextView explainView, keywordView, psView;
    private ImageView keyboardUpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        filterModes = this.getResources().getStringArray(R.array.filter_mode_menu_array);
        filteredWords = new ArrayList<>();
        // Loaded once here and applied only to the phonetic view in onCreateView.
        fontTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "font/segoeui.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.write_vertical_layout, container, false);
        // get views
        typeLetterView = view.findViewById(R.id.type_letter_view);
        signatureView = view.findViewById(R.id.signature_view);
        keywordView = view.findViewById(R.id.write_keyword);
        psView = view.findViewById(R.id.write_ps);
        explainView = view.findViewById(R.id.write_explain);
        textLayout = view.findViewById(R.id.write_text_layout);
        ImageView addText = view.findViewById(R.id.write_add_word);
        ImageView playText = view.findViewById(R.id.write_play_word);
        ImageView showText = view.findViewById(R.id.write_show);
        ImageView preword = view.findViewById(R.id.write_pre_word);
        ImageView nextword = view.findViewById(R.id.write_next_word);
        ImageView clearText = view.findViewById(R.id.write_clear_write);
        ImageView chooseGroup = view.findViewById(R.id.write_choose_group);
        keyboardUpView = view.findViewById(R.id.keyboard_up);
        // set font
        psView.setTypeface(fontTypeface);
        // set listener
        addText.setOnClickListener(this);
        playText.setOnClickListener(this);
        preword.setOnClickListener(this);
        nextword.setOnClickListener(this);
        clearText.setOnClickListener(this);
        showText.setOnClickListener(this);
        chooseGroup.setOnClickListener(this);
        keyboardUpView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading chain runs only on a fresh creation; when saved state is present, none of
        // these steps run.
        if (savedInstanceState == null) {
            // restore data from preference
            typeLetterView.setupLetters(this.getActivity(), "test111");
            // The order is required: loadPreferences sets prefs and tableName for loadGroup,
            // loadGroup may reset the indices before loadWords reads them, and filtering needs
            // allWords before a current word can be picked.
            loadPreferences();
            loadGroup();
            loadWords();
            rebuildFilteredList();
            pickCurrentWord();
            updateWordViews();
            schedulePlaySound();
            scheduleHideText();

            // check answer
            wordInfo = new WordInfo(currentWord.getKeyword());
            // The first answer check is posted to the handler to run 500 ms later rather than
            // inline.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAnswer();
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause stores the position and toggles whenever the fragment leaves the
        // foreground.
        savePreferences();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.write_action, menu);
            menu.findItem(R.id.write_action_auto_sound).setChecked(autoSound);
            menu.findItem(R.id.write_action_auto_next).setChecked(autoNext);
            menu.findItem(R.id.write_action_cross_mode).setChecked(crossWord);
            menu.findItem(R.id.write_action_hide_cn).setChecked(hideCn);
            menu.findItem(R.id.write_action_hide_en).setChecked(hideEn);
            menu.findItem(R.id.write_action_hide_ps).setChecked(hidePs);
            // Shown as checked for any stored orientation other than SENSOR.
            menu.findItem(R.id.write_action_lock_screen).setChecked(lockScreenMode != ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The modulo stops a stored filterIndex past the end of the array from indexing out of
            // range.
            menu.findItem(R.id.card_action_filter).setTitle(filterModes[filterIndex % filterModes.length]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Menu
            case R.id.write_action_auto_sound:
                autoSound = !autoSound;
                item.setChecked(autoSound);
                break;
            case R.id.write_action_auto_next:
                autoNext = !autoNext;
                item.setChecked(autoNext);
                break;
            case R.id.write_action_cross_mode:
                crossWord = !crossWord;
                item.setChecked(crossWord);
                // The two modes check different state (isCrossCorrect versus isFillAllCorrect), so
                // the input is cleared and redrawn in the new mode.
                resetWordInput();
                checkAnswer();
                break;
            case R.id.write_action_hide_cn:
                hideCn = !hideCn;
                item.setChecked(hideCn);
                updateWordViews();
                break;
            case R.id.write_action_hide_en:
                hideEn = !hideEn;
                item.setChecked(hideEn);
                updateWordViews();
                break;
            case R.id.write_action_hide_ps:
                hidePs = !hidePs;
                item.setChecked(hidePs);
                updateWordViews();
                break;
            case R.id.card_action_filter:
                showFilterDialog();
                break;
            case R.id.write_action_lock_screen:
                if (this.getActivity() != null) {
                    // The check state is flipped first and then read back to decide between
                    // locking and unlocking.
                    item.setChecked(!item.isChecked());
                    // Locks to the orientation the current configuration reports; for example, a
                    // device held in landscape gets SCREEN_ORIENTATION_LANDSCAPE.
                    int currOrien = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    lockScreenMode = item.isChecked() ? currOrien : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    this.getActivity().setRequestedOrientation(lockScreenMode);
                }
                break;
        }
        // Returns true for every item, including ids that no case handles.
        return true;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * all the runnables below run there.
     */
    private Handler handler = new Handler();
    private Runnable autoAdvanceRunnable = () -> autoAdvance();

    private Runnable hideTextRunnable = new Runnable() {
        @Override
        public void run() {
            textLayout.setVisibility(View.GONE);
        }
    };

    private Runnable playSoundRunnable = new Runnable() {
        @Override
        public void run() {
            // currentWord is read when the runnable fires, so it plays the word that is current at
            // that moment.
            WordUtil.playSound(getActivity(), currentWord.getKeyword());
        }
    };

    private void savePreferences() {
        // Position keys carry the table prefix, while the SETTING_ keys are shared by all tables;
        // commit writes synchronously.
        prefs
                .edit()
                .putInt(tableName + "_prefer_write_unit", unitIndex)
                .putInt(tableName + "_prefer_write_list", listIndex)
                .putInt(tableName + "_prefer_write_index", wordIndex)
                .putBoolean("SETTING_WRITE_CROSS_WORD", crossWord)
                .putBoolean("SETTING_WRITE_AUTO_SOUND", autoSound)
                .putBoolean("SETTING_WRITE_AUTO_NEXT", autoNext)
                .putBoolean("SETTING_WRITE_HIDE_CN", hideCn)
                .putBoolean("SETTING_WRITE_HIDE_EN", hideEn)
                .putBoolean("SETTING_WRITE_HIDE_PS", hidePs)
                .putInt("SETTING_WRITE_LOCK_SCREEN", lockScreenMode)
                .putInt("SETTING_WRITE_FILTER_FLAG", filterIndex)
                .commit();
    }

    private void loadPreferences() {
        prefs = this.getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Falls back to this default table name when none is stored.
        tableName = prefs.getString("TABLE_NAME", "我的生词本");
        unitIndex = prefs.getInt(tableName + "_prefer_write_unit", 0);
        listIndex = prefs.getInt(tableName + "_prefer_write_list", 0);
        wordIndex = prefs.getInt(tableName + "_prefer_write_index", 0);
        // listCapacity and sequenceMode are read here but are not written back by savePreferences.
        listCapacity = prefs.getInt("LIST_CAPACITY", 20);
        sequenceMode = prefs.getInt("SEQUENCE_MODE", 0);
        autoSound = prefs.getBoolean("SETTING_WRITE_AUTO_SOUND", false);
        autoNext = prefs.getBoolean("SETTING_WRITE_AUTO_NEXT", true);
        crossWord = prefs.getBoolean("SETTING_WRITE_CROSS_WORD", true);
        hideCn = prefs.getBoolean("SETTING_WRITE_HIDE_CN", false);
        hideEn = prefs.getBoolean("SETTING_WRITE_HIDE_EN", false);
        hidePs = prefs.getBoolean("SETTING_WRITE_HIDE_PS", false);
        lockScreenMode = prefs.getInt("SETTING_WRITE_LOCK_SCREEN", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        filterIndex = prefs.getInt("SETTING_WRITE_FILTER_FLAG", 0);
    }

    /**
     * Builds groupInfo from the table's total row count and the list capacity; if GroupInfo
     * rejects the stored unit, list and index together, all three restart at zero.
     */
    public void loadGroup() {
        int allCount = WordUtil.queryAllCount(this.getActivity(), tableName);
        groupInfo = new GroupInfo(allCount, listCapacity);
        if (!groupInfo.isValid(unitIndex, listIndex, wordIndex)) {
            unitIndex = 0;
            listIndex = 0;
            wordIndex = 0;
        }
    }

    private void loadWords() {
        int start = groupInfo.getStart(unitIndex, listIndex);
        // end is start + listCapacity - 1; for example, start 40 with capacity 20 gives end 59, a
        // span of 20 positions counting both ends.
        int end = start + listCapacity - 1;
        allWords = WordUtil.specifyQueryWithSeq(this.getActivity(), tableName, start, end, sequenceMode);
    }

    private void pickCurrentWord() {
        // A stored wordIndex may exceed the filtered list, e.g. saved index 7 with only 3 matches;
        // the list's first word is used instead.
        if (wordIndex >= filteredWords.size()) {
            wordIndex = 0;
        }
        // After rebuildFilteredList the list holds at least the placeholder word, so index 0
        // exists.
        currentWord = filteredWords.get(wordIndex);
    }

    // update text, explanation, ps
    private void updateWordViews() {
        keywordView.setText(currentWord.getKeyword());
        psView.setText(currentWord.getBracketedPs());
        explainView.setText(currentWord.getExplanation());

        // Each hide flag controls its own view directly here, unlike the reveal logic in
        // showTextLayout.
        keywordView.setVisibility(hideEn ? View.GONE : View.VISIBLE);
        psView.setVisibility(hidePs ? View.GONE : View.VISIBLE);
        explainView.setVisibility(hideCn ? View.GONE : View.VISIBLE);
    }

    private void schedulePlaySound() {
        if (autoSound) {
            // Removing the earlier posting first means quick word changes play only the latest
            // word, once.
            handler.removeCallbacks(playSoundRunnable);
            handler.postDelayed(playSoundRunnable, 500);
        }
    }

    /**
     * Replaces wordInfo before resetWordInput, which clears the new WordInfo and cancels any
     * pending advance; checkAnswer then draws the fresh state.
     */
    private void advanceToNextWord() {
        showTextLayout();
        scheduleHideText();

        currentWord = nextWord();
        wordInfo = new WordInfo(currentWord.getKeyword());
        updateWordViews();
        schedulePlaySound();
        resetWordInput();
        checkAnswer();
    }

    private void autoAdvance() {
        advanceToNextWord();
    }

    /**
     * Re-posting restarts the two-second timer, so extra keystrokes after a correct answer do not
     * queue several advances that would skip words.
     */
    private void scheduleAutoAdvance() {
        handler.removeCallbacks(autoAdvanceRunnable);
        handler.postDelayed(autoAdvanceRunnable, 2000);
    }

    private void scheduleHideText() {
        // Earlier postings are not removed here; callers that restart the timer call
        // showTextLayout first, which removes them.
        handler.postDelayed(hideTextRunnable, 10000);
    }

    // checks the input in the current mode; a correct word moves on after a delay if auto next is on
    private void checkAnswer() {
        if (crossWord) {
            // Cross mode draws wordInfo.editable without animation, while fill mode below draws
            // editableInput with animation.
            boolean crossCorrect = wordInfo.isCrossCorrect();
            if (crossCorrect && autoNext) {
                scheduleAutoAdvance();
            }
            signatureView.setSignatureText(wordInfo.editable, crossCorrect);
        } else {
            boolean fillAllCorrect = wordInfo.isFillAllCorrect();
            if (fillAllCorrect && autoNext) {
                scheduleAutoAdvance();
            }
            signatureView.setSignatureTextAnimated(wordInfo.editableInput, fillAllCorrect);
        }
    }

    private void hideTextLayout() {
        handler.removeCallbacks(hideTextRunnable);
        textLayout.setVisibility(View.GONE);
    }

    private void showTextLayout() {
        handler.removeCallbacks(hideTextRunnable);
        textLayout.setVisibility(View.VISIBLE);
        // control the show of text accord to settings
        keywordView.setVisibility(!hideEn && hideCn ? View.GONE : View.VISIBLE);
        psView.setVisibility(!hidePs && hideCn ? View.GONE : View.VISIBLE);
        explainView.setVisibility(!hideCn && hideEn ? View.GONE : View.VISIBLE);
    }

    private NewWord nextWord() {
        // Increments and then wraps; with 3 words, index 2 becomes 3 and wraps to 0.
        int i = ++wordIndex;
        if (i >= filteredWords.size()) {
            i = 0;
        }
        wordIndex = i;
        return filteredWords.get(i);
    }

    private NewWord previousWord() {
        // Decrements and then wraps; with 3 words, index 0 becomes -1 and wraps to 2.
        int i = --wordIndex;
        if (i < 0) {
            i = filteredWords.size() - 1;
        }
        wordIndex = i;
        return filteredWords.get(i);
    }

    private void resetWordInput() {
        // An advance still pending was for the input dropped here, so it would skip a word.
        handler.removeCallbacks(autoAdvanceRunnable);
        wordInfo.reset();
        signatureView.reset();
    }

    // on button clicked
    @Override
    public void onClick(View view) {
        // The previous and next buttons run the same sequence as advanceToNextWord, differing only
        // in which neighbour they take.
        switch (view.getId()) {
            case R.id.write_pre_word:
                showTextLayout();
                scheduleHideText();

                currentWord = previousWord();
                wordInfo = new WordInfo(currentWord.getKeyword());
                updateWordViews();
                schedulePlaySound();
                resetWordInput();
                checkAnswer();
                break;
            case R.id.write_next_word:
                showTextLayout();
                scheduleHideText();

                currentWord = nextWord();
                wordInfo = new WordInfo(currentWord.getKeyword());
                updateWordViews();
                schedulePlaySound();
                resetWordInput();
                checkAnswer();
                break;
            case R.id.write_clear_write:
                resetWordInput();
                break;
            case R.id.write_play_word:
                // Plays at once, regardless of the autoSound setting.
                WordUtil.playSound(this.getActivity(), currentWord.getKeyword());
                break;
            case R.id.write_add_word:
                WordUtil.addWord(this.getActivity(), currentWord);
                EventLogger.logEvent(this.getActivity(), "add_word_from_write");
                break;
            case R.id.write_choose_group:
                // The chosen unit and list come back through onGroupPicked, since this fragment is
                // passed as the listener.
                GroupPickDialog.showGroupPicker(this.getActivity(), groupInfo, unitIndex, listIndex, this);
                break;
            case R.id.write_show:
                if (textLayout.getVisibility() == View.VISIBLE) {
                    hideTextLayout();
                } else {
                    showTextLayout();
                    scheduleHideText();
                }
                break;
            case R.id.keyboard_up:
                toggleKeyboard();
                // After the keyboard is toggled, the window is set to resize for the soft input.
                this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
        }
    }

    @Override
    public void onGroupPicked(int unitIndex, int listIndex) {
        this.unitIndex = unitIndex;
        this.listIndex = listIndex;
        // A new list always starts at its first word.
        wordIndex = 0;
        loadWords();
        rebuildFilteredList();
        pickCurrentWord();
        updateWordViews();
        wordInfo = new WordInfo(currentWord.getKeyword());
        resetWordInput();
        checkAnswer();

        showTextLayout();
        scheduleHideText();
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void inputChar(char c) {
        // Every keystroke from the activity is checked right away, which can start auto-advance.
        wordInfo.typeIn(c);
        checkAnswer();
    }

    @Override
    public void deleteChar() {
        wordInfo.delete();
        checkAnswer();
    }

    private void showFilterDialog() {
        // The three labels are in the order of rebuildFilteredList's cases 0, 1 and 2, so the
        // chosen position becomes filterIndex directly.
        CharSequence[] seqs = {"全部单词","熟识单词","陌生单词"};
        AlertDialog.Builder filterDialogBuilder = new AlertDialog.Builder(this.getActivity());
        filterDialogBuilder.setTitle("选择过滤方式");
        // The current filterIndex is preselected in the dialog.
        filterDialogBuilder.setSingleChoiceItems(seqs, filterIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                filterIndex = which;
                // update related data
                rebuildFilteredList();
                // The index resets after the rebuild because the old index pointed into the
                // previous filtered list.
                wordIndex = 0;
                pickCurrentWord();
                updateWordViews();
                wordInfo = new WordInfo(currentWord.getKeyword());
                resetWordInput();

                showTextLayout();
                scheduleHideText();
                checkAnswer();
            }
        });
        filterDialogBuilder.create().show();
    }

    private void rebuildFilteredList() {
        filteredWords.clear();
        // Filters on NewWord.getFamiliar values; the list is not refetched, so filtering applies
        // only within the loaded list.
        switch (filterIndex) {
            case 0:     // ALL WORDS
                filteredWords.addAll(allWords);
                break;
            case 1:     // KNOWN WORDS
                for (NewWord word : allWords) {
                    if (word.getFamiliar() == 1) {
                        filteredWords.add(word);
                    }
                }
                break;
            case 2:     // UNKNOWN WORDS
                for (NewWord word : allWords) {
                    if (word.getFamiliar() == 0) {
                        filteredWords.add(word);
                    }
                }
                break;
            default:    // All Words
                filteredWords.addAll(allWords);
        }
        // A placeholder word is added when no word matches. It becomes the current word, and its
        // keyword becomes the spelling target, so later get calls always find an element.
        if (filteredWords.isEmpty()) {
            NewWord newWord = new NewWord();
            newWord.setKeyword("Empty List");
            newWord.setExplanation("木有单词了^_^");
            filteredWords.add(newWord);
        }
    }
}
