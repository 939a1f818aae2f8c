/*
 * Wraps a RecyclerView to the size of its content. On every measure pass it measures each adapter
 * item with an unspecified spec and adds up the sizes along the scroll axis. The cross-axis size
 * comes from the first item only. onMeasure calls measureChild once per position, and measureChild
 * writes each result into the shared childSize array.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
	/**
	 * Scratch array reused for every item: [0] is the width and [1] the height, both including
	 * margins, filled by measureChild.
	 */
	private int[] childSize = new int[2];

	public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	// Sizes the list to fit its children unless the spec is exact
	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		int modeWidth = MeasureSpec.getMode(widthSpec);
		int modeHeight = MeasureSpec.getMode(heightSpec);
		int sizeWidth = MeasureSpec.getSize(widthSpec);
		int sizeHeight = MeasureSpec.getSize(heightSpec);

		int width = 0;
		int height = 0;
		for (int i = 0; i < getItemCount(); i++) {
			// Stops at the state's item count so positions the recycler does not yet know are
			// never requested.
			if (i >= state.getItemCount()) {
				break;
			}
			// An UNSPECIFIED spec lets each child report its natural size, unless its layout
			// params ask for a fixed size.
			int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			measureChild(recycler, i, widthMeasureSpec, heightMeasureSpec, childSize);

			// Worked example: a vertical list with items 40, 50 and 60 tall, where the first is
			// 300 wide, measures 150 high and 300 wide.
			if (getOrientation() == RecyclerView.HORIZONTAL) {
				width += childSize[0];
				if (i == 0) {
					height = childSize[1];
				}
			} else {
				height += childSize[1];
				if (i == 0) {
					width = childSize[0];
				}
			}
		}
		// An EXACTLY spec keeps the given size. AT_MOST and UNSPECIFIED take the summed size as it
		// is, with no clamp to the bound.
		setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? sizeWidth : width, modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height);
	}

	/**
	 * Gets the view for the position, measures it with the layout manager's padding taken into
	 * account, then adds its margins. The view is recycled afterwards so layout can reuse it.
	 */
	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
		View view = recycler.getViewForPosition(position);
		if (view != null) {
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
			view.measure(childWidthSpec, childHeightSpec);
			measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
			recycler.recycleView(view);
		}
	}
}
