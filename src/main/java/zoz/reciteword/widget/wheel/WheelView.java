/*
 * Shows a window of five item views from a NumericWheelAdapter, centred on currentItem, and turns
 * touches into changes of that selection. Any change of adapter, cyclic mode or current item
 * rebuilds every child view through rebuild(). onTouchEvent turns drags into one-item steps and
 * short taps into jumps. startScrolling and finishScrolling bracket these moves, so listeners hear
 * one start and one finish per moving gesture. Past either end the slots are blank unless the
 * wheel is cyclic, where indices wrap around.
 */
package zoz.reciteword.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the selected item sits in the middle with its neighbours above and
 * below. Dragging moves the selection one item per item height; a tap on a neighbour selects it.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 5;

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    /**
     * lastY is the y of the last whole-item step and downY is where the finger went down;
     * scrolling stays true from the first step of a gesture until it finishes.
     */
    private float lastY;
    private float downY;
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // Brings the old selection into the new adapter's range; with an empty adapter count() - 1
        // is -1 and the result is 0.
        currentItem = Math.max(0, Math.min(currentItem, count() - 1));
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = count();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // The double modulo also maps negative indices into range: with 10 items, -1 gives
            // ((-1 % 10) + 10) % 10 = 9.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            // On a non-cyclic wheel an out-of-range request is ignored, so a drag past either end
            // just stops moving.
            return;
        }
        currentItem = index;
        rebuild();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void rebuild() {
        removeAllViews();
        int count = count();
        if (count == 0) {
            return;
        }
        // half is 2, so slots i = -2..2 are built; the middle slot gets full opacity and the
        // others are dimmed to 0.4.
        int half = VISIBLE_ITEMS / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // -1 asks the adapter for a blank view, keeping five slots so that the selected
                // item stays in the middle.
                index = -1;
            }
            View item = adapter.getItem(index, this);
            item.setAlpha(i == 0 ? 1f : 0.4f);
            addView(item);
        }
    }

    private int itemHeight() {
        View first = getChildAt(0);
        int h = first != null ? first.getHeight() : 0;
        // Before layout the first child has no height yet, so a fifth of the wheel's height is
        // used instead; max(1, …) keeps the step above zero, since a zero step would never end the
        // drag loop.
        return h > 0 ? h : Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepts, so the children never receive touches and every gesture reaches
        // onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = event.getY();
                // Stops the parent from taking the gesture over while the finger moves on the
                // wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int step = itemHeight();
                float dy = event.getY() - lastY;
                // One move may cover several item heights, and each pass uses up one step of dy:
                // with 40 px items and a 95 px drag down, two steps go back two items and the
                // remaining 15 px carry over to the next move.
                while (Math.abs(dy) >= step) {
                    startScrolling();
                    // Dragging down brings earlier items into the middle.
                    setCurrentItem(currentItem + (dy > 0 ? -1 : 1));
                    lastY += dy > 0 ? step : -step;
                    dy = event.getY() - lastY;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // A tap is a release that took no step and ended less than half an item from where
                // the finger went down.
                if (!scrolling && Math.abs(event.getY() - downY) < itemHeight() / 2f) {
                    // The tapped slot comes from y: with 40 px items, y = 130 gives slot 3 and an
                    // offset of 3 - 2 = +1, the item just below the middle.
                    int offset = (int) (event.getY() / itemHeight()) - VISIBLE_ITEMS / 2;
                    if (offset != 0) {
                        startScrolling();
                        setCurrentItem(currentItem + offset);
                    }
                }
                // Runs on every release, so a drag that stepped ends here; a tap on the middle
                // item never started, so it sends nothing.
                finishScrolling();
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishScrolling();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
