/*
 * Supplies the item count, the text and the item views for a wheel of consecutive integers from
 * minValue to maxValue. getItemText maps an index to minValue + index and formats it. getItem
 * builds a fresh view on each call and writes that text into the first TextView found depth-first,
 * leaving it blank for a negative index.
 */
package zoz.reciteword.widget.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Items min..max (inclusive) shown through a format such as "Unit%d" or "%02d".
 */
public class NumericWheelAdapter {
    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    /**
     * Zero means no layout was set, and getItem then builds a bare TextView instead.
     */
    private int itemResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    /** Layout of one item: a TextView, or a layout whose first TextView shows the text. */
    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public int getItemsCount() {
        // Clamped so that a max below min gives an empty wheel rather than a negative count; for
        // example 5..3 gives max(0, -1) = 0.
        return Math.max(0, maxValue - minValue + 1);
    }

    public CharSequence getItemText(int index) {
        int value = minValue + index;
        // Locale.US keeps the digits ASCII whatever the device locale is, and a null format falls
        // back to plain decimal; with min 0, index 7 and "%02d" the text is "07".
        return format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
    }

    View getItem(int index, ViewGroup parent) {
        View view;
        if (itemResource != 0) {
            view = LayoutInflater.from(context).inflate(itemResource, parent, false);
        } else {
            view = new TextView(context);
        }
        TextView text = findText(view);
        if (text != null) {
            // A negative index marks an empty slot past either end of the wheel, so the view is
            // still returned but shows no text.
            text.setText(index >= 0 ? getItemText(index) : "");
        }
        return view;
    }

    /**
     * Depth-first and first match wins: the view itself, then each child subtree in order, so a
     * nested TextView can be found before a later sibling's.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = findText(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
