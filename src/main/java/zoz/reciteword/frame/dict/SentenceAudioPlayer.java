/*
 * Plays a sentence audio clip from a local file, downloading the file first when no cached copy
 * exists. playAudio builds a cold Observable. On subscribe, loadCachedFile emits the cached file
 * or an error, and the error switches to a download that is written to dir/name. The resulting
 * file goes to a single MediaPlayer held in the player field. Each play releases the previous
 * player before creating a new one, so one instance plays one clip at a time.
 */
package zoz.reciteword.frame.dict;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import zoz.reciteword.network.retrofit.RetroClient;
import zoz.reciteword.util.StorageHelper;

public class SentenceAudioPlayer {

    /**
     * Player for the latest clip. It is replaced on each play, and it is public, so callers can
     * reach it to stop or release it.
     */
    public MediaPlayer player;

    public Observable<Object> playAudio(final String url, final File dir, final String name) {
        return loadCachedFile(dir, name)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends File>>() {
                    @Override
                    public Observable<? extends File> call(Throwable throwable) {
                        return RetroClient.getInstance().getService().downloadFile(url)
                                .flatMap(new Func1<ResponseBody, Observable<File>>() {
                                    @Override
                                    public Observable<File> call(ResponseBody body) {
                                        // The downloaded body is written under dir/name, and that
                                        // file is what gets played.
                                        return Observable.just(StorageHelper.writeStreamToFile(body.byteStream(), dir, name));
                                    }
                                });
                    }
                })
                .flatMap(new Func1<File, Observable<?>>() {
                    @Override
                    public Observable<?> call(File file) {
                        // Resetting and releasing the old player frees its resources and stops its
                        // clip before the new file is loaded.
                        if (player != null) {
                            player.reset();
                            player.release();
                            player = null;
                        }
                        player = new MediaPlayer();
                        try {
                            player.setDataSource(file.getAbsolutePath());
                            // prepare blocks until the file is ready, on whatever thread the
                            // subscription runs. An IOException is only printed, which leaves the
                            // new player unstarted.
                            player.prepare();
                            player.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
    }

    private Observable<File> loadCachedFile(final File dir, final String fileName) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // StorageHelper derives the cache path from dir and fileName, and the file merely
                // existing counts as a hit.
                File cacheFile = StorageHelper.getDatCacheFile(dir, fileName);
                if (cacheFile.exists()) {
                    subscriber.onNext(cacheFile);
                } else {
                    subscriber.onError(new FileNotFoundException());
                }
                subscriber.onCompleted();
            }
        });
    }
}
