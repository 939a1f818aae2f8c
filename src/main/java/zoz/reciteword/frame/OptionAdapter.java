package zoz.reciteword.frame;

import android.content.Context;

import zoz.reciteword.R;

/**
 * Rows of the single-choice quiz: the option text. It shows the caller's array, whose contents
 * change in place.
 */
public class OptionAdapter extends AnswerAdapter {
    public OptionAdapter(Context context, String[] options) {
        super(context, options, R.layout.quiz_option_list_row);
    }
}
