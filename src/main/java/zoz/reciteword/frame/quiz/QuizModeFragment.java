/*
 * Lets the user pick single or multiple choice for a quiz, then opens the matching quiz screen.
 * The radio selection starts from the saved preference and is written back on every change. The go
 * button reads the current choice and stores 1 or 2 as the choose mode on the QuizInfo passed in
 * the arguments. It then hands QuizTestFragment2 (single) or QuizTestFragment (multiple) to
 * QuizActivity.showFragment.
 */
package zoz.reciteword.frame.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseFragment;
import zoz.reciteword.frame.quiz.model.QuizInfo;
import zoz.reciteword.util.UserPrefs;

/**
 * 单词测试第二步: 选择单选多选模式
 */
public class QuizModeFragment extends BaseFragment {

    private TextView goButton;
    private RadioGroup modeGroup;

    /**
     * Stores the quiz settings under "extra_quiz_info"; the go button's click handler reads them
     * back from that same key and passes them on.
     */
    public static QuizModeFragment newInstance(QuizInfo quizInfo) {
        Bundle args = new Bundle();
        args.putParcelable("extra_quiz_info", quizInfo);
        QuizModeFragment fragment = new QuizModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quiz_fragment_step2, container, false);
        modeGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        goButton = (TextView) view.findViewById(R.id.btn_go);
        // Preselects the button that matches the saved preference, so a new quiz opens on the mode
        // last chosen.
        modeGroup.check(UserPrefs.isQuizSingleMode() ? R.id.radio_single : R.id.radio_multiple);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has set modeGroup and goButton.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UserPrefs.setQuizSingleMode(checkedId == R.id.radio_single);
            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = modeGroup.getCheckedRadioButtonId();
                boolean singleChoose = checkedId == R.id.radio_single;
                QuizInfo quizInfo = getArguments().getParcelable("extra_quiz_info");
                // 1: 单选, 2: 多选
                quizInfo.setChooseMode(singleChoose ? 1 : 2);
                Fragment fragment;
                if (singleChoose) {
                    fragment = QuizTestFragment2.newInstance(quizInfo);
                } else {
                    fragment = QuizTestFragment.newInstance(quizInfo);
                }
                ((QuizActivity) getActivity()).showFragment(fragment);
            }
        });
    }

    /**
     * Returns true for every item, so all menu items count as handled here; only Home acts, by
     * asking QuizActivity to confirm leaving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ((QuizActivity) getActivity()).confirmQuit();
        }
        return true;
    }

}
