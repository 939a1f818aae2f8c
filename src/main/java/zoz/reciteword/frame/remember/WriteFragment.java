/*
 * Runs a spelling practice screen: it loads one slice of a word table chosen by unit and list,
 * filters it by familiarity, and steps through the filtered words while letters typed on a 26-key
 * strip are checked against the current word by WordInfo and drawn by SignatureView. Setup runs in
 * onActivityCreated in a fixed order (settings, group, words, filter, current word, keyboard), and
 * every word change rebuilds WordInfo, clears the input and re-runs checkAnswer. One Handler times
 * the auto-sound, the 10 s hiding of the text layer and the 2 s auto-advance after a correct
 * answer. Position and toggles are written to SharedPreferences on pause.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.GroupPickDialog;
import zoz.reciteword.widget.signatureview.SignatureView;

public class WriteFragment extends Fragment implements View.OnClickListener,
        GroupPickDialog.GroupPickListener {

    /**
     * allWords is the whole loaded slice; filteredWords is what the user steps through and, once
     * applyFilter has run, holds at least one word.
     */
    private List<NewWord> allWords;
    private List<NewWord> filteredWords;
    private GroupInfo groupInfo;
    private NewWord currentWord;
    private int groupUnit;
    private int groupList;
    /**
     * Index into filteredWords, not allWords, and the value saved per table; it returns to 0 when
     * it no longer fits the list.
     */
    private int wordPosition;
    /**
     * Words per list, used both to build GroupInfo and to size the id span loaded by loadWords.
     */
    private int listCapacity;
    private int sequenceMode;
    private WordInfo wordInfo;
    private SignatureView signatureView;
    private TextView keywordView;
    private TextView psView;
    private TextView explainView;
    private ConstraintLayout textLayout;
    private RecyclerView keyboardView;
    private char[] letters;
    /**
     * Created with the fragment, so every delayed task below runs on that thread's Looper and can
     * be cancelled with removeCallbacks.
     */
    private Handler handler = new Handler();
    private String tableName;
    private SharedPreferences preferences;
    private boolean autoSound;
    private boolean crossMode;
    private boolean hideChinese;
    private boolean hideEnglish;
    private boolean hidePhonetic;
    private boolean autoNext;
    /**
     * An ActivityInfo orientation constant; SCREEN_ORIENTATION_SENSOR means unlocked, any other
     * value a locked orientation.
     */
    private int lockScreen;
    /**
     * 0 all words, 1 familiar only, 2 unfamiliar only, matching the filter dialog's item order;
     * other values act as 0.
     */
    private int filterMode;
    private String[] filterNames;
    private Typeface typeface;

    public WriteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Titles for the filter menu item, indexed by filterMode.
        filterNames = getResources().getStringArray(R.array.filter_mode_menu_array);
        filteredWords = new ArrayList<>();
        // Loaded here because onCreate runs before onCreateView, which applies it to the phonetic
        // text.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/segoeui.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.write_layout_horrizontal, container, false);
        signatureView = view.findViewById(R.id.signature_view);
        ImageView addWord = view.findViewById(R.id.write_add_word);
        ImageView speaker = view.findViewById(R.id.write_play_word);
        ImageView eye = view.findViewById(R.id.write_show);
        ImageView preWord = view.findViewById(R.id.write_pre_word);
        ImageView nextWord = view.findViewById(R.id.write_next_word);
        ImageView clear = view.findViewById(R.id.write_clear_write);
        ImageView chooseGroup = view.findViewById(R.id.write_choose_group);
        ImageView actionMore = view.findViewById(R.id.write_more);
        ImageView delete = view.findViewById(R.id.keyboard_delete);
        keywordView = view.findViewById(R.id.write_keyword);
        psView = view.findViewById(R.id.write_ps);
        explainView = view.findViewById(R.id.write_explain);
        textLayout = view.findViewById(R.id.write_text_layout);
        keyboardView = view.findViewById(R.id.keyboard_view);
        psView.setTypeface(typeface);
        addWord.setOnClickListener(this);
        speaker.setOnClickListener(this);
        preWord.setOnClickListener(this);
        nextWord.setOnClickListener(this);
        clear.setOnClickListener(this);
        eye.setOnClickListener(this);
        actionMore.setOnClickListener(this);
        chooseGroup.setOnClickListener(this);
        delete.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only when there is no saved state; each step needs the one before it, e.g.
        // loadWords needs groupInfo and setupKeyboard's refreshTexts needs currentWord.
        if (savedInstanceState == null) {
            loadSettings();
            loadGroup();
            loadWords();
            applyFilter();
            loadCurrentWord();
            setupKeyboard();
            scheduleHide();
            // WordInfo must exist before the first checkAnswer, which reads it and runs 1 s later.
            wordInfo = new WordInfo(currentWord.getKeyword());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAnswer();
                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps position and toggles even if the fragment is not resumed
        // again.
        saveSettings();
    }

    private void saveSettings() {
        // Position keys carry the table name, so each word table remembers its own unit, list and
        // index while the display toggles are shared; commit() writes synchronously.
        preferences.edit()
                .putInt(tableName + "_prefer_write_unit", groupUnit)
                .putInt(tableName + "_prefer_write_list", groupList)
                .putInt(tableName + "_prefer_write_index", wordPosition)
                .putBoolean("SETTING_WRITE_CROSS_WORD", crossMode)
                .putBoolean("SETTING_WRITE_AUTO_SOUND", autoSound)
                .putBoolean("SETTING_WRITE_AUTO_NEXT", autoNext)
                .putBoolean("SETTING_WRITE_HIDE_CN", hideChinese)
                .putBoolean("SETTING_WRITE_HIDE_EN", hideEnglish)
                .putBoolean("SETTING_WRITE_HIDE_PS", hidePhonetic)
                .putInt("SETTING_WRITE_LOCK_SCREEN", lockScreen)
                .putInt("SETTING_WRITE_FILTER_FLAG", filterMode)
                .commit();
    }

    private void loadSettings() {
        preferences = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Every per-table key below depends on this name, which falls back to a fixed default
        // table.
        tableName = preferences.getString("TABLE_NAME", "我的生词本");
        groupUnit = preferences.getInt(tableName + "_prefer_write_unit", 0);
        groupList = preferences.getInt(tableName + "_prefer_write_list", 0);
        wordPosition = preferences.getInt(tableName + "_prefer_write_index", 0);
        listCapacity = preferences.getInt("LIST_CAPACITY", 20);
        sequenceMode = preferences.getInt("SEQUENCE_MODE", 0);
        autoSound = preferences.getBoolean("SETTING_WRITE_AUTO_SOUND", false);
        crossMode = preferences.getBoolean("SETTING_WRITE_CROSS_WORD", true);
        hideChinese = preferences.getBoolean("SETTING_WRITE_HIDE_CN", false);
        hideEnglish = preferences.getBoolean("SETTING_WRITE_HIDE_EN", false);
        hidePhonetic = preferences.getBoolean("SETTING_WRITE_HIDE_PS", false);
        autoNext = preferences.getBoolean("SETTING_WRITE_AUTO_NEXT", true);
        lockScreen = preferences.getInt("SETTING_WRITE_LOCK_SCREEN", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        filterMode = preferences.getInt("SETTING_WRITE_FILTER_FLAG", 0);
    }

    public void loadGroup() {
        int totalCount = WordUtil.queryAllCount(getActivity(), tableName);
        groupInfo = new GroupInfo(totalCount, listCapacity);
        // If GroupInfo rejects the saved unit, list or index for the current word count, all three
        // start over at 0.
        if (!groupInfo.isValid(groupUnit, groupList, wordPosition)) {
            groupUnit = 0;
            groupList = 0;
            wordPosition = 0;
        }
    }

    private void loadWords() {
        int startId = groupInfo.getStart(groupUnit, groupList);
        // Ends listCapacity - 1 after the start, e.g. start 40 with capacity 20 gives 59.
        int endId = startId + listCapacity - 1;
        allWords = WordUtil.specifyQueryWithSeq(getActivity(), tableName, startId, endId, sequenceMode);
    }

    private void loadCurrentWord() {
        // A saved index beyond a shorter filtered list falls back to the list's first word.
        if (wordPosition >= filteredWords.size()) {
            wordPosition = 0;
        }
        currentWord = filteredWords.get(wordPosition);
    }

    private void setupKeyboard() {
        // Keys come from buildLetters, and letterClickListener maps a key's tag back into the same
        // array.
        keyboardView.setHasFixedSize(true);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        keyboardView.setLayoutManager(layoutManager);
        letters = buildLetters();
        CharKeyboardAdapter adapter = new CharKeyboardAdapter(letters, letterClickListener);
        keyboardView.setAdapter(adapter);
        // Shows and, if enabled, voices the first word as part of setup.
        refreshTexts();
        playAutoSound();
    }

    private void clearInput() {
        // An advance still pending was for the input dropped here, so it would skip a word.
        handler.removeCallbacks(nextTask);
        wordInfo.reset();
        signatureView.reset();
    }

    private void refreshTexts() {
        keywordView.setText(currentWord.getKeyword());
        psView.setText(currentWord.getBracketedPs());
        explainView.setText(currentWord.getExplanation());
        keywordView.setVisibility(hideEnglish ? View.GONE : View.VISIBLE);
        psView.setVisibility(hidePhonetic ? View.GONE : View.VISIBLE);
        explainView.setVisibility(hideChinese ? View.GONE : View.VISIBLE);
    }

    private void playAutoSound() {
        if (autoSound) {
            // Removing first keeps rapid word changes from stacking several playbacks; only the
            // last one fires 500 ms later.
            handler.removeCallbacks(soundTask);
            handler.postDelayed(soundTask, 500);
        }
    }

    private void scheduleHide() {
        // Does not cancel an earlier hideTask itself; after setup every caller runs showTextLayer
        // first, which does.
        handler.postDelayed(hideTask, 10000);
    }

    private void showTextLayer() {
        handler.removeCallbacks(hideTask);
        textLayout.setVisibility(View.VISIBLE);
        // Reveals the side that refreshTexts hid: with only Chinese hidden, the keyword and
        // phonetic are hidden and the explanation shown; with no flag set all three are shown.
        keywordView.setVisibility(!hideEnglish && hideChinese ? View.GONE : View.VISIBLE);
        psView.setVisibility(!hidePhonetic && hideChinese ? View.GONE : View.VISIBLE);
        explainView.setVisibility(!hideChinese && hideEnglish ? View.GONE : View.VISIBLE);
    }

    private void hideTextLayer() {
        handler.removeCallbacks(hideTask);
        textLayout.setVisibility(View.GONE);
    }

    private NewWord nextWord() {
        wordPosition++;
        // Wraps around, e.g. with 3 words index 2 moves to 0; previousWord moves 0 to 2.
        if (wordPosition >= filteredWords.size()) {
            wordPosition = 0;
        }
        return filteredWords.get(wordPosition);
    }

    private NewWord previousWord() {
        wordPosition--;
        if (wordPosition < 0) {
            wordPosition = filteredWords.size() - 1;
        }
        return filteredWords.get(wordPosition);
    }

    @Override
    public void onGroupPicked(int newGroupUnit, int newGroupList) {
        groupUnit = newGroupUnit;
        groupList = newGroupList;
        // A new group starts at its first word.
        wordPosition = 0;
        loadWords();
        applyFilter();
        loadCurrentWord();
        refreshTexts();
        // The new WordInfo must exist before clearInput resets it and checkAnswer redraws from it.
        wordInfo = new WordInfo(currentWord.getKeyword());
        clearInput();
        checkAnswer();
        showTextLayer();
        scheduleHide();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.write_add_word:
                WordUtil.addWord(getActivity(), currentWord);
                EventLogger.logEvent(getActivity(), "add_word_from_write");
                break;
            case R.id.write_show:
                // Toggles the text layer; showing it also restarts the 10 s auto-hide.
                if (textLayout.getVisibility() == View.VISIBLE) {
                    hideTextLayer();
                } else {
                    showTextLayer();
                    scheduleHide();
                }
                break;
            case R.id.write_play_word:
                WordUtil.playSound(getActivity(), currentWord.getKeyword());
                break;
            case R.id.write_pre_word:
                // Same step order as autoAdvance: show text, pick the word, rebuild WordInfo,
                // refresh, voice, clear, check.
                showTextLayer();
                scheduleHide();
                currentWord = previousWord();
                wordInfo = new WordInfo(currentWord.getKeyword());
                refreshTexts();
                playAutoSound();
                clearInput();
                checkAnswer();
                break;
            case R.id.write_next_word:
                showTextLayer();
                scheduleHide();
                currentWord = nextWord();
                wordInfo = new WordInfo(currentWord.getKeyword());
                refreshTexts();
                playAutoSound();
                clearInput();
                checkAnswer();
                break;
            case R.id.write_choose_group:
                GroupPickDialog.showGroupPicker(getActivity(), groupInfo, groupUnit, groupList, this);
                break;
            case R.id.write_clear_write:
                clearInput();
                break;
            case R.id.write_more:
                showMoreMenu(view);
                break;
            case R.id.keyboard_delete:
                // checkAnswer also redraws the input, so it follows every change to wordInfo.
                wordInfo.delete();
                checkAnswer();
                break;
        }
    }

    /**
     * 自动换到下一个单词
     */
    private void autoAdvance() {
        // 显示当前词的标签和文字
        showTextLayer();
        scheduleHide();
        // 换下个显示的单词
        currentWord = nextWord();
        // Rebuilt for the new word before clearInput and checkAnswer, which both read it.
        wordInfo = new WordInfo(currentWord.getKeyword());
        refreshTexts();
        playAutoSound();
        clearInput();
        checkAnswer();
    }

    /**
     * 自动换下个词
     */
    private void scheduleAutoNext() {
        //先取消再发送
        handler.removeCallbacks(nextTask);
        // Without the removal, each further correct check within the 2 s would queue another
        // advance and skip a word.
        handler.postDelayed(nextTask, 2000);
    }

    /**
     * 生成键盘上的26个小写字母
     */
    private char[] buildLetters() {
        char[] letters = new char[26];
        for (int i = 0; i < 26; i++) {
            // Adds i to the code of 'a', so 0 gives 'a', 2 gives 'c' and 25 gives 'z'.
            letters[i] = (char) (i + 'a');
        }
        return letters;
    }

    private void showMoreMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.write_action, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.write_action_auto_sound).setChecked(autoSound);
        menu.findItem(R.id.write_action_auto_next).setChecked(autoNext);
        menu.findItem(R.id.write_action_cross_mode).setChecked(crossMode);
        menu.findItem(R.id.write_action_hide_cn).setChecked(hideChinese);
        menu.findItem(R.id.write_action_hide_en).setChecked(hideEnglish);
        menu.findItem(R.id.write_action_hide_ps).setChecked(hidePhonetic);
        menu.findItem(R.id.write_action_lock_screen).setChecked(
                lockScreen != ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        menu.findItem(R.id.card_action_filter).setTitle(
                filterNames[filterMode % filterNames.length]);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.write_action_auto_sound:
                        autoSound = !autoSound;
                        item.setChecked(autoSound);
                        break;
                    case R.id.write_action_auto_next:
                        // Takes effect on the next checkAnswer; an advance already pending is left
                        // as it is.
                        autoNext = !autoNext;
                        item.setChecked(autoNext);
                        break;
                    case R.id.write_action_cross_mode:
                        crossMode = !crossMode;
                        item.setChecked(crossMode);
                        // 切换写词方式，清空原有内容
                        clearInput();
                        // Redraws from the other mode's buffer: cross mode draws
                        // wordInfo.editable, the other mode wordInfo.editableInput.
                        checkAnswer();
                        break;
                    case R.id.write_action_hide_cn:
                        hideChinese = !hideChinese;
                        item.setChecked(hideChinese);
                        refreshTexts();
                        break;
                    case R.id.write_action_hide_en:
                        hideEnglish = !hideEnglish;
                        item.setChecked(hideEnglish);
                        refreshTexts();
                        break;
                    case R.id.write_action_hide_ps:
                        hidePhonetic = !hidePhonetic;
                        item.setChecked(hidePhonetic);
                        refreshTexts();
                        break;
                    case R.id.write_action_lock_screen:
                        // Skipped when the fragment has no activity, since setRequestedOrientation
                        // needs it.
                        if (getActivity() != null) {
                            item.setChecked(!item.isChecked());
                            int currentOrientation = getResources().getConfiguration().orientation;
                            // Locks to the orientation in use now: portrait stays portrait, any
                            // other reading becomes landscape; unchecking returns to sensor
                            // rotation.
                            int orientationConst = Configuration.ORIENTATION_PORTRAIT == currentOrientation ?
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            lockScreen = item.isChecked() ? orientationConst
                                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                            getActivity().setRequestedOrientation(lockScreen);
                        }
                        break;
                    case R.id.card_action_filter:
                        showFilterDialog();
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * 检查输入是否正确, 正确且开启自动下一个时换词
     */
    private void checkAnswer() {
        // Cross mode checks with isCrossCorrect and draws without animation; the other mode checks
        // with isFillAllCorrect and animates the drawing.
        if (crossMode) {
            final boolean succeed = wordInfo.isCrossCorrect();
            // Only a correct answer with autoNext on schedules the move; otherwise the input is
            // just redrawn.
            if (succeed && autoNext) {
                scheduleAutoNext();
            }
            signatureView.setSignatureText(wordInfo.editable, succeed);
        } else {
            boolean succeed = wordInfo.isFillAllCorrect();
            if (succeed && autoNext) {
                scheduleAutoNext();
            }
            signatureView.setSignatureTextAnimated(wordInfo.editableInput, succeed);
        }
    }

    private void showFilterDialog() {
        CharSequence[] items = {"全部单词", "熟识单词", "陌生单词"};
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("选择过滤方式");
        // The checked item is filterMode, and which uses the same 0-2 order as applyFilter's
        // cases.
        dialog.setSingleChoiceItems(items, filterMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // filterMode is set before applyFilter reads it, and the index goes back to 0
                // because the new list may be shorter.
                filterMode = which;
                applyFilter();
                wordPosition = 0;
                loadCurrentWord();
                refreshTexts();
                wordInfo = new WordInfo(currentWord.getKeyword());
                clearInput();
                showTextLayer();
                scheduleHide();
                checkAnswer();
            }
        });
        dialog.create().show();
    }

    private void applyFilter() {
        filteredWords.clear();
        switch (filterMode) {
            case 0:
                // 全部单词
                filteredWords.addAll(allWords);
                break;
            case 1:
                // 仅熟识
                for (NewWord word : allWords) {
                    if (word.getFamiliar() == 1) {
                        filteredWords.add(word);
                    }
                }
                break;
            case 2:
                // 仅陌生
                for (NewWord word : allWords) {
                    if (word.getFamiliar() == 0) {
                        filteredWords.add(word);
                    }
                }
                break;
            default:
                filteredWords.addAll(allWords);
                break;
        }
        // Keeping the list non-empty lets loadCurrentWord, nextWord and previousWord index it
        // without a size check.
        if (filteredWords.isEmpty()) {
            // 空列表时放入一个占位单词
            NewWord emptyWord = new NewWord();
            emptyWord.setKeyword("Empty List");
            emptyWord.setExplanation("木有单词了^_^");
            filteredWords.add(emptyWord);
        }
    }

    //字母按键点击回调
    private View.OnClickListener letterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be an Integer from 0 to 25 indexing letters; any other tag fails here.
            int position = (int) view.getTag();
            wordInfo.typeIn(letters[position]);
            checkAnswer();
        }
    };


    //auto play
    private Runnable soundTask = new Runnable() {
        @Override
        public void run() {
            // Reads currentWord when it runs, so it voices the word shown 500 ms after the last
            // change.
            WordUtil.playSound(getActivity(), currentWord.getKeyword());
        }
    };

    //auto hide
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // Hides only the layer; each text's own visibility is left for the next showTextLayer
            // or refreshTexts.
            textLayout.setVisibility(View.GONE);
        }
    };

    //auto next
    private Runnable nextTask = () -> autoAdvance();
}
