/*
 * Turns a one-finger drag into an angle in degrees around the view's top-right corner on screen.
 * onLayout records that pivot, onTouchEvent converts raw touch points with angleOf and passes the
 * turn to rotator, and RotationListener, registered on rotator in init, hands a value read back
 * from it, with the parent view, to com.b.c.a_2.b. downAngle and currentAngle survive between
 * gestures, so each drag continues from the turn the last one reached.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.a.a.d;

import zoz.reciteword.util.DefaultTicker;

public class RotatableView extends FrameLayout {
    private double downAngle;
    private double currentAngle;
    private com.a.a.a_2 engine;
    private d rotator;
    private RotationListener listener;

    private float touchSlop;

    private float currentY;
    private float currentX;
    private float downX;
    private float downY;

    private int[] screenLocation = new int[2];
    private int centerX;
    private int centerY;
    private int width;
    private int height;

    public RotatableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        engine = DefaultTicker.create();
        listener = new RotationListener();
        init(context);
    }

    public RotatableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        engine = DefaultTicker.create();
        listener = new RotationListener();
        init(context);
    }

    private void init(Context context) {
        rotator = engine.b();
        rotator.a(listener);

        ViewConfiguration cfg = ViewConfiguration.get(context);
        touchSlop = cfg.getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // The angle at touch-down, plus the turn already reached (downAngle - currentAngle
                // of the last drag), is the reference point. Each move passes that turn plus the
                // total turn since the finger went down, not the step since the previous move.
                double touchAngle = angleOf(downX, downY);
                // Example: the last drag left downAngle 10 and currentAngle -20, a turn of 30;
                // touching down at 5 degrees gives downAngle 35 and currentAngle 5, so a move that
                // stays at 5 passes 30 again.
                downAngle = touchAngle + downAngle - currentAngle;
                currentAngle = touchAngle;
                // Keeps ancestors from taking the drag while the finger is down; up or cancel
                // lifts this again.
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getRawX();
                currentY = event.getRawY();
                currentAngle = angleOf(currentX, currentY);
                rotator.b(downAngle - currentAngle);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                break;
            default:
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        // Screen coordinates, to match the getRawX and getRawY values that angleOf compares
        // against the pivot.
        getLocationOnScreen(screenLocation);
        // pivot is the view's top-right corner on screen
        centerX = screenLocation[0] + width;
        centerY = screenLocation[1];
    }

    /**
     * The result lies within -90 to 90 degrees: a point 100 px left of and 100 px below the pivot
     * gives atan(-1) = -45. The division is in float, so a point level with the pivot yields ±90
     * rather than an exception.
     */
    private double angleOf(float x, float y) {
        return Math.atan((x - centerX) / (y - centerY)) * 180 / Math.PI;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming every event keeps touches from reaching child views, so all handling goes
        // through onTouchEvent.
        return true;
    }

    private class RotationListener extends com.a.a.c {
        @Override
        public void a(d animator) {
            float angle = (float) animator.b();
            if (animator.a().equals(rotator.a())) {
                com.b.c.a_2.b((View) getParent(), angle);
            }
        }
    }
}
