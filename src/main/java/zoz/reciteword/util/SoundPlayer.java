/*
 * Plays an audio file once on a new MediaPlayer and releases the player when playback completes or
 * loading fails; prepare is synchronous, so play blocks until the file is loaded.
 */
package zoz.reciteword.util;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class SoundPlayer {
	public static void play(File file) {
		final MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			// The listener is registered before start so the player is freed as soon as the sound
			// ends.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					mediaPlayer.stop();
					mediaPlayer.release();
				}
			});

			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (IOException e) {
			e.printStackTrace();
			// No completion will come to release a player that failed to load.
			mediaPlayer.release();
		}
	}

}
