/*
 * Runs the quiz screens in a single fragment container: it starts on the quiz setup fragment, then
 * checks the "USER_DATA" preferences for a saved quiz stored as QuizInfo JSON and offers to resume
 * it in one of two test fragments, picked by choose mode. While either test fragment is current,
 * Back asks for confirmation before finishing the activity. showResultDialog turns correct counts
 * into percentages and either pops the back stack or resets the current test. fragmentNavigator is
 * created in onCreate, so showFragment and onResume depend on onCreate having run first.
 */
package zoz.reciteword.frame.quiz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.ActivityHelper;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.frame.quiz.model.QuizInfo;

public class QuizActivity extends BaseActivity {


    /**
     * Built in onCreate around this activity; it adds every fragment shown here and is asked to
     * refresh when the theme changes.
     */
    private ActivityHelper fragmentNavigator;
    private SharedPreferences preferences;

    public void showFragment(Fragment newFragment) {
        fragmentNavigator.addFragment(newFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        fragmentNavigator = new ActivityHelper(this);
        // The setup fragment goes in first, so a resumed test fragment is added on top of it.
        fragmentNavigator.addFragment(new QuizSetFragment());
        /*
            判断是否存在之前未完成的测验
         */
        preferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Must run after preferences is assigned, since askToResumeQuiz reads the saved quiz from it.
        askToResumeQuiz();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.onResume(this);
        // Fragments are refreshed only when ThemeManager reports a theme change, not on every
        // resume.
        if (ThemeManager.getInstance(this).hasThemeChanged(this)) {
            fragmentNavigator.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventLogger.onPause(this);
    }

    /**
     * The shown fragment handles the Up arrow itself (a test asks before quitting).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * 显示全部答题快完后的结果
     *
     * @param onceCorrect:第一次选选择正确的单词数量
     * @param secondCorrect:第二次选择正确的单词数量
     * @param quizTotalNum:测试词汇总数
     */
    public void showResultDialog(int onceCorrect, int secondCorrect, int quizTotalNum) {
        LayoutInflater inflater = getLayoutInflater();
        // Integer math truncates each percentage, so 2 correct out of 3 gives 200 / 3 = 66. A
        // quizTotalNum of zero throws ArithmeticException.
        int onceRate = (onceCorrect * 100 / quizTotalNum);
        int secondRate = (secondCorrect * 100 / quizTotalNum);
        int fixedRate = ((onceCorrect + secondCorrect) * 100 / quizTotalNum);
        View view = inflater.inflate(R.layout.dialog_finish_test_layout, null);
        TextView msg1 = view.findViewById(R.id.dialog_test_finish_msg1);
        TextView msg2 = view.findViewById(R.id.dialog_test_finish_msg2);
        TextView msg3 = view.findViewById(R.id.dialog_test_finish_msg3);
        // Green versus red follows the thresholds below. The first-try and overall rates are green
        // at 60 or above. The second-try rate is the inverse: it is green at 40 or below. Example:
        // once 5, second 3, total 10 gives 50 red, 30 green and 80 green.
        if (onceRate >= 60) {
            msg1.setText(Html.fromHtml("一次正确率：<font color='#3b9d3d'>" + onceRate + "%</font>"));
        } else {
            msg1.setText(Html.fromHtml("一次正确率：<font color='#ff3300'>" + onceRate + "%</font>"));
        }
        if (secondRate <= 40) {
            msg2.setText(Html.fromHtml("二次正确率：<font color='#3b9d3d'>" + secondRate + "%</font>"));
        } else {
            msg2.setText(Html.fromHtml("二次正确率：<font color='#ff3300'>" + secondRate + "%</font>"));
        }
        if (fixedRate >= 60) {
            msg3.setText(Html.fromHtml("正确率：<font color='#3b9d3d'>" + fixedRate + "%</font>"));
        } else {
            msg3.setText(Html.fromHtml("正确率：<font color='#ff3300'>" + fixedRate + "%</font>"));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.quiz_result_title)
                .setView(view)
                .setPositiveButton(R.string.quiz_result_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing pops the latest back-stack entry and leaves the activity open.
                        getSupportFragmentManager().popBackStack();
                    }
                }).setNegativeButton(R.string.quiz_result_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The running test sits in the simple_fragment container. Only the two test
                // fragment types are reset; any other fragment there is left alone.
                Fragment currentTestFragment = getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
                if (currentTestFragment instanceof QuizTestFragment) {
                    ((QuizTestFragment) currentTestFragment).resetQuiz();
                } else if (currentTestFragment instanceof QuizTestFragment2) {
                    ((QuizTestFragment2) currentTestFragment).resetQuiz();
                }
            }
        }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a test fragment, Back is consumed by returning true and routed to the quit dialog.
        // Elsewhere, and for every other key, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment currentTestFragment = getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
            if (currentTestFragment instanceof QuizTestFragment) {
                confirmQuit();
                return true;
            } else if (currentTestFragment instanceof QuizTestFragment2) {
                confirmQuit();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    public void confirmQuit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quiz_quit)
                .setMessage(R.string.quiz_quit_msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> finishQuiz(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void finishQuiz(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * 启动时检查是否有未完成的测验，并询问是否继续
     */
    private void askToResumeQuiz() {
        // The empty default stands for "no saved quiz", so the prompt is skipped.
        String jsonString = preferences.getString("setting_quiz_info", "");
        if (!TextUtils.isEmpty(jsonString)) {//having saved data
            // A parse failure is printed and swallowed, so corrupt saved JSON only suppresses the
            // resume prompt and does not crash onCreate.
            try {
                final QuizInfo quizInfo = (new Gson()).fromJson(jsonString, QuizInfo.class);
                if (quizInfo != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.quiz_continue)
                            .setMessage(R.string.quiz_continue_msg)
                            .setPositiveButton(R.string.ok, (dialog, which) -> resumeQuiz(quizInfo, dialog, which))
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    private void resumeQuiz(QuizInfo quizInfo, DialogInterface dialog, int which) {
        // chooseMode 1 opens QuizTestFragment2 with the saved info; any other value opens
        // QuizTestFragment.
        boolean singleChoose = quizInfo.getChooseMode() == 1;
        if (singleChoose) {
            showFragment(QuizTestFragment2.newInstance(quizInfo));
        } else {
            showFragment(QuizTestFragment.newInstance(quizInfo));
        }
    }
}
