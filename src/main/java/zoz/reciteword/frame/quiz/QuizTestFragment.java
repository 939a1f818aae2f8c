/*
 * Runs a multiple-choice quiz over one list-sized slice of a word book, described by the QuizInfo
 * passed in its arguments. onCreate loads the slice and builds the first question and its six
 * options before any view exists; onCreateView binds them to the views and wires up the option
 * taps. A question ends once every correct option has been tapped. The wrong options then fade
 * out, and a second later either the next question is built and progress is saved as JSON in
 * preferences, or, on the last word, the activity shows the result and the saved progress is
 * removed. Delayed work still pending on the shared handler is dropped in onDestroy.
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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.AnswerAdapter;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.frame.base.BaseFragment;
import zoz.reciteword.frame.quiz.model.QuizInfo;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

public class QuizTestFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * words is the filtered slice under test; index points at the current word within it, and
	 * totalCount is its size.
	 */
	private List<NewWord> words;
	private int index;
	private int totalCount;

	private String question;
	private String phoneticText; // 音标
	/**
	 * Always six slots. shuffle returns the same array it was given, so options keeps its identity
	 * each time buildOptions refills it.
	 */
	private String[] options = new String[6];
	/**
	 * Holds every correct answer for the current question; in mode 0 this can be several pieces of
	 * one explanation.
	 */
	private Set<String> correctSet = new HashSet<>();
		//保存正确的选项
	private Set<String> chosenSet = new HashSet<>();
		//保存选中的正确的选项

	private boolean answered;// 标志当前题是否已经作答
	/** 闯关保存状态 */
	private QuizInfo quizInfo;

	private int mode;
	private int unit;
	private int capacity;
	private int list;
	private int filter;
	private String bookName;
	private int correctCount;
	/**
	 * Starts at 1 and grows by one on each wrong tap. When a question is completed, 1 counts
	 * toward onceCount, 2 toward twiceCount, and anything higher toward neither.
	 */
	private int attemptCount;
	private Spanned progressText;
	private AnswerAdapter optionAdapter;
	private TextView questionView;
	private TextView progressView;
	private TextView phoneticView;
	private ListView optionList;
	private Typeface typeface;
	private int onceCount;
	private int twiceCount;
	private boolean soundOn;
	private SharedPreferences prefs;

	/**
	 * The QuizInfo travels as a Parcelable argument, so it is available again when the fragment is
	 * recreated.
	 */
	public static QuizTestFragment newInstance(QuizInfo quizInfo) {
		QuizTestFragment myFragment = new QuizTestFragment();

		Bundle args = new Bundle();
		args.putParcelable("extra_quiz_info", quizInfo);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Loading here, before onCreateView, means question, options and progress are ready when
		// the views are first filled.
		loadQuizInfo();
	}

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup parent, Bundle bundle) {
		// 先用外部样式创建一个新LayoutInflater，再用它和layout模板创建view
		int theme = ThemeManager.getInstance(getActivity()).getThemeResId();
		// The theme resource comes from ThemeManager and applies only to this fragment's layout.
		LayoutInflater lfLocal = lf.cloneInContext(new ContextThemeWrapper(getActivity(), theme));
		View v = lfLocal.inflate(R.layout.frag_quiz_test, parent, false);
		questionView = (TextView) v.findViewById(R.id.word_test_text);
		progressView = (TextView)v.findViewById(R.id.layout5_test_progress);
		phoneticView = (TextView)v.findViewById(R.id.layout5_test_ps);
		ImageView addView = (ImageView) v.findViewById(R.id.layout5_test_add);
		ImageView soundView = (ImageView) v.findViewById(R.id.layout5_test_sound);
		optionList = (ListView) v.findViewById(R.id.list_anser);
		phoneticView.setTypeface(typeface);

		// Only mode 0 asks for the English word, so only that mode shows the phonetic line.
		if (mode == 0) {
			phoneticView.setVisibility(View.VISIBLE);
		} else {
			phoneticView.setVisibility(View.GONE);
		}

		optionAdapter = new AnswerAdapter(getActivity(), options);
		optionList.setAdapter(optionAdapter);
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 1. 获取该项的选项内容
				String optionItem = parent.getItemAtPosition(position).toString();
				// 2. 检查是否为正确选项
				boolean isOptionCorrect = isCorrectOption(optionItem);
				// 设置颜色
				if (isOptionCorrect) {

					// answered stays true through the fade and the one-second delay, so further
					// correct taps cannot count twice.
					if (!answered) {
						View selectedOptionView = optionList.getChildAt(position);
						// 设置选项颜色
						TextView optionTitleView = (TextView) selectedOptionView.findViewById(R.id.anser_list_row_textview);
						optionTitleView.setTextColor(getResources().getColor(R.color.green));
						// 绿勾
						ImageView optionIndicator = (ImageView) selectedOptionView.findViewById(R.id.indicator);
						optionIndicator.setImageResource(R.drawable.ic_gougou);
						// 更新UI
						correctCount++;
						chosenSet.add(optionItem);
						// The question is finished only when the number of distinct correct
						// options tapped equals the number of correct answers.
						if (chosenSet.size() == correctSet.size()) {
							// 当检查的选项个数为正确选项的个数，标志着作答完成
							if (attemptCount == 1) {
								// 一次答对
								onceCount++;
							} else if (attemptCount == 2) {
								// 答错一次后答对
								twiceCount++;
							}

							answered = true;
							Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
							animation.setDuration(500);

							// 1.隐藏其他错误选项
							for (int i = 0; i < options.length; i++) {
								// Matching is done on the option text, so any distractor equal to
								// a correct text stays visible.
								if (!isCorrectOption(options[i])) {
									View errorOptionView = optionList.getChildAt(i);
									if (errorOptionView != null) {
										errorOptionView.startAnimation(animation);
									}
								}
							}

							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Hiding the wrong options after the fade keeps them from
									// reappearing when the animation ends.
									for (int i = 0; i < options.length; i++) {
										if (!isCorrectOption(options[i])) {
											View errorOptionView = optionList.getChildAt(i);
											if (errorOptionView != null) {
												errorOptionView.setVisibility(View.INVISIBLE);
											}
										}
									}

									// 延迟操作
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											// index counts from 0, so index == totalCount - 1
											// means the word just answered was the last one; for
											// example, 20 words end at index 19.
											if (index == totalCount - 1) {
												((QuizActivity) getActivity()).showResultDialog(onceCount, twiceCount, totalCount);
												// Removing the saved progress after the last word
												// means a finished quiz is not resumed.
												clearSavedProgress();
											} else {
												for (int i = 0; i < options.length; i++) {
													View errorOptionView = optionList.getChildAt(i);
													if (errorOptionView != null) {
														errorOptionView.setVisibility(View.VISIBLE);
														ImageView optionIndicator = (ImageView) errorOptionView.findViewById(R.id.indicator);
														optionIndicator.setImageResource(R.drawable.ic_dot);
													}
												}

												// Every option view is restored and its indicator
												// reset before the next question is built, because
												// the same row views are reused.
												index++;

												correctSet.clear();
												chosenSet.clear();

												// 进行下一题
												updateQuestion();
												buildOptions();

												questionView.setText(question);
												phoneticView.setText(phoneticText);
												progressView.setText(progressText);

												// 更新list
												optionAdapter.notifyDataSetChanged();
												//play sound
												playSoundIfAuto();
												//Save progress
												saveProgress();
											}

											// 重置标志
											answered = false;
											// This runs on both branches, so after the result
											// dialog the flags are ready for resetQuiz, which does
											// not reset them itself.
											attemptCount = 1;
										}

									}, 1000);
								}

							});
						}
					}

				} else {
					// 处理错误选项
					attemptCount++;
					
					// Each wrong tap passes the current word to WordUtil.addCuoCi, so several
					// wrong taps on one question call it several times.
					NewWord wrongWord = words.get(index);
					WordUtil.addCuoCi(getActivity(), wrongWord); //加入错词
					
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					View shakeView = optionList.getChildAt(position);
					if (shakeView != null) {
						shakeView.startAnimation(animation);
					}
				}

			}
		});

		// Both icons act on words.get(index), which is the question currently on screen.
		addView.setOnClickListener(this);
		soundView.setOnClickListener(this);

		// These fields were filled in loadQuizInfo during onCreate.
		questionView.setText(question);
		phoneticView.setText(phoneticText);
		progressView.setText(progressText);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// prefs is first set here, after onCreateView, so saveProgress and the sound toggle can
		// rely on it only from this point.
		prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

		soundOn = prefs.getBoolean("SETTING_QUIZ_AUTO_SOUND", false);
		playSoundIfAuto();

		getActivity().setTitle("单词测试");
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Saving at once stores the starting position and counts even if the user leaves before
		// answering anything.
		saveProgress();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.quiz_test_action, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Keeps the menu checkbox in line with the soundOn value loaded from preferences.
		menu.findItem(R.id.quiz_action_sound_on).setChecked(soundOn);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.quiz_action_sound_on) {
			// The checked state is flipped by hand and then persisted, so the auto-sound choice
			// carries over to later quizzes.
			item.setChecked(!item.isChecked());

			soundOn = item.isChecked();
			prefs.edit().putBoolean("SETTING_QUIZ_AUTO_SOUND", soundOn).commit();
		} else if (item.getItemId() == android.R.id.home) {
			((QuizActivity) getActivity()).confirmQuit();
		}

		return true;
	}

	/**
	 * Restarts from the first word of the same slice and clears the tallies; the word list itself
	 * is not queried again.
	 */
	public void resetQuiz() {
		onceCount = 0;
		twiceCount = 0;

		correctSet.clear();
		chosenSet.clear();

		index = 0;
		updateQuestion();
		buildOptions();

		for (int i = 0; i < options.length; i++) {
			View view = optionList.getChildAt(i);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
				indicator.setImageResource(R.drawable.ic_dot);
			}
		}

		// 更新list
		optionAdapter.notifyDataSetChanged();

		questionView.setText(question);
		phoneticView.setText(phoneticText);
		progressView.setText(progressText);
	}

	public void loadQuizInfo() {
		Bundle bdl = getArguments();
		QuizInfo quizInfo = bdl.getParcelable("extra_quiz_info");
		try {
			// The clone is what saveProgress later changes, so the Parcelable stored in the
			// arguments keeps its original values.
			this.quizInfo = quizInfo.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		bookName = quizInfo.getBookName();
		unit = quizInfo.getUnit();
		list = quizInfo.getList();
		mode = quizInfo.getMode();
		filter = quizInfo.getFilter();
		capacity = quizInfo.getCapacity();

		// A saved start position lets a resumed quiz continue from the word it reached.
		index = quizInfo.getStart();
		onceCount = quizInfo.getOnceCount();
		twiceCount = quizInfo.getTwiceCount();
		attemptCount = 1;

		// Units span 10 lists as in the set-up spinners, lists span capacity words, and end is
		// inclusive. Example: unit 1, list 2, capacity 15 gives words 180 to 194.
		int start = unit * 10 * capacity + list * capacity;
		int end = start + capacity - 1;
		words = queryWords(start, end, filter, bookName);
		totalCount = words.size();
		// An empty slice pops this fragment and shows a toast, and returns before the typeface and
		// the first question are built.
		if (totalCount == 0) {
			getActivity().getSupportFragmentManager().popBackStack();
			Toast.makeText(getActivity(), "所选范围没有单词,请选择其他测试范围", Toast.LENGTH_SHORT).show();
			return;
		}

		// A saved start that is past the current slice, for example after the filter changed what
		// it holds, falls back to the first word.
		if (index >= words.size()) {
			index = 0;
		}

		// The font loaded here is applied to the phonetic view in onCreateView.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/segoeui.ttf");

		updateQuestion();
		buildOptions();
	}

	/**
	 * Filter 0 returns the query result unchanged; filter 1 keeps only words whose familiar flag
	 * is 0, and filter 2 keeps only those whose flag is 1.
	 */
	private List<NewWord> queryWords(int begin, int end, int filter, String bookName) {
		List<NewWord> wds = WordUtil.specifyQuery(getActivity(), bookName, begin, end);
		List<NewWord> filteredWords = new ArrayList<>();

		switch (filter) {
		case 0: // 全部
			return wds;

		case 1:
			for (NewWord word : wds) {
				if (word.getFamiliar() == 0) {
					filteredWords.add(word);
				}
			}
			break;

		case 2:
			for (NewWord word : wds) {
				if (word.getFamiliar() == 1) {
					filteredWords.add(word);
				}
			}
			break;
		}
		return filteredWords;
	}

	/**
	 * 更新问题
	 */
	private void updateQuestion() {
		if (mode == 0) {
			question = words.get(index).getKeyword();
		} else {
			question = words.get(index).getExplanation();
		}

		phoneticText = words.get(index).getBracketedPs();

		// Builds the counter with the current position in green; for example, index 4 of 20 shows
		// "5/20".
		progressText = Html.fromHtml("<font color='#3b9d3d'>" + (index + 1) + "</font>" + "/" + totalCount);
	}

	/** 构建选项 */
	private void buildOptions() {
		correctSet.clear();
		chosenSet.clear();

		// In mode 0 the explanation is split on ';', '。' or a newline, and every non-empty piece
		// is a correct answer.
		if (mode == 0) {
			// 总共需要6个选项
			String[] arrOption = words.get(index).getExplanation().split(";|。|\n");
			int optionCount = 6;

			List<String> split = new ArrayList<>();
			// 去除空的选项
			for (String s : arrOption) {
				if (!TextUtils.isEmpty(s)) {
					split.add(s);
				}
			}

			// 设置正确选项
			if (split.size() >= optionCount) {
				// 当选项大于符合个数时，合并选项
				List<String> mergedOption = new ArrayList<>();

				// With six or more pieces, neighbouring pieces are joined in pairs and at most
				// five are kept. For example, 7 pieces give 4 options (p1p2, p3p4, p5p6, p7), and
				// 12 pieces give 6 that are trimmed to 5, which leaves at least one slot for a
				// wrong option.
				for (int i = 0; i < split.size(); i += 2) {
					// 将相邻的两个选项合并成一个新选项
					if (i + 1 < split.size()) {
						String newOption = split.get(i) + split.get(i + 1);
						mergedOption.add(newOption);
					} else {
						mergedOption.add(split.get(i));
					}
				}

				// 更新split内容，确保选项数量限制为5个
				split.clear();
				split.addAll(mergedOption.size() >= optionCount - 1 ? mergedOption.subList(0, optionCount - 1) : mergedOption);
			}


			// Correct answers fill the first slots, and the loop below fills the rest up to six.
			for (int i = 0; i < split.size(); i++) {
				options[i] = split.get(i);
				correctSet.addAll(split);
			}

			// 设置错误选项
			Random rd = new Random();
			// Every remaining slot gets a field from a random WordDatabase entry, taking the index
			// below 45000 and the field chosen by mode.
			for (int i = split.size(); i < optionCount; i++) {
				int j = rd.nextInt(45000);
				options[i] = WordDatabase.getInstance(getActivity()).getStarWordField(j, mode);
			}
		} else { //中英..
			// In mode 1 the correct word goes in the last slot, the five random words fill slots 0
			// to 4, and the shuffle then moves them all.
			options[5] = words.get(index).getKeyword();
			correctSet.add(words.get(index).getKeyword());
			// 其余5个为随机单词
			Random rd = new Random();
			for (int i = 0; i < 5; i++) {
				options[i] = WordDatabase.getInstance(getActivity()).getStarWordField(rd.nextInt(45000), mode);
			}
		}

		// 打乱顺序
		options = shuffle(options);
	}

	/** 随机排序 */
	private String[] shuffle(String[] arr) {
		// Each slot is swapped with a random slot anywhere in the array, and the same array is
		// returned.
		int len = arr.length;

		for (int i = 0; i < len; i++) {
			// 交换之
			int j = (int) (Math.random() * len);
			String str = arr[i];
			arr[i] = arr[j];
			arr[j] = str;
		}

		return arr;
	}

	/** 是否正确选项 */
	private boolean isCorrectOption(String optionItem) {
		// A plain text comparison against every entry of correctSet.
		for (String s : correctSet) {
			if (s.equals(optionItem)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.layout5_test_add) {
			EventLogger.logEvent(getActivity(), "add_word_from_test");
			WordUtil.addWord(getActivity(), words.get(index));
		} else if (id == R.id.layout5_test_sound) {
			WordUtil.playSound(getActivity(), words.get(index).getKeyword());
		}
	}

	private Handler handler = new Handler();
	/**
	 * The word is read when the runnable runs, not when it is posted, so it plays whichever
	 * question is current after the delay.
	 */
	private Runnable soundRunnable = new Runnable() {
		@Override
		public void run() {
			NewWord word = words.get(index);
			if (word != null && !TextUtils.isEmpty(word.getKeyword())){
				if(getActivity() != null)
					WordUtil.playSound(getActivity(), word.getKeyword());
			}
		}
	};

	private void playSoundIfAuto() {
		/** 自动发音，延迟反应 */
		if (soundOn && totalCount > 0) {
			// Removing the earlier post first leaves at most one pending playback, starting 500 ms
			// after the latest request.
			handler.removeCallbacks(soundRunnable);
			handler.postDelayed(soundRunnable, 500);
		}
	}

	private void saveProgress() {
		/**保存进度，保存quizInfo对象到Preferences*/
		quizInfo.setStart(index);
		quizInfo.setOnceCount(onceCount);
		quizInfo.setTwiceCount(twiceCount);

		Gson gson = new Gson();
		String json = gson.toJson(quizInfo);

		prefs.edit().putString("setting_quiz_info", json).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The next-question step and the sound still pending would run without an activity.
		handler.removeCallbacksAndMessages(null);
	}

	private void clearSavedProgress() {
		prefs.edit().remove("setting_quiz_info").commit();
	}
}
