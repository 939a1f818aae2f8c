/*
 * Shows one daily sentence at a time from a list, with its title, sentence, translation and note
 * in child TextViews that are looked up after inflation. setSentences stores the list and shows
 * the entry at the given index, and showNext steps forward with wrap-around. getHeightNeeded
 * estimates the height the four text views need. onFinishInflate has to run before any of these
 * methods, since they all use the looked-up views.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.network.pojo.DailySentence;

/**
 * 每天一句 view
 *
 */

public class DailyView extends LinearLayout {

    private TextView titleView;         // title
    private TextView sentenceView;
    private TextView translationView;
    private TextView noteView;


    /**
     * setSentences replaces this by reference; until then it is empty.
     */
    private List<DailySentence> sentences = new ArrayList<>();
    private int index;
    private Space bottomSpace;

    public DailyView(Context context) {
        super(context);
    }

    public DailyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.dict_daily_title);
        sentenceView = (TextView) findViewById(R.id.dict_daily_sentence);
        translationView = (TextView) findViewById(R.id.dict_daily_sentence_trans);
        noteView = (TextView) findViewById(R.id.dict_daily_sentence_note);
        bottomSpace = (Space) findViewById(R.id.bottomGap);
    }

    private void showSentence(DailySentence sentence) {
        // The title joins a string resource and the sentence date, separated by a space.
        titleView.setText(getContext().getString(R.string.ciba_daily) + " " + sentence.getDate());
        sentenceView.setText(sentence.getOriginSentence());
        translationView.setText(sentence.getExplainSentence());
        noteView.setText(sentence.getNote());
    }

    /**
     * 通过getLineCount()方法和paddingTop和paddingButton获取总高度。
     * margin通过获取设置的margin属性来计算
     * 其中getLineCount()方法：获取当前的TextView保存文本的行数，当界面没有绘制完成时，此方法返回0。
     * @return 子View的总高度
     */

    public int getHeightNeeded() {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int titleHeight = titleView.getLineCount() * titleView.getLineHeight();
        int sentenceHeight = sentenceView.getLineCount() * sentenceView.getLineHeight();
        int translationHeight = translationView.getLineCount() * translationView.getLineHeight();
        int noteHeight = noteView.getLineCount() * noteView.getLineHeight();
        int paddingDetailHeight = titleView.getPaddingTop() + titleView.getPaddingBottom()
                + sentenceView.getPaddingTop() + sentenceView.getPaddingBottom()
                + translationView.getPaddingTop() + translationView.getPaddingBottom()
                + noteView.getPaddingTop() + noteView.getPaddingBottom();
        int marginsHeight = getVerticalMargins(titleView) + getVerticalMargins(sentenceView)
                + getVerticalMargins(translationView) + getVerticalMargins(noteView);
        // Example: padding 16 + 16, six text lines of 40 px, no inner padding, 8 px of margins per
        // view, a 20 px bottom space and the 50 px slack give 32 + 240 + 0 + 32 + 20 + 50 = 374.
        int totalHeight = paddingTop + paddingBottom
                + titleHeight + sentenceHeight + translationHeight + noteHeight
                + paddingDetailHeight + marginsHeight
                + bottomSpace.getHeight() + 50;  // 50是冗余量
        return totalHeight;
    }

    /**
     * 获取View的Margins属性的值
     * @param view 要获取Margins的View
     * @return View的Margins
     */
    private int getVerticalMargins(TextView view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A view that has no layout params yet contributes no margin.
        if (layoutParams != null) {
            return (layoutParams.topMargin + layoutParams.bottomMargin);
        }
        return 0;
    }

    public void setSentences(List<DailySentence> sentences, int index) {
        this.sentences = sentences;
        this.index = index;
        // A null entry leaves the previous text on screen, but its index is still stored.
        DailySentence sentence = this.sentences.get(index);
        if (sentence != null) {
            showSentence(sentence);
        }
    }

    public void showNext() {
        // The modulo wraps back to the start: with three sentences, index 2 becomes 0. A null
        // entry is skipped for display but still becomes the current index.
        index += 1;
        index %= sentences.size();
        DailySentence sentence = sentences.get(index);
        if (sentence != null) {
            showSentence(sentence);
        }
    }
}
