/*
 * Hosts the spelling exercise and picks its fragment from the actual screen orientation. Landscape
 * gets WriteFragment with the toolbar hidden. Portrait gets WriteFragment2 with a toolbar and
 * receives hardware key releases through KeyInputCallback. A stored preference decides whether the
 * orientation is locked, and it is applied before the activity is created. Enter and Space are
 * consumed here in both orientations and never reach the views.
 */
package zoz.reciteword.frame.remember;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.util.Logger;

public class WriteActivity extends BaseActivity
{
    /**
     * Implemented by the portrait fragment to receive typed characters and deletions; the cast
     * below fails if WriteFragment2 doesn't implement it.
     */
    interface KeyInputCallback
    {
        public void inputChar(char keyDown);
        public void deleteChar();
    }

    /**
     * Stays null in landscape, so keys are forwarded only in portrait.
     */
    private KeyInputCallback inputCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The preference holds an ActivityInfo orientation constant; the sensor default lets the
        // screen rotate freely.
        int lockScreenMode = getSharedPreferences("USER_DATA", MODE_PRIVATE)
                .getInt("SETTING_WRITE_LOCK_SCREEN", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(lockScreenMode);

        super.onCreate(savedInstanceState);

        // Pan mode shifts the window to keep the focused field visible instead of resizing the
        // layout when a soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.write_layout);

        // Branches on the orientation actually in effect, which may differ from the stored
        // preference when it allows rotation.
        int configOrientation = getResources().getConfiguration().orientation;
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);

        Fragment writeFragment;
        if (Configuration.ORIENTATION_LANDSCAPE == configOrientation)
        {
            writeFragment = new WriteFragment();
            toolbar.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
        else
        {
            writeFragment = new WriteFragment2();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            titleView.setText(getString(R.string.remember_write));
            inputCallback = (KeyInputCallback)writeFragment;
        }
        // Replace, not add: after a rotation the fragment restored by the FragmentManager is
        // dropped, so only the one for the new orientation is shown and takes the keys.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.write_layout, writeFragment);
        transaction.commit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Logger.logDebug("zoz", "event = " + event);
        if (inputCallback != null)
        {
            // Only key releases are forwarded, so each press reaches the fragment once.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                // Applying the meta state folds in Shift, so Shift plus A yields 'A' (65) rather
                // than 'a' (97).
                int key = event.getUnicodeChar(event.getMetaState());
                Logger.logDebug("zoz", " tt key = " + key + "  " + (char)key);
                // Printable ASCII from space (32) to tilde (126); a space is forwarded here even
                // though the event itself is consumed below.
                if (key >= '\u0020' && key <= '\u007e')
                {
                    Logger.logDebug("zoz", "key = " + key + "  " + (char)key);
                    inputCallback.inputChar((char)key);
                }
                else if (KeyEvent.KEYCODE_DEL == event.getKeyCode())
                {
                    inputCallback.deleteChar();
                }
            }
        }

        // Both press and release of Enter or Space are swallowed, so super never dispatches them.
        if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() || KeyEvent.KEYCODE_SPACE == event.getKeyCode())
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
