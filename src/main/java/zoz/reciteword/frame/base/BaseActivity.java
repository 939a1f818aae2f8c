/*
 * Base screen that the app's activities extend. On create it matches the app-wide night mode to
 * the stored user preference. It collects Rx subscriptions that are all cancelled when the screen
 * is destroyed. It sends the hardware volume keys to the media stream, makes Back pop the fragment
 * back stack before closing the screen, and copies setTitle calls into an optional custom title
 * view that subclasses assign.
 */
package zoz.reciteword.frame.base;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import rx.subscriptions.CompositeSubscription;

import zoz.reciteword.util.UserPrefs;

public class BaseActivity extends AppCompatActivity {

    /**
     * Optional custom title label. When a subclass assigns it, both setTitle overloads also write
     * into it; otherwise only the framework title changes.
     */
    protected TextView titleView;
    /**
     * Subclasses add their Rx subscriptions here so onDestroy can cancel them all at once.
     */
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the app's night mode in line with the user's setting
        boolean nightMode = UserPrefs.isNightMode();
        // Masking keeps only the night bits, so uiMode equals UI_MODE_NIGHT_YES exactly when the
        // screen is already dark. The default night mode changes only on a mismatch: a preference
        // of true with uiMode UI_MODE_NIGHT_NO switches to MODE_NIGHT_YES, and when the two agree
        // nothing is set.
        final int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode && uiMode != Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (!nightMode && uiMode == Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every subscription collected during the screen's life, so their work stops with
        // the screen.
        subscriptions.unsubscribe();
    }

    private void volumeUp() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // FLAG_SHOW_UI makes the system show its volume panel while the music stream changes.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    private void volumeDown() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so the system does not also adjust its own
        // default stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back undoes fragment transactions one at a time and closes the screen only once the
            // back stack is empty.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
                return true;
            } else {
                finish();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Up arrow that the screens show closes them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
        if(titleView != null) {
            titleView.setText(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
