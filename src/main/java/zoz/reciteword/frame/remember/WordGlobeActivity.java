/*
 * Bare activity that runs only the base onCreate and sets no content view.
 */
package zoz.reciteword.frame.remember;

import android.app.Activity;
import android.os.Bundle;

public class WordGlobeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
