package zoz.reciteword.frame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zoz.reciteword.R;

/**
 * Rows of the multiple-choice quiz: the option text and an indicator (a dot, a tick once the
 * option was found right). It shows the caller's array, whose contents change in place.
 */
public class AnswerAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] options;
    private final int rowLayout;

    public AnswerAdapter(Context context, String[] options) {
        this(context, options, R.layout.quiz_answer_list_row);
    }

    protected AnswerAdapter(Context context, String[] options, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.options = options;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(rowLayout, parent, false);
            // Remember the row's own colour, so a reused row loses the green of a right answer.
            convertView.setTag(((TextView) convertView.findViewById(R.id.anser_list_row_textview)).getTextColors());
        }
        TextView textView = convertView.findViewById(R.id.anser_list_row_textview);
        textView.setText(options[position]);
        textView.setTextColor((ColorStateList) convertView.getTag());
        return convertView;
    }
}
