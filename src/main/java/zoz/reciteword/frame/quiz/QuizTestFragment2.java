/*
 * Runs a single-choice word quiz in which each question shows a word (or its explanation) and four
 * options: one correct, three drawn at random. onCreate loads the words for the book range and
 * filter given in the QuizInfo argument and restores the saved position and counts. onCreateView
 * builds the option list and copies the prepared texts into it, and onActivityCreated opens the
 * preferences, schedules auto sound and saves progress. A correct tap fades the other options,
 * then after a delay either shows the result or advances and saves progress as JSON. A wrong tap
 * records the word through WordUtil.addCuoCi, and every timed step runs on one Handler that
 * onDestroy clears.
 */
package zoz.reciteword.frame.quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.OptionAdapter;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.frame.quiz.model.QuizInfo;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

/**
 * 单选
 */
public class QuizTestFragment2 extends Fragment implements View.OnClickListener {
    protected static final CharSequence alreadyAddedMessage = "该单词已经在我的生词本中了";
    protected static final CharSequence addedMessage = "添加完成";

    private String bookName;
    private List<NewWord> words;
    /**
     * Position of the current word in words; it is restored from QuizInfo.getStart and saved back
     * after each advance.
     */
    private int index;
    /**
     * onceCount counts words answered right on the first try and twiceCount those answered on the
     * second; a word that needs three or more tries adds to neither.
     */
    private int onceCount;
    private int twiceCount;
    // 答题次数
    private int attemptCount;
    // 当前题目是否已经答对
    private boolean answered;
    /**
     * 0 asks the word and expects its explanation, with the phonetic line shown; any other value
     * asks the explanation and expects the word.
     */
    private int mode;
    // 一轮测试的单词数量
    private int wordCount;

    /**
     * Assigned only in onActivityCreated; saveQuizInfo, the last-question step and the sound
     * toggle all depend on it being set.
     */
    private SharedPreferences pref;

    private boolean autoSound;

    private TextView progressText;
    private TextView wordText;
    private TextView phoneticText;

    /**
     * Display texts for the current word. updateQuestion computes them before any view exists, and
     * they are copied into the TextViews in onCreateView and after each advance.
     */
    private Spanned progressHtml;
    private String questionText;
    private String bracketedPs;
    private Typeface kkTypeface;

