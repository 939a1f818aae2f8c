package zoz.reciteword.widget.wheel;

/**
 * Told when a WheelView starts and stops moving.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
