/*
 * Lays out three children side by side, the first to the left of the origin, the second at it and
 * the third to its right, and slides between them by scrolling its own content so the middle child
 * shows by default. Touches pass through onInterceptTouchEvent, which records the down point and
 * takes over once the finger passes the touch slop. onTouchEvent then scrolls with the finger and,
 * on release, picks a target from the fling velocity or the nearest position. The target is stored
 * in position, and applyPosition animates to it through the Scroller, which computeScroll advances
 * frame by frame, while the SlideListener is told of each change.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import zoz.reciteword.util.Logger;

public class HorizontalSlideView extends ViewGroup {

    private int touchSlop;
    private boolean isDragging;
    private float interceptDownX = 0;
    private Context context;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Widths of the side children, refreshed on each layout pass; they bound the scroll range to
     * -leftWidth through rightWidth.
     */
    private int leftWidth;
    private int centerWidth;
    private int rightWidth;

    /**
     * Target resting place, set as soon as a snap or fling is chosen, before the scroll animation
     * finishes.
     */
    private SlidePosition position;
    private SlideListener listener;
    private float lastInterceptDownX;
    /**
     * Starts as NaN, so until a down event is seen the slop test in onTouchEvent compares against
     * NaN, is always false, and no drag starts.
     */
    private float touchDownX = Float.NaN;
    private float lastTouchX = Float.NaN;
    private int extraOffset = 0;

    public HorizontalSlideView(Context context) {
        super(context);
        initView(context);
    }

    public HorizontalSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HorizontalSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        position = SlidePosition.CENTER;
        scroller = new Scroller(context);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 当用户滚动小于这个值的时候，可以认为只是一次单击事件
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        listener = new SlideListener() {
        };
    }

    public interface SlideListener {

        default void onShownLeft(View v) {
        }

        default void onShownCenter(View v) {
        }

        default void onShownRight(View v) {
        }

        default void onTouchDown(View v) {
        }
    }

    public void setSlideListener(SlideListener slideListener) {
        this.listener = slideListener;
    }

    /**
     * A down resets the gesture state, stops any running snap so the finger catches the content
     * where it is, and reports onTouchDown. A move beyond the touch slop returns true, so the rest
     * of the gesture goes to onTouchEvent instead of the children; shorter moves stay with the
     * children so taps still reach them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float currentX = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                interceptDownX = currentX;
                isDragging = false;
                lastInterceptDownX = ev.getX();
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                touchDownX = currentX;
                lastTouchX = currentX;
                listener.onTouchDown(this);
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logDebug("temptest", "---ACTION_MOVE---");
                if (Math.abs(currentX - interceptDownX) > touchSlop) {
                    isDragging = true;
                    // 滚动距离大于一定值才滚动，否则视为点击事件处理
                    if (Math.abs(currentX - interceptDownX) > 5) {
                        return true;
                    }
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float currentX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logDebug("temptest", "---ACTION_DOWN---");
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                this.getParent().requestDisallowInterceptTouchEvent(false); // 允许父view处理事件

                // A cancelled gesture that left the content partway is settled on the nearest
                // position; at scroll 0 nothing moves.
                if (getScrollX() != 0) {
                    snapToNearest();
                    Logger.logDebug("temptest", "---ACTION_CANCEL_SCROLL_TO_DESTINATION---");
                }
                Logger.logDebug("temptest", "---ACTION_CANCEL---");
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logDebug("temptest", "---ACTION_MOVE---");
                if (Math.abs(currentX - touchDownX) > touchSlop) {
                    isDragging = true;

                    // Delta is taken from the last applied point, not the down point, so each move
                    // scrolls only the new distance: lastTouchX 100 and currentX 90 give deltaX
                    // 10, moving content 10 px left toward the right child.
                    float deltaX = lastTouchX - currentX;
                    if (Math.abs(deltaX) > 1) { // 大于 1 才真的开始滚动，否则会有很多细小的滚动动作
                        Logger.logDebug("temptest", "---ACTION_MOVE actually---");
                        float toNextPosition = getScrollX() + deltaX;
                        // 只在左右两侧视图的范围内滚动
                        if (toNextPosition >= -leftWidth && toNextPosition <= rightWidth) {
                            scrollBy((int) deltaX, 0);
                        }
                        // lastTouchX advances even when a step was refused at a boundary, so the
                        // refused distance is dropped rather than carried over.
                        lastTouchX = currentX;

                        // Once the content slides, a pending long press on the middle child is
                        // cancelled so holding while dragging does not trigger it.
                        View selected = getChildAt(1);
                        if (selected != null) {
                            selected.cancelLongPress();
                        }

                        this.getParent().requestDisallowInterceptTouchEvent(true); // 不允许父view处理事件
                        return true;
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false); // 允许父view处理事件
                Logger.logDebug("temptest", "--- MotionEvent.ACTION_UP---");
                final VelocityTracker tracker = velocityTracker;
                // Velocity is in pixels per second; a positive value means the finger moved right.
                tracker.computeCurrentVelocity(1000);
                int initialVelocityX = (int) tracker.getXVelocity();
                Logger.logDebug("temptest", "---velocityX---" + initialVelocityX);
                // Past 600 px/s the release is a fling: rightward (e.g. 800) calls flingLeft, one
                // step toward the left child, so from RIGHT it returns to CENTER; leftward (e.g.
                // -800) does the mirror. Slower releases snap to the nearest position.
                if (initialVelocityX > 600) {
                    Logger.logDebug("temptest", "fling left");
                    flingLeft();
                } else if (initialVelocityX < -600) {
                    Logger.logDebug("temptest", "fling right");
                    flingRight();
                } else {
                    snapToNearest();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Returning true after a drag consumes the up, so the view's own click handling
                // does not fire for it.
                if (isDragging) {
                    return true;
                }

                break;
        }

        return super.onTouchEvent(event);
    }

    private enum SlidePosition {
        LEFT, CENTER, RIGHT
    }

    /**
     * Reports the chosen target, so it is true as soon as a snap away from center starts, even
     * while still animating.
     */
    public boolean isOffCenter() {
        return position != SlidePosition.CENTER;
    }

    /**
     * Steps the target one place toward the left child and stays at LEFT if already there.
     */
    private void flingLeft() {
        if (position == SlidePosition.RIGHT) {
            position = SlidePosition.CENTER;
        } else {
            position = SlidePosition.LEFT;
        }
        applyPosition();

    }

    /**
     * Mirror of flingLeft, stepping toward the right child and staying at RIGHT if already there.
     */
    private void flingRight() {
        if (position == SlidePosition.LEFT) {
            position = SlidePosition.CENTER;
        } else {
            position = SlidePosition.RIGHT;
        }
        applyPosition();
    }

    public void snapToCenter() {
        if (position != SlidePosition.CENTER) {
            position = SlidePosition.CENTER;
            applyPosition();
        }
    }

    /**
     * Jumps to center without animation, first stopping any running one so computeScroll won't
     * move it again, and notifies onShownCenter even if already centered.
     */
    public void reset() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollTo(0, 0);
        position = SlidePosition.CENTER;
        listener.onShownCenter(this);
    }

    /**
     * Snaps to one of the three positions, depending on current scroll position
     */
    private void snapToNearest() {
        // A side wins only past half its width: with leftWidth 200, scrollX -150 gives LEFT while
        // -80 gives CENTER; with rightWidth 200, 120 gives RIGHT. Anything outside the scroll
        // range also falls back to CENTER.
        int currentScrollX = getScrollX();

        if (currentScrollX >= -leftWidth && currentScrollX < -leftWidth / 2) {
            position = SlidePosition.LEFT;
        } else if (currentScrollX > rightWidth / 2 && currentScrollX <= rightWidth) {
            position = SlidePosition.RIGHT;
        } else {
            position = SlidePosition.CENTER;
        }
        applyPosition();
    }

    /**
     * The listener is told when the animation starts, not when it ends.
     */
    private void applyPosition() {
        switch (position) {
            case LEFT:
                smoothScrollTo(-leftWidth, 0);
                listener.onShownLeft(this);
                break;
            case CENTER:
                smoothScrollTo(0, 0);
                listener.onShownCenter(this);
                break;
            case RIGHT:
                smoothScrollTo(rightWidth, 0);
                listener.onShownRight(this);
                break;
        }
    }

    public void smoothScrollTo(int destX, int destY) {
        int currentX = getScrollX();
        int deltaX = destX - currentX;
        int currentY = getScrollY();
        int deltaY = destY - currentY;
        smoothScrollBy(deltaX, deltaY);
    }

    public void smoothScrollBy(int deltaX, int deltaY) {

        // Each call restarts the Scroller from the present scroll over 300 ms, replacing any
        // animation in progress; invalidate leads to computeScroll.
        scroller.startScroll(getScrollX(), getScrollY(), deltaX, deltaY, 300);

        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame copies its x into the scroll and requests another
        // frame; vertical scroll is held at 0.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * The left child sits at negative x, off screen until the content scrolls to -leftWidth; the
     * right child starts at the center child's right edge. All three take the center child's
     * height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        View leftChild = getChildAt(0);
        View centerChild = getChildAt(1);
        View rightChild = getChildAt(2);
        leftWidth = leftChild.getMeasuredWidth();
        centerWidth = centerChild.getMeasuredWidth();
        rightWidth = rightChild.getMeasuredWidth();

        leftChild.layout(-leftChild.getMeasuredWidth(),
                0,
                (0),
                (centerChild.getMeasuredHeight()));
        centerChild.layout(0,
                0,
                centerChild.getMeasuredWidth(),
                centerChild.getMeasuredHeight());
        rightChild.layout(centerChild.getMeasuredWidth(),
                0,
                centerChild.getMeasuredWidth() + rightChild.getMeasuredWidth(),
                centerChild.getMeasuredHeight());
    }

    /**
     * Expects children at indices 0, 1 and 2. The center child is measured first so its height can
     * be written into both side children's layout params before they are measured, keeping the
     * sides as tall as the center; the view reports only the center child's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        View leftChild = getChildAt(0);
        View centerChild = getChildAt(1);
        View rightChild = getChildAt(2);

        measureChild(centerChild, widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = centerChild.getMeasuredWidth();
        int measuredHeight = centerChild.getMeasuredHeight();

        ViewGroup.LayoutParams leftParams = leftChild.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightChild.getLayoutParams();
        leftParams.height = measuredHeight;
        rightParams.height = measuredHeight;

        measureChild(leftChild, widthMeasureSpec, heightMeasureSpec);
        measureChild(rightChild, widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);

    }

}
