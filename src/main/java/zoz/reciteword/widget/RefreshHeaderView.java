/*
 * Wraps an inflated refresh header layout (arrow, progress bar, hint and time labels) behind the
 * PullDownElastic interface, so a pull-down container can show, hide, animate and relabel it
 * through setters without touching the views. Every child view is looked up once in the
 * constructor, and the reported header height is a fixed 50 dp converted to pixels.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import zoz.reciteword.R;

/**
 * 下拉刷新的时候显示的视图
 */
public class RefreshHeaderView implements PullDownElastic {
    private Context context;
    private TextView hintText, timeText;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private View view;
    private int headerHeight;

    public RefreshHeaderView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with a null root means the layout parameters of the layout's root element are
        // not applied; the container that adds this view decides how it is sized.
        view = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
        arrowImageView = (ImageView) view.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) view.findViewById(R.id.head_progressBar);
        hintText = (TextView) view.findViewById(R.id.refresh_hint);
        timeText = (TextView) view.findViewById(R.id.refresh_time);

        // Fixed rather than measured, so the height is available even before the header has been
        // laid out.
        headerHeight = dp2px(context, 50);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 50 dp at density 2.75 gives 137.5
     * + 0.5 = 138 px.
     */
    public static int dp2px(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public void setArrowVisibility(int visibility) {
        arrowImageView.setVisibility(visibility);
    }

    @Override
    public void setItemIndexAnimated(int index, boolean animate) {

    }

    @Override
    public void startAnimation(Animation animation) {
        arrowImageView.startAnimation(animation);
    }

    @Override
    public void clearAnimation() {
        arrowImageView.clearAnimation();
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void setHintText(String text) {
        hintText.setText(text);
    }

    @Override
    public void setTimeVisibility(int visibility) {
        timeText.setVisibility(visibility);
    }

    @Override
    public void setTimeText(String text) {
        timeText.setText(text);
    }
}
