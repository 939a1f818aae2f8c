/*
 * Implements pull-to-refresh as a small state machine over a header placed first in a vertical
 * layout and hidden by a negative top margin equal to its height. onInterceptTouchEvent takes a
 * downward drag only when the content cannot scroll further up; onTouchEvent then moves the header
 * by half the drag, switches between pull and release with hint text and a turning arrow, and on
 * lift either starts refreshing and calls the listener or hides the header. setPullDownElastic
 * must come first; while refreshing, touches pass through until setRefreshTitle resets the state.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import zoz.reciteword.R;

/**
 * Vertical container with a pull-down header above its content. Pulling the content down while it
 * is at its top shows the header; releasing it once the whole header is out calls the
 * OnRefreshListener, and setRefreshTitle ends that refresh.
 */
public class PullDownScrollView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullDownScrollView view);
    }

    /**
     * DONE: header hidden; PULL: partly out; RELEASE: fully out, so lifting refreshes; REFRESHING:
     * held open, with touch handling off.
     */
    private static final int STATE_DONE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;

    private OnRefreshListener refreshListener;
    private PullDownElastic header;
    private int headerHeight;
    private int state = STATE_DONE;
    private float startY;
    private final int touchSlop;
    /**
     * upAnimation turns the arrow 180 degrees once the header is fully out and downAnimation turns
     * it back; fillAfter keeps the final angle.
     */
    private final RotateAnimation upAnimation, downAnimation;

    public PullDownScrollView(Context context) {
        this(context, null);
    }

    public PullDownScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        upAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        upAnimation.setDuration(200);
        upAnimation.setFillAfter(true);
        downAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        downAnimation.setDuration(200);
        downAnimation.setFillAfter(true);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Puts the header above the content, hidden until pulled out.
     */
    public void setPullDownElastic(PullDownElastic header) {
        this.header = header;
        headerHeight = header.getHeaderHeight();
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        // Resetting here hides the header through its negative margin and sets the idle texts.
        setRefreshTitle(null);
    }

    /**
     * Ends a refresh and hides the header; title shows on the header's second line, none if null.
     */
    public void setRefreshTitle(String title) {
        state = STATE_DONE;
        header.clearAnimation();
        header.setArrowVisibility(View.VISIBLE);
        header.setProgressVisibility(View.GONE);
        header.setHintText(getContext().getString(R.string.pull_down_hint));
        header.setTimeText(title);
        header.setTimeVisibility(title == null ? View.GONE : View.VISIBLE);
        setHeaderOffset(-headerHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no header, or during a refresh, drags are left to the children.
        if (header == null || state == STATE_REFRESHING) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Takes over only a downward move beyond the slop while the last child is at its top;
            // upward or small moves stay with the content.
            return ev.getY() - startY > touchSlop && !contentCanScrollUp();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (header == null || state == STATE_REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // half the finger's way, so the header follows with some resistance
                int pulled = (int) Math.max(0, (ev.getY() - startY) / 2);
                // Example: with a 120 px header, a 160 px drag gives pulled 80 and a top margin of
                // -40, so two thirds of the header show; a 240 px drag shows all of it.
                setHeaderOffset(pulled - headerHeight);
                // Hint and arrow change only when the state changes, not on every move.
                int newState = pulled >= headerHeight ? STATE_RELEASE : STATE_PULL;
                if (newState != state) {
                    header.setHintText(getContext().getString(newState == STATE_RELEASE ? R.string.release_hint : R.string.pull_down_hint));
                    if (newState == STATE_RELEASE) {
                        header.startAnimation(upAnimation);
                    } else if (state == STATE_RELEASE) {
                        header.startAnimation(downAnimation);
                    }
                    state = newState;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel in RELEASE starts the refresh just as a lift does.
                if (state == STATE_RELEASE) {
                    state = STATE_REFRESHING;
                    // Margin 0 keeps the whole header in view while refreshing; it stays there
                    // until the listener's side calls setRefreshTitle.
                    setHeaderOffset(0);
                    header.clearAnimation();
                    header.setArrowVisibility(View.GONE);
                    header.setProgressVisibility(View.VISIBLE);
                    header.setHintText(getContext().getString(R.string.refreshing_hint));
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    state = STATE_DONE;
                    setHeaderOffset(-headerHeight);
                }
                break;
        }
        return true;
    }

    private boolean contentCanScrollUp() {
        // The last child is taken as the content; if the header is the only child, the pull is
        // allowed.
        View content = getChildAt(getChildCount() - 1);
        return content != null && content != header.getView() && content.canScrollVertically(-1);
    }

    /**
     * In the linear layout, moving the header by its top margin shifts the content below it too;
     * setLayoutParams makes that change take effect.
     */
    private void setHeaderOffset(int topMargin) {
        LayoutParams lp = (LayoutParams) header.getView().getLayoutParams();
        lp.topMargin = topMargin;
        header.getView().setLayoutParams(lp);
    }
}
