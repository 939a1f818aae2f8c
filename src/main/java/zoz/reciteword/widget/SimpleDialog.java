/*
 * Dialog created with the SimpleDialog theme style and the dialog_simple layout as its content.
 */
package zoz.reciteword.widget;

import android.app.Dialog;
import android.content.Context;

import zoz.reciteword.R;

public class SimpleDialog extends Dialog {

    public SimpleDialog(Context context) {
        super(context, R.style.SimpleDialog);
        setContentView(R.layout.dialog_simple);
    }
}
