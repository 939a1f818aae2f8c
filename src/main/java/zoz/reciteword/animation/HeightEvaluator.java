/*
 * Drives a view's height from an integer animation: each evaluate call interpolates between start
 * and end, writes the result into the view's layout params height and returns it unchanged.
 */
package zoz.reciteword.animation;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.IntEvaluator;

/**
 * 高度值计算器。根据当前值进行调整view的高度。
 */
public class HeightEvaluator extends IntEvaluator {

	private View view;

	public HeightEvaluator(View view) {
		this.view = view;
	}

	@Override
	public Integer evaluate(float fraction, Integer startValue,
			Integer endValue) {
		int num = super.evaluate(fraction,
				startValue, endValue);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = num;
		view.setLayoutParams(params);
		return num;
	}

}
