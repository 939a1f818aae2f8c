/*
 * Draws a column of labels from sections, one equal-height cell each, and reports the label under
 * the finger. dispatchTouchEvent maps the touch y to a cell, then calls the listener and updates
 * the hint TextView only when the cell changes, and invalidates so onDraw shows selectedIndex in
 * green bold. sections is static, so setSection changes the labels of every SideBar.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import zoz.reciteword.util.UserPrefs;

public class SideBar extends View {
    public static String[] sections = {"A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint = new Paint();
    private TextView hintView;
    private OnTouchingLetterChangedListener listener;

    private int selectedIndex = -1;
    private int normalColor;
    private int selectedColor;

    public SideBar(Context context) {
        super(context);
        initColors();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    public void setTextView(TextView view) {
        hintView = view;
    }

    public void setSection(String[] data) {
        sections = data;
    }

    /**
     * Night mode is read only at construction, so a view keeps its label colour until it is
     * recreated.
     */
    private void initColors() {
        boolean night = UserPrefs.isNightMode();
        normalColor = Color.parseColor(night ? "#8a8a8a" : "#919191");
        selectedColor = Color.parseColor("#3b9d3d");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int cellWidth = getWidth();
        if (sections.length == 0) return;
        // Integer division: a 550 px bar with 27 labels gives 20 px cells, leaving 10 px blank at
        // the bottom.
        int singleHeight = height / sections.length;
        float xPos;
        int yPos;
        for (int i = 0; i < sections.length; i++) {
            // normal paint for each letter
            paint.setColor(normalColor);
            paint.setAntiAlias(true);
            paint.setTextSize(36f);

            if (i == selectedIndex) {
                paint.setColor(selectedColor);
                paint.setFakeBoldText(true);
            }
            xPos = cellWidth / 2 - paint.measureText(sections[i]) / 2f;
            // The baseline sits at the bottom of cell i, so label 0 is drawn at y = singleHeight.
            yPos = i * singleHeight + singleHeight;
            canvas.drawText(sections[i], xPos, yPos, paint);
            // The reset clears the fake bold set for the selected label; colour, anti-aliasing and
            // size are set again at the top of each pass.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int preIndex = selectedIndex;
        OnTouchingLetterChangedListener listener = this.listener;
        // Scales y to a cell: y 250 in a 540 px bar with 27 labels gives 12.5, truncated to 12,
        // "M". Indexes outside the array are ignored below, and a point slightly above the top
        // truncates to 0.
        int index = (int) (y / getHeight() * sections.length);

        // Lifting the finger, or a cancelled touch, clears the highlight and hides the hint.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selectedIndex = -1;
            invalidate();
            if (hintView != null) hintView.setVisibility(INVISIBLE);
        } else {
            // Moves within the same cell do nothing, so the listener fires once per cell change,
            // not once per event.
            if (preIndex != index) {
                if (index >= 0 && index < sections.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(sections[index]);
                    }
                    if (hintView != null) {
                        hintView.setText(sections[index]);
                        hintView.setVisibility(VISIBLE);
                    }
                    selectedIndex = index;
                    invalidate();
                }
            }
        }
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }
}
