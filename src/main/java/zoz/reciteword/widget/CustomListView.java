/*
 * A ListView that stops claiming a gesture once its horizontal travel exceeds its vertical travel,
 * leaving horizontal drags to child views.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {
    private float lastX;
    private float lastY;
    private float horizontalMove;
    private float verticalMove;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 去掉边缘渐隐效果
        setFadingEdgeLength(0);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 水平移动距离大于垂直移动距离时不拦截事件，交给子View处理
     * @param ev 事件
     * @return true or false;
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Travel is summed as absolute deltas since ACTION_DOWN, so a back-and-forth drag still
        // counts toward the total. For example, moves of (8, 2) then (6, 3) give 14 against 5, so
        // this returns false and the child keeps the events; otherwise ListView's own interception
        // decides.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                horizontalMove = 0;
                verticalMove = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                float curY = ev.getY();
                horizontalMove += Math.abs(curX - lastX);
                verticalMove += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                if (horizontalMove > verticalMove) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
