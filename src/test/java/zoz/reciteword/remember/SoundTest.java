/*
 * Tests the sound screen over three words with LIST_CAPACITY 2, so group 1 holds apple and banana
 * and group 2 holds cherry. record() taps a row's mic, writes bytes into the external cache file
 * named after the word, and returns the dialog; OK moves that take into
 * StorageHelper.recordVoiceDir, while Cancel or Back deletes it. Playback is checked through the
 * shadows of the MediaPlayer instances the screen creates.
 */
package zoz.reciteword.remember;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.remember.SoundActivity;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.widget.wheel.WheelView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.remember.StudyFixture.idle;

/** J5: Remember → Sound: play, record (OK keeps, Cancel and Back discard), play back, pick a group. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private Context ctx;
    private SoundActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Also grants RECORD_AUDIO, mounts storage and makes the app folders the recordings need.
        ctx = StudyFixture.study("apple", "banana", "cherry");
        // Written before the activity is built, so the screen splits the words into groups of 2
        // when it starts.
        ctx.getSharedPreferences("USER_DATA", 0).edit().putInt("LIST_CAPACITY", 2).commit();
        activity = Robolectric.buildActivity(SoundActivity.class, new Intent(ctx, SoundActivity.class)).setup().get();
        list = activity.findViewById(R.id.sound_list_view);
    }

    private View row(int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    /** Taps the row's mic; the take is what the recorder wrote into the cache; returns the dialog. */
    private AlertDialog record(int i) throws Exception {
        row(i, R.id.sound_record).performClick();
        String keyword = ((TextView) row(i, R.id.sound_keyword)).getText().toString();
        // The take must exist in the cache before a dialog button is pressed, because the OK path
        // moves this exact file.
        Files.write(new File(ctx.getExternalCacheDir(), keyword).toPath(), new byte[]{1, 2, 3});
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playsRecordsAndPlaysBack() throws Exception {
        // Capacity 2 limits the first group to two rows.
        assertEquals(2, list.getChildCount());
        row(0, R.id.sound_word_play_real_voice).performClick();
        // The speaker button reads the word through the home screen's speech engine.
        assertEquals("apple", shadowOf(ReciteWord.tts).getLastSpokenText());

        File kept = new File(StorageHelper.recordVoiceDir + "apple");
        record(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // After OK the three bytes sit at recordVoiceDir plus the keyword, and the cache copy is
        // gone.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(kept.toPath()));
        assertFalse(new File(ctx.getExternalCacheDir(), "apple").exists());

        record(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(new File(ctx.getExternalCacheDir(), "banana").exists());
        // Back on the dialog discards the take too, and the next recording starts cleanly.
        record(1).cancel();
        idle(0);
        assertFalse(new File(ctx.getExternalCacheDir(), "banana").exists());
        // The third take of banana, made after a Cancel and a Back, is still kept by OK.
        record(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(new File(StorageHelper.recordVoiceDir + "banana").exists());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the screen creates, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers the kept file with a 500 ms duration and no preparation delay, so the player
        // can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        row(0, R.id.sound_word_play_record).performClick();
        assertEquals(DataSource.toDataSource(kept.getPath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        new File(StorageHelper.recordVoiceDir + "banana").delete();
        // With banana's recording deleted, tapping its play button sets an animation on that
        // button.
        row(1, R.id.sound_word_play_record).performClick();
        assertNotNull(row(1, R.id.sound_word_play_record).getAnimation());
    }

    @Test
    public void groupPickerChangesTheList() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sound_action_choose_group));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) dialog.findViewById(R.id.group_pick_list)).setCurrentItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("cherry", ((TextView) row(0, R.id.sound_keyword)).getText().toString());
    }
}
