package zoz.reciteword.widget;

import android.view.View;
import android.view.animation.Animation;

/**
 * Controller for a view returned by getView(). setItemIndexAnimated takes an index and an
 * animate flag.
 */
public interface PullDownElastic {
    public void setArrowVisibility(int visibility);

    public void setItemIndexAnimated(int index, boolean animate);

    public View getView();

    public void startAnimation(Animation animation);

    public void setHintText(String text);

    public int getHeaderHeight();

    public void setTimeText(String text);

    public void clearAnimation();

    public void setProgressVisibility(int visibility);

    public void setTimeVisibility(int visibility);
}
