/*
 * Binds NewWord objects to sound_list_item_layout rows showing keyword, bracketed phonetic text
 * and explanation, plus three tap targets. Every target is tagged with the NewWord itself rather
 * than a position, so each listener reads the word straight off the clicked view. The real-voice
 * button plays the keyword's sound through WordUtil, the record button plays a saved file through
 * playRecording, and the record icon receives the listener given to the constructor.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.StorageHelper;

/**
 * Adapter for rows that play a word's pronunciation or the user's own recording. Taps on the
 * record icon go to the record listener SoundActivity passes.
 */
public class SoundListAdapter extends BaseAdapter {

    private Context context;
    private List<NewWord> words;
    private final Typeface typeface;
    private View.OnClickListener emptyClickListener;
    /**
     * Plays the user's recording for the tagged word through playRecording.
     */
    private View.OnClickListener recordPlayListener;
    /**
     * Plays the keyword's pronunciation through WordUtil.
     */
    private View.OnClickListener realVoiceListener;
    /**
     * Supplied by the caller and attached to every row's record icon; its work is not done here.
     */
    private View.OnClickListener soundRecordListener;

    public SoundListAdapter(Context context, List<NewWord> words,
                            View.OnClickListener recordListener) {
        emptyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        // Built before this.context is assigned below; that is harmless because the field is read
        // only when a click happens, after construction has finished.
        realVoiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewWord word = (NewWord) v.getTag();
                WordUtil.playSound(SoundListAdapter.this.context, word.getKeyword());
            }
        };
        recordPlayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewWord word = (NewWord) v.getTag();
                playRecording(v, word.getKeyword());
            }
        };
        this.words = words;
        this.context = context;
        this.soundRecordListener = recordListener;
        // Loaded once and set on each new row's phonetic view.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "font/segoeui.ttf");
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return getWord(position);
    }

    public NewWord getWord(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids name slots rather than words.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SoundListHolder holder;
        // Only a new row inflates the layout and caches its views; a recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            holder = new SoundListHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sound_list_item_layout, null);
            holder.keywordView = (TextView) convertView.findViewById(R.id.sound_keyword);
            holder.phoneticView = (TextView) convertView.findViewById(R.id.sound_word_ps);
            holder.explanationView = (TextView) convertView.findViewById(R.id.sound_word_explain);
            holder.realVoiceButton = (TextView) convertView.findViewById(R.id.sound_word_play_real_voice);
            holder.recordButton = (TextView) convertView.findViewById(R.id.sound_word_play_record);
            holder.recordIcon = (ImageView) convertView.findViewById(R.id.sound_record);

            holder.phoneticView.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (SoundListHolder) convertView.getTag();
        }
        NewWord word = getWord(position);
        holder.keywordView.setText(word.getKeyword());
        holder.phoneticView.setText(word.getBracketedPs());
        holder.explanationView.setText(word.getExplanation());
        // Tagging with the word itself means a recycled row's buttons always point at the word now
        // shown.
        holder.recordIcon.setTag(word);
        holder.recordButton.setTag(word);
        holder.realVoiceButton.setTag(word);
        // Listeners are set on every bind, but each is the same instance, so this only repeats the
        // same assignment.
        holder.recordIcon.setOnClickListener(soundRecordListener);
        holder.realVoiceButton.setOnClickListener(realVoiceListener);
        holder.recordButton.setOnClickListener(recordPlayListener);
        return convertView;
    }

    /**
     * Plays the file at recordVoiceDir + keyword, e.g. "apple" gives recordVoiceDir + "apple".
     * No separator is added, so the constant has to carry it.
     */
    private void playRecording(View v, String word) {
        // A new player per tap; every path below releases it, either at once on a missing file or
        // error, or when playback completes.
        final MediaPlayer mediaPlayer = new MediaPlayer();
        String fileName = StorageHelper.recordVoiceDir + word;
        File file = new File(fileName);
        // A missing file shakes the tapped view and releases the unused player right away.
        if (!file.exists()) {
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            mediaPlayer.release();
            return;
        }
        try {
            // Registered before start so the player is stopped and freed as soon as playback ends.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            });
            mediaPlayer.setDataSource(fileName);
            // prepare() is synchronous and reads the file on the calling thread before start() can
            // begin playback.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Caches one row's views so findViewById runs only when the row is first inflated.
     */
    class SoundListHolder {
        private TextView keywordView;
        private TextView phoneticView;
        private TextView explanationView;
        private ImageView recordIcon;
        private TextView realVoiceButton;
        private TextView recordButton;
    }
}
