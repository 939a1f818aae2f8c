/*
 * Shows a microphone image that reflects a volume level: setLevel maps the integer to one of eight
 * drawables loaded up front and sets it on the ImageView.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import zoz.reciteword.R;

public class MicView extends ImageView {

    /**
     * All eight drawables are loaded when the view is created, so changing level only swaps which
     * one is shown.
     */
    private Drawable level1Drawable = getResources().getDrawable(R.drawable.mic_1);
    private Drawable level2Drawable = getResources().getDrawable(R.drawable.mic_2);
    private Drawable level3Drawable = getResources().getDrawable(R.drawable.mic_3);
    private Drawable level4Drawable = getResources().getDrawable(R.drawable.mic_4);
    private Drawable level5Drawable = getResources().getDrawable(R.drawable.mic_5);
    private Drawable level6Drawable = getResources().getDrawable(R.drawable.mic_6);
    private Drawable level7Drawable = getResources().getDrawable(R.drawable.mic_7);
    private Drawable level8Drawable = getResources().getDrawable(R.drawable.mic_8);
    private Drawable currentDrawable = level1Drawable;


    public MicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageDrawable(currentDrawable);
        invalidate();
    }

    public void setLevel(int volumeInt) {
        setCurrentDrawable(volumeInt);
        Log.d("test", "volume = " + volumeInt);
        invalidate();
    }

    /**
     * Bands widen with volume: 0 gives mic_1, 1 to 3 give mic_2 through mic_4, 4 to 5 give mic_5,
     * 6 to 7 mic_6, 8 to 9 mic_7, and 10 or more mic_8. A negative value matches no band, so the
     * current drawable is set again unchanged.
     */
    private void setCurrentDrawable(int volumInt) {
        if (volumInt == 0) {
            currentDrawable = level1Drawable;
        } else if (1 <= volumInt && volumInt < 2) {
            currentDrawable = level2Drawable;
        } else if (2 <= volumInt && volumInt < 3) {
            currentDrawable = level3Drawable;
        } else if (3 <= volumInt && volumInt < 4) {
            currentDrawable = level4Drawable;
        } else if (4 <= volumInt && volumInt < 6) {
            currentDrawable = level5Drawable;
        } else if (6 <= volumInt && volumInt < 8) {
            currentDrawable = level6Drawable;
        } else if (8 <= volumInt && volumInt < 10) {
            currentDrawable = level7Drawable;
        } else if (10 <= volumInt) {
            currentDrawable = level8Drawable;
        }
        setImageDrawable(currentDrawable);
    }
}
