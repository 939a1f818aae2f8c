/*
 * Slides a view in or out at the right edge by moving its RelativeLayout right margin between
 * minus a width and zero. Each frame asks for a new layout.
 */
package zoz.reciteword.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Slides a view by changing its right margin.
 */
public class RightSlideAnimation extends Animation {
    private int mWidth;
    private View mView;
    private RelativeLayout.LayoutParams params;
    private int direction;

    /**
     * @param direction 0 slides the view in, 1 slides it out.
     */
    public RightSlideAnimation(View view, View topView, int direction) {
        mView = view;
        // The slide distance is topView's natural width, measured with UNSPECIFIED 0 specs. Only
        // when that is 0 does the animated view's own width serve.
        topView.measure(0, 0);
        mWidth = topView.getMeasuredWidth();
        if (mWidth == 0) {
            view.measure(0, 0);
            mWidth = view.getMeasuredWidth();
        }
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        this.direction = direction;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1f) {
            if (direction == 0) {
                // Sliding in with a width of 300 at time 0.25 gives -300 + 75 = -225. Sliding out
                // runs from 0 down to -300.
                params.rightMargin = -mWidth + (int) (mWidth * interpolatedTime);
            } else {
                params.rightMargin = -(int) (mWidth * interpolatedTime);
            }
            mView.requestLayout();
        } else {
            // At time 1 the margin is pinned to exactly 0 or -mWidth.
            if (direction == 0) {
                params.rightMargin = 0;
                mView.requestLayout();
            } else {
                params.rightMargin = -mWidth;
                mView.requestLayout();
            }
        }
    }
}
