/*
 * Turns a horizontal drag on this view into movement of another view. onTouchEvent tracks the
 * finger from the down point, moves and fades animateView once the drag is judged sideways, and on
 * release either animates it out and advances both views or springs it back. Both views are set
 * from outside; until animateView is set and visible, touches get the default View handling.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch area over the stacked cards. A sideways swipe moves the front card with the finger; let go
 * after a quarter of the width, it flies out and both cards turn to their next sentence, else it
 * slides back.
 */
public class GestureView extends View {

    private View animateView, backView;
    private float downX, downY;
    private boolean swiping;
    private final int touchSlop;

    public GestureView(Context context) {
        this(context, null);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAnimateView(View view) {
        this.animateView = view;
    }

    public void setBackView(View view) {
        this.backView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animateView == null || animateView.getVisibility() != VISIBLE) {
            return super.onTouchEvent(event);
        }
        // dx is measured from the last ACTION_DOWN; on the down event itself it is computed from
        // the old point but not used.
        float dx = event.getX() - downX;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag becomes a swipe only past the touch slop and when it is more sideways
                // than vertical; the parent is then told not to intercept, so a scrolling
                // container cannot take the gesture over.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    animateView.setTranslationX(dx);
                    // Alpha falls linearly with distance: with a width of 400 px, dx = 100 gives
                    // 0.75. Math.max(1, ...) avoids dividing by zero before layout.
                    animateView.setAlpha(1 - Math.min(1f, Math.abs(dx) / Math.max(1, getWidth())));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real lift past a quarter of the width flies the card out, and a cancel
                // always springs back. Example: width 400, dx = -120 exceeds 100, so the card
                // leaves to the left.
                if (swiping && event.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
                    animateView.animate().translationX(dx > 0 ? getWidth() : -getWidth()).alpha(0).setDuration(200)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs after the fly-out; the card is then put back in place
                                    // at full opacity so it can be dragged again.
                                    showNext(animateView);
                                    showNext(backView);
                                    animateView.setTranslationX(0);
                                    animateView.setAlpha(1);
                                }
                            });
                } else if (swiping) {
                    animateView.animate().translationX(0).alpha(1).setDuration(200);
                }
                swiping = false;
                break;
        }
        // Consuming every event keeps the following move and up events coming here.
        return true;
    }

    private static void showNext(View view) {
        // Only a visible DailyView advances; other views and null are ignored.
        if (view instanceof DailyView && view.getVisibility() == VISIBLE) {
            ((DailyView) view).showNext();
        }
    }
}
