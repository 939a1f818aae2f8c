package zoz.reciteword.widget;

import android.view.View;
import android.view.animation.Animation;

/**
 * Controller for a view returned by getView(). setItemIndexAnimated is setItemIndex with an
 * animate flag.
 */
public interface WidgetController {
    public void setItemIndex(int index);

    public void setItemIndexAnimated(int index, boolean animate);

    public View getView();

    public void startAnimation(Animation animation);

    public void setTitle(String title);

    public int getCount();

    public void setHint(String hint);

    public void refresh();

    public void removeItem(int index);

    public void setOffset(int offset);
}
