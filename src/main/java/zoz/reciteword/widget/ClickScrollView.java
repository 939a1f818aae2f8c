/*
 * Turns finished touches on a ScrollView into tap or swipe callbacks and draws a ring-and-arrow
 * animation at each tap point. onTouchEvent records the down point and, on release, either starts
 * the tap animation or classifies a swipe by distance and velocity. The handler then steps
 * progress and fade every 15 ms and invalidates, and onDraw paints from those values while
 * animating is true.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

public class ClickScrollView extends ScrollView {

    private Paint paint;
    /**
     * Base radius in pixels: onDraw draws fixed rings at 70 * 7 / 10 = 49 and lets the fading
     * rings grow by up to 70 * 3 / 10 = 21.
     */
    private int circleSize;

    private float downX;
    private float downY;

    /**
     * progress drives ring growth and the fixed rings' opacity, climbing from 1 past 100 and back
     * down to 1; fade drives the fading rings' opacity.
     */
    private int progress;
    private int fade;

    private boolean expanding;
    private boolean shrinking;
    private boolean animating;

    private VelocityTracker velocityTracker;
    private ScrollListener listener;

    public ClickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ClickScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    private void initPaint() {
        circleSize = 70;
        int color = Color.GRAY;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAlpha(50);

        resetState();
    }

    private void resetState() {
        progress = 1;
        fade = 1;
        expanding = true;
        shrinking = false;
        animating = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created lazily on the first event after a release and is recycled on
        // ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            // A release within 10 px of the down point on both axes counts as a tap; such a tap
            // can never pass the 96 px swipe checks below.
            if (!isMoved(event)) {
                startAnimation(event);
            }

            // 以每秒像素为单位计算速度
            velocityTracker.computeCurrentVelocity(1000);
            int xSpeed = (int) velocityTracker.getXVelocity();
            int ySpeed = (int) velocityTracker.getYVelocity();      // 这两个值是负值表示滚动方向是负的，正值是正

            // 测量xy方向上滚动了多大的距离
            int xMove=(int) (event.getX()-downX);
            // A swipe needs one axis to dominate, move over 96 px and exceed 600 px/s, and its
            // direction follows the velocity sign; for example xMove -150, yMove 20 and xSpeed
            // -900 call onSwipeLeft.
            int yMove=(int) (event.getY()-downY);

            // 判断应该移动哪个方向
            if (Math.abs(xMove)>Math.abs(yMove)
                    && Math.abs(xMove)>96 && Math.abs(xSpeed) > 600) {
                // 水平方向上移动
                if (xSpeed > 0) {
                    if (listener != null) listener.onSwipeRight();
                } else {
                    if (listener != null) listener.onSwipeLeft();
                }
            }
            else if (Math.abs(yMove)>Math.abs(xMove)
                    && Math.abs(yMove)>96 && Math.abs(ySpeed) > 600) {
                // 垂直方向上移动
                if (ySpeed > 0) {
                    if (listener != null) listener.onSwipeDown();
                } else {
                    if (listener != null) listener.onSwipeUp();
                }
            }
            if (velocityTracker != null) {
                velocityTracker.recycle();      // 此时需要将VelocityTracker对象回收再重置这个对象。
                velocityTracker = null;
            }
            break;
        }

        // Returning super's result keeps normal scrolling working alongside the tap and swipe
        // callbacks.
        return super.onTouchEvent(event);
    }

    /**
     * 判断是手指移动还是点击，使用该方法
     * @param event 事件
     * @return true or false
     */
    private boolean isMoved(MotionEvent event) {
        return Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10;
    }

    private void startAnimation(MotionEvent event) {
        // Dropping queued ticks and resetting stops an earlier animation, so two tick chains never
        // run at once.
        handler.removeMessages(1);
        resetState();

        animating = true;
        handler.sendEmptyMessage(1);

        // The tap side is decided by the release x against half the view width.
        if (event.getX() > getWidth() / 2) {
            notifyRightTap();
        } else {
            notifyLeftTap();
        }
    }

    /**
     * Handle when the view area is tapped in the left side.
     */
    private void notifyLeftTap() {
        if (listener != null) {
            listener.onLeftTap();
        }
    }

    /**
     * Handle when the view area is tapped in the right side.
     */
    private void notifyRightTap() {
        if (listener != null) {
            listener.onRightTap();
        }
    }

    /**
     * Each message 1 is one frame: progress and fade rise by 5 until progress passes 100 (1 to 101
     * takes 20 ticks). Then fade is pinned at 100 and progress falls by 5 back to 1 over 19 more
     * ticks, where animating is cleared and the chain of 15 ms messages stops.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 点击后的圆圈动画
            if (msg.what == 1) {
                invalidate();

                if (progress > 0 && expanding && animating) {
                    progress += 5;
                    fade += 5;
                }

                if (progress > 100 || shrinking) {
                    fade = 100;
                    expanding = false;
                    shrinking = true;

                    progress -= 5;
                    if (progress <= 1) {
                        expanding = true;
                        shrinking = false;
                        animating = false;
                    }
                }

                if (animating) {
                    handler.sendEmptyMessageDelayed(1, 15);
                }
            }
        }
    };



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (animating) {
            // The canvas is in content coordinates and the touch point in view coordinates, so
            // the scroll offset is added back.
            canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Example: at progress 50, growth is 21 * 0.5 = 10.5, so the fading rings have radii
            // 59.5 and 99.5 while the fixed rings stay at 49 and 69.
            int curCircleSize = circleSize * 7 / 10;
            float growth = (float) (circleSize * 3 / 10) * progress / 100f;
            paint.setAlpha((int) (255 * progress / 100f));
            canvas.drawCircle(downX, downY, curCircleSize, paint);
            canvas.drawCircle(downX, downY, curCircleSize + 20, paint);

            canvas.save();
            canvas.translate(downX - 30f, downY - 30f);
            if (downX > getWidth() / 2) {
                drawRightArrow(canvas, 60f, 60f);
            } else {
                drawLeftArrow(canvas, 60f, 60);
            }
            canvas.restore();

            // Once fade is pinned at 100 this alpha is 0, so the fading rings are invisible for
            // the whole shrink phase.
            paint.setAlpha((int) (255 * (1.0f - fade / 100f)));
            canvas.drawCircle(downX, downY, curCircleSize + growth, paint);
            canvas.drawCircle(downX, downY, curCircleSize + 40 + growth, paint);
            canvas.restore();
        }
    }

    /**
     * Traces a closed outline in an x by y box: a tail band from y/4 to 3y/4 on the left half and
     * a head with its tip at (x, y/2).
     */
    private void drawRightArrow(Canvas canvas, float x, float y) {
        Path arrow = new Path();

        arrow.moveTo(0, y / 4);
        arrow.lineTo(x / 2, y / 4);
        arrow.lineTo(x / 2, 0);
        arrow.lineTo(x, y / 2);
        arrow.lineTo(x / 2, y);
        arrow.lineTo(x / 2, 3 * y / 4);
        arrow.lineTo(0, 3 * y / 4);
        arrow.lineTo(0, y / 4);

        canvas.drawPath(arrow, paint);
    }

    /**
     * Mirror of drawRightArrow, with the tip at (0, y/2) and the tail band on the right half.
     */
    private void drawLeftArrow(Canvas canvas, float x, float y) {
        Path arrow = new Path();
        arrow.moveTo(0, y / 2);
        arrow.lineTo(x / 2, 0);
        arrow.lineTo(x / 2, y / 4);
        arrow.lineTo(x, y / 4);
        arrow.lineTo(x, 3 * y / 4);
        arrow.lineTo(x / 2, 3 * y / 4);
        arrow.lineTo(x / 2, y);
        arrow.lineTo(0, y / 2);
        canvas.drawPath(arrow, paint);
    }

    public interface ScrollListener {
        /**
         * 左右上下
         */
        void onSwipeUp();
        void onSwipeDown();
        void onSwipeRight();
        void onSwipeLeft();

        /**
         * 左右点击
         */
        void onLeftTap();
        void onRightTap();
    }
}
