/*
 * Slides a view in or out at the left edge by moving its RelativeLayout left margin between minus
 * a width and zero. Each frame asks for a new layout.
 */
package zoz.reciteword.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Slides a view by changing its left margin.
 */
public class LeftSlideAnimation extends Animation {
    private int mWidth;
    private View mView;
    private RelativeLayout.LayoutParams params;
    private int direction;

    /**
     * @param direction 0 slides the view in, 1 slides it out.
     */
    public LeftSlideAnimation(View view, int targetWidth, int direction) {
        mView = view;
        // A targetWidth of 0 means the view's own measured width is used instead.
        mWidth = targetWidth;
        if (mWidth == 0) {
            // Measuring with 0 specs, which is UNSPECIFIED mode, gives the view's natural width
            // even before it has been laid out.
            mView.measure(0, 0);
            mWidth = mView.getMeasuredWidth();
        }
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        this.direction = direction;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1f) {
            if (direction == 0) {
                // Sliding in runs the margin from -mWidth up to 0. With mWidth 200 at time 0.5 it
                // is -200 + 100 = -100; sliding out runs from 0 down to -200.
                params.leftMargin = -mWidth + (int) (mWidth * interpolatedTime);
            } else {
                params.leftMargin = -(int) (mWidth * interpolatedTime);
            }
            mView.requestLayout();
        } else {
            // At time 1 the margin is pinned to its end value: 0 after sliding in, or -mWidth
            // after sliding out, which leaves the view a full width past the left edge.
            if (direction == 0) {
                params.leftMargin = 0;
                mView.requestLayout();
            } else {
                params.leftMargin = -mWidth;
                mView.requestLayout();
            }
        }
    }
}
