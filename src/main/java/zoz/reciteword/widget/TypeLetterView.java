/*
 * Shows a word as a row of letter boxes, with one or two randomly chosen positions turned into
 * one-character input fields. setupLetters builds the paints, picks the blank positions and adds
 * one child per character. onLayout then places the children in a fixed row of 150 px cells
 * starting at x = 100, ignoring the bounds it is given and the children's measured sizes. Each
 * setupLetters call appends children without removing earlier ones.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Random;

import zoz.reciteword.R;

public class TypeLetterView extends FrameLayout {
    private int letterSize;
    private Paint borderPaint, textPaint;

    private HashSet<Integer> blankIndices;
    private char[] letters;
    private StringBuilder builder;

    public TypeLetterView(Context context) {
        super(context);
    }

    public TypeLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupLetters(Context context, String str) {
        float density = context.getResources().getDisplayMetrics().density;
        // 50 dp in pixels, used only as textPaint's text size; the boxes themselves use a fixed
        // 150 px.
        letterSize = (int) (density * 50);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources().getColor(R.color.green_line));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        DashPathEffect effect = new DashPathEffect(new float[]{30, 20, 5, 20}, 1);
        borderPaint.setPathEffect(effect);

        builder = new StringBuilder();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(letterSize);
        textPaint.setColor(0xffEF1515);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setTypeface(Typeface.DEFAULT);

        letters = str.toCharArray();
        // Two independent draws go into a set, and equal draws collapse, so a word gets one or two
        // blanks: for "cat", drawing 1 twice leaves only "a" blank. An empty string makes
        // nextInt(0) throw IllegalArgumentException.
        blankIndices = new HashSet<Integer>(2);
        Random random = new Random();
        blankIndices.add(random.nextInt(letters.length));
        blankIndices.add(random.nextInt(letters.length));

        for (int i = 0; i < letters.length; i++) {
            TextView textView;
            if (blankIndices.contains(i)) {
                textView = new EditText(getContext());
                textView.setTextColor(getResources().getColor(R.color.text_bl_regular));
                textView.setBackgroundResource(R.drawable.letter_block_bg);
                // 150 px square, the same size as the cells onLayout assigns.
                textView.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
                textView.setTextSize(20);
                // Limits the blank to a single typed character.
                textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

                textView.setPadding(0, 0, 0, 0);
                textView.setSingleLine(true);
            } else {
                textView = new TextView(getContext());
                // Shows just character i, taken straight from the char array.
                textView.setText(letters, i, 1);
                textView.setTextSize(20);
                textView.setTextColor(getResources().getColor(R.color.text_bl_regular));
                textView.setBackgroundResource(R.drawable.letter_block_bg);
            }
            addView(textView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, right, top, bottom;
        // Every child spans y 100 to 250, and child i spans x 100 + 150i to 250 + 150i, so child 0
        // takes 100–250 and child 1 takes 250–400. Children past the right edge do not wrap to a
        // new row.
        top = 100;
        bottom = 250;
        int count = getChildCount();
        right = 100;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            left = right;
            right = left + 150;
            child.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