    /**
     * Passed to OptionAdapter; prepareOptions rewrites it in place, and shuffle returns this same
     * array, so notifyDataSetChanged is enough to show new options.
     */
    private String[] options = new String[4];// 四个选项
    private ListView optionList;
    private OptionAdapter optionAdapter;
    private QuizInfo quizInfo;
    private Handler handler = new Handler();
    /**
     * Reads words and index when it fires, not when posted, so it plays the word that is current
     * at that moment. It returns quietly once the fragment has no activity.
     */
    private Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            NewWord nw = words.get(index);
            if (nw == null || TextUtils.isEmpty(nw.getKeyword())) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            WordUtil.playSound(getActivity(), nw.getKeyword());
        }
    };

    public static QuizTestFragment2 newInstance(QuizInfo quizInfo) {
        Bundle args = new Bundle();
        args.putParcelable("extra_quiz_info", quizInfo);
        QuizTestFragment2 fragment = new QuizTestFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show actionbar menu
        setHasOptionsMenu(true);
        // loadWords runs here so that mode, kkTypeface and the question texts are ready before
        // onCreateView uses them.
        loadWords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // tint icon
        LayoutInflater sdInflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), ThemeManager.getInstance(getActivity()).getThemeResId()));
        View view = sdInflater.inflate(R.layout.frag_quiz_test, container, false);
        // Retrieve widget
        wordText = (TextView) view.findViewById(R.id.word_test_text);
        progressText = (TextView) view.findViewById(R.id.layout5_test_progress);
        phoneticText = (TextView) view.findViewById(R.id.layout5_test_ps);
        ImageView img_new_word = (ImageView) view.findViewById(R.id.layout5_test_add);
        ImageView img_sound = (ImageView) view.findViewById(R.id.layout5_test_sound);
        optionList = (ListView) view.findViewById(R.id.list_anser);
        // Prepare option data
        phoneticText.setTypeface(kkTypeface);
        if (mode == 0) {
            phoneticText.setVisibility(View.VISIBLE);
        } else {
            phoneticText.setVisibility(View.GONE);
        }
        optionAdapter = new OptionAdapter(getActivity(), options);
        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                // A tap is correct when the row text equals the current word's explanation in mode
                // 0, or its keyword in any other mode.
                String curtext = parent.getItemAtPosition(position).toString();
                // 点击了正确的选项
                if (mode == 0 && curtext.equals(words.get(index).getExplanation())
                        || mode != 0 && curtext.equals(words.get(index).getKeyword())) {
                    // 回答过了
                    if (answered) {
                        return;
                    }
                    // Set before the fade, so further taps during the fade and the delay count
                    // nothing and cannot advance twice.
                    answered = true;
                    // attemptCount stays 1 until the first wrong tap. For example, one wrong tap
                    // followed by the right one makes it 2 and adds to twiceCount.
                    if (attemptCount == 1) {
                        onceCount++;
                    } else if (attemptCount == 2) {
                        twiceCount++;
                    }
                    // change the right button color
                    TextView tv = (TextView) optionList.getChildAt(position).findViewById(R.id.anser_list_row_textview);
                    int rightColor = getResources().getColor(R.color.green);
                    tv.setTextColor(rightColor);
                    // 消失动画
                    final Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    // The fade lasts 500 ms; its end listener hides the faded rows and then waits
                    // another 1000 ms before moving on.
                    fadeout.setDuration(500);
                    for (int i = 0; i < 4; i++) {
                        if (i != position) {
                            View view = optionList.getChildAt(i);
                            // getChildAt returns null for rows that are not laid out, so those
                            // rows are skipped.
                            if (view != null) {
                                optionList.getChildAt(i).startAnimation(fadeout);
                            }
                        }
                    }
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            for (int i = 0; i < 4; i++) {
                                if (i != position) {
                                    View view = optionList.getChildAt(i);
                                    if (view != null) {
                                        optionList.getChildAt(i).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            // From the correct tap to the next question takes about 1.5 s: the 500
                            // ms fade plus this 1000 ms delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After the last word the saved progress is removed, so a
                                    // finished run is not offered again.
                                    if (index == wordCount - 1) { // 最后一题
                                        // 结束了回答，显示结果
                                        ((QuizActivity) getActivity()).showResultDialog(
                                                onceCount, twiceCount, wordCount);
                                        pref.edit().remove("setting_quiz_info").commit();
                                    } else { // 继续测试下一个题
                                        // Rows hidden after the fade are shown again before the
                                        // options are refilled.
                                        for (int i = 0; i < 4; i++) {
                                            View view = optionList.getChildAt(i);
                                            if (view != null)
                                                optionList.getChildAt(i).setVisibility(View.VISIBLE);
                                        }
                                        // Order matters here. index advances first, then
                                        // updateQuestion and prepareOptions rebuild the texts and
                                        // options for the new word. saveQuizInfo then stores the
                                        // new index, so a resumed quiz starts on the unanswered
                                        // word.
                                        index++;
                                        // 更新UI
                                        updateQuestion();
                                        prepareOptions();
                                        wordText.setText(questionText);
                                        phoneticText.setText(bracketedPs);
                                        progressText.setText(progressHtml);
                                        optionAdapter.notifyDataSetChanged();
                                        scheduleAutoSound();
                                        saveQuizInfo();
                                    }
                                    // 准备下一个测试
                                    answered = false;
                                    // This reset runs on both branches, including after the last
                                    // word.
                                    attemptCount = 1;
                                }
                            }, 1000);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
                } else {// 点击了错误的选项,
                    // Each wrong tap raises attemptCount and adds the current word through
                    // WordUtil.addCuoCi, so repeated wrong taps call it each time.
                    attemptCount++;
                    // 当前的生词
                    NewWord nw = words.get(index);
                    WordUtil.addCuoCi(getActivity(), nw);
                    // Only the tapped row shakes; the question stays until the right option is
                    // chosen.
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    View view = optionList.getChildAt(position);
                    if (view != null) {
                        optionList.getChildAt(position).startAnimation(shake);
                    }
                }
            }
        });
        img_new_word.setOnClickListener(this);
        img_sound.setOnClickListener(this);
        // Texts computed in loadWords are applied once the views exist.
        wordText.setText(questionText);
        phoneticText.setText(bracketedPs);
        progressText.setText(progressHtml);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quiz_test_action, menu);
    }

    // 生词测试界面Menu
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Shows the auto-sound item checked or unchecked to match autoSound, which was loaded from
        // preferences.
        MenuItem soundMenu = menu.findItem(R.id.quiz_action_sound_on);
        soundMenu.setChecked(autoSound);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.quiz_action_sound_on) {
            // Flips the check, keeps the result in autoSound and commits it synchronously, so
            // onActivityCreated reads the new value next time.
            item.setChecked(!item.isChecked());
            autoSound = item.isChecked();
            pref.edit().putBoolean("SETTING_QUIZ_AUTO_SOUND", autoSound).commit();
        } else if (item.getItemId() == android.R.id.home) {
            ((QuizActivity) getActivity()).confirmQuit();
        }
        // Returns true for every item, consuming all of them here.
        return true;
    }


    /**
     * 加载相关单词，来自wordDatabase
     */
    public void loadWords() {
        // Each loaded quiz starts its current word on the first attempt.
        attemptCount = 1;
        QuizInfo quizInfo = getArguments().getParcelable("extra_quiz_info");
        try {
            // The clone kept in this.quizInfo is the object that saveQuizInfo updates and saves;
            // the settings below are read from the argument itself.
            this.quizInfo = quizInfo.clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        bookName = quizInfo.getBookName();
        int unit = quizInfo.getUnit();
        int list = quizInfo.getList();
        int filter = quizInfo.getFilter();
        mode = quizInfo.getMode();
        int capacity = quizInfo.getCapacity();
        // Units are 10 lists apart, as in the set-up spinners, and lists are capacity ids apart.
        // For example, unit 2, capacity 50, list 3 gives ids 1150 to 1199.
        int start_id = unit * 10 * capacity + capacity * list;
        // end_id is inclusive, so each list spans exactly capacity ids.
        int end_id = start_id + capacity - 1;
        // 读取单词数据库，筛选生词
        words = queryWords(start_id, end_id, filter, bookName);

        wordCount = words.size();
        // An empty range, including any filter other than 0, 1 or 2, pops this screen off the back
        // stack with a toast. It returns before the position, counts and question are prepared.
        if (wordCount == 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(getActivity(), "所选范围没有单词,请选择其他测试范围", Toast.LENGTH_SHORT).show();
            return;
        }

        // 读取上次回答到多少个问题
        index = quizInfo.getStart();
        // 设置上次的ONCE和TWICE回答次数
        onceCount = quizInfo.getOnceCount();
        twiceCount = quizInfo.getTwiceCount();

        // A saved start past the end restarts at the first word, for example start 30 when the
        // filter now leaves 25 words; the saved counts are kept.
        if (index >= words.size()) {
            index = 0;
        }

        // Used for the phonetic text in onCreateView.
        kkTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font/segoeui.ttf");
        // 更新UI
        updateQuestion();
        // 准备选项
        prepareOptions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is assigned before scheduleAutoSound and saveQuizInfo, which need the stored
        // setting and the preferences.
        pref = getActivity().getSharedPreferences("USER_DATA",
                Context.MODE_PRIVATE);
        // Options
        autoSound = pref.getBoolean("SETTING_QUIZ_AUTO_SOUND", false);
        scheduleAutoSound();
        // title
        getActivity().setTitle("单词测试");
        // navi back, display actionbar icon
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 保存答题进度
        saveQuizInfo();
    }

    /**
     * Restarts at the first word with zeroed counts and redraws the option rows and texts. Unlike
     * an advance, it neither saves progress nor schedules sound.
     */
    public void resetQuiz() {
        onceCount = 0;
        twiceCount = 0;
        index = 0;
        // 更新UI
        updateQuestion();
        // 准备选项
        prepareOptions();
        for (int i = 0; i < 4; i++) {
            View view = optionList.getChildAt(i);
            if (view != null) {
                optionList.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        optionAdapter.notifyDataSetChanged();
        wordText.setText(questionText);
        phoneticText.setText(bracketedPs);
        progressText.setText(progressHtml);

    }


    /**
     * Fetches the book's words with ids from begin to end, then filters them by familiarity.
     * Filter 0 keeps all, 1 keeps familiar value 0, 2 keeps value 1, and any other filter gives an
     * empty list.
     */
    private List<NewWord> queryWords(int begin, int end, int filter, String bookName) {
        List<NewWord> newWords = WordUtil.specifyQuery(getActivity(), bookName, begin, end);
        List<NewWord> filteredWords = newWords;
        switch (filter) {
            case 0:
                break;
            case 1:
                filteredWords = new ArrayList<NewWord>();
                // 过滤得到不熟的单词
                for (NewWord word : newWords) {
                    if (word.getFamiliar() == 0) {
                        // 非明星单词
                        filteredWords.add(word);
                    }
                }
                break;
            case 2:
                filteredWords = new ArrayList<NewWord>();
                // 过滤得到熟悉的单词
                for (NewWord word : newWords) {
                    if (word.getFamiliar() == 1) {// 是明星单词
                        filteredWords.add(word);
                    }
                }
                break;
            default:
                filteredWords = new ArrayList<NewWord>();
                break;
        }
        return filteredWords;
    }

    // 更新问题
    private void updateQuestion() {
        // 根据模式确定问题，答案
        if (mode == 0) {// 英-中
            questionText = words.get(index).getKeyword();
        } else {// 中-英
            questionText = words.get(index).getExplanation();
        }
        bracketedPs = words.get(index).getBracketedPs();
        StringBuilder progressStr = new StringBuilder();
        // With index 4 and wordCount 20 this reads 5/20, with the 5 in its own colour.
        progressStr.append("<font color='#3b9d3d'>" + (index + 1) + "</font>/" + wordCount);
        progressHtml = Html.fromHtml(progressStr.toString());
    }

    // 准备选项
    private void prepareOptions() {
        // 用随机单词填充前三个选项
        for (int i = 0; i < 3; i++) {
            // Each of the first three options comes from a random row in [0, 45000) of the word
            // database, taking the field chosen by mode.
            int row = (int) (Math.random() * 45000);
            String item = WordDatabase.getInstance(getActivity()).getStarWordField(row, mode);

            options[i] = item;
        }
        // 第四个选项为正确答案
        if (mode == 0) {
            options[3] = words.get(index).getExplanation();
        } else {
            options[3] = words.get(index).getKeyword();
        }
        // 然后打乱选项顺序
        options = shuffle(options);
    }

    // 将str数组随机打乱
    private String[] shuffle(String[] str) {
        // Swaps each slot with a random slot in place and returns the same array rather than a new
        // one.
        int len = str.length;
        for (int i = 0; i < len; i++) {
            int row = (int) (Math.random() * len);
            String tmp = str[i];
            str[i] = str[row];
            str[row] = tmp;
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        // Both icons act on the current word: the add icon logs an event and adds it through
        // WordUtil.addWord, and the sound icon plays its keyword.
        int id = v.getId();
        switch (id) {
            case R.id.layout5_test_add:
                EventLogger.logEvent(getActivity(), "add_word_from_test");
                WordUtil.addWord(getActivity(), words.get(index));
                break;
            case R.id.layout5_test_sound:
                WordUtil.playSound(getActivity(), words.get(index).getKeyword());
                break;
        }
    }

    // 自动朗读发音
    private void scheduleAutoSound() {
        // Removing the pending callback first keeps at most one sound queued. It plays 500 ms
        // later, and only when auto sound is on and the quiz has words.
        if (autoSound && wordCount > 0) {
            handler.removeCallbacks(soundRunnable);
            handler.postDelayed(soundRunnable, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next-question step and the sound still pending would run without an activity.
        handler.removeCallbacksAndMessages(null);
    }

    // 保存当前答题的信息
    private void saveQuizInfo() {
        // Writes the position and both counts into the clone and commits it as JSON under
        // "setting_quiz_info". These are the same fields loadWords restores through getStart,
        // getOnceCount and getTwiceCount.
        quizInfo.setStart(index);
        quizInfo.setOnceCount(onceCount);
        quizInfo.setTwiceCount(twiceCount);
        Gson gson = new Gson();
        String result = gson.toJson(quizInfo);
        pref.edit().putString("setting_quiz_info", result).commit();
    }
}
