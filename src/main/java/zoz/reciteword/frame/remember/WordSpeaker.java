/*
 * Plays a list of NewWord entries as a looping spoken sequence: each word is voiced, spelled
 * letter by letter when spelling is on, followed by its explanation when explanations are on, then
 * repeated or left for the next word. Every step is a message on one Handler (what 0 voices a word
 * or letter, 1 speaks an explanation, 2 decides the next step), and each finished MediaPlayer file
 * or TTS utterance returns through onUtteranceDone to queue the next message. Call prepare before
 * togglePlay, which then starts at a position or stops; the loop wraps to the first word until
 * stop is called.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.StorageHelper;

/**
 * 通用的英文播放模式
 * 负责单词音频的播放, 全拼和自定义发音的处理
 * 设置播放模式, 播放间隔, 播放次数, 结果处理监听
 */
public class WordSpeaker {
    private Context context;
    private TextToSpeech primaryTts;
    private TextToSpeech secondaryTts;
    private MediaPlayer player;
    private Handler handler;
    private List<NewWord> words;
    private SpeakerListener listener;

    /**
     * -1 means the whole keyword is being voiced; 0 up to keyword.length() - 1 is the letter last
     * spelled.
     */
    private int wordIndex;
    private int letterIndex;
    /**
     * Counts finished rounds of the current word; nextWord compares it with repeatLimit, and it
     * returns to 0 on stop and on each word change.
     */
    private int repeatCount;
    private int repeatLimit;
    private String keyword;
    private boolean speaking;
    /**
     * Set once the current word's explanation is queued, so shouldExplain lets it be spoken at
     * most once until the word changes or playback restarts.
     */
    private boolean explaining;
    private boolean spellEnabled;
    private boolean explainEnabled;
    /**
     * Milliseconds; half of it is the wait before each keyword and after each word's last sound,
     * e.g. 1000 gives 500 ms each.
     */
    private long interval = 1000;

    public WordSpeaker(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the constructing thread, so the speaker must be
        // built on a thread that has one, and every step then runs there in order.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {
                        String letter = (String) msg.obj;
                        playAudioFile(letter);
                        break;
                    }
                    case 1:
                        String sentence = (String) msg.obj;
                        speakSentence(sentence);
                        break;
                    case 2:
                        advance();

                        break;
                }
            }
        };
        // Copies the shared engines once; a later change to ReciteWord.tts or chineseTts is not
        // seen by this instance.
        primaryTts = ReciteWord.tts;
        secondaryTts = ReciteWord.chineseTts;
        // A no-op default lets every call site invoke the listener without a null check.
        listener = new SpeakerListener() {
            @Override
            public void onSpeakStarted(int position) {

            }

            @Override
            public void onSpeakStopped(int position) {

            }

            @Override
            public void onWordChanged(int position) {

            }

            @Override
            public void onWordSpoken(int position) {

            }

        };
        repeatCount = 0;
        repeatLimit = 1;
    }

    /**
     * 设置播放列表和播放参数
     */
    public void prepare(List<NewWord> words, long interval, int repeatLimit, boolean spellEnabled) {
        // Only stores settings; playback starts from togglePlay. words must be non-empty by
        // then, or words.get(wordIndex) throws.
        this.words = words;
        this.interval = interval;
        this.repeatLimit = repeatLimit;
        this.spellEnabled = spellEnabled;
    }

    /**
     * 设置播放间隔
     * ms为单位
     */
    public void setInterval(long ms) {
        this.interval = ms;
    }

    /**
     * 设置拼写
     */
    public void setSpellEnabled(boolean enabled) {
        spellEnabled = enabled;
    }

    /**
     * 朗读解释
     */
    public void setExplainEnabled(boolean enabled) {
        explainEnabled = enabled;
    }

    /**
     * 设置播放次数
     */
    public void setRepeatLimit(int limit) {
        this.repeatLimit = limit;
    }

    /**
     * 播放时使用的监听器
     */
    public void setListener(SpeakerListener l) {
        this.listener = l;
    }

    /**
     * 正在播放则停止, 否则从指定位置开始播放
     */
    public void togglePlay(int position) {
         if (speaking) {
             stop();
         } else {
             playFrom(position);
         }
    }

    private void playFrom(int position) {
        // Letter and explanation state are reset so the new run starts with the whole keyword
        // rather than a letter left from an earlier run.
        speaking = true;
        wordIndex = position;
        letterIndex = -1;
        explaining = false;
        listener.onSpeakStarted(position);
        speakCurrentKeyword();
    }

    public void stop() {
        speaking = false;
        repeatCount = 0;
        explaining = false;
        // Dropping pending steps keeps a queued word, explanation or advance from continuing
        // playback after speaking is false.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        if (primaryTts != null) {
            speaking = false;
            // Detaching the completion listener keeps a completion that arrives after stop from
            // calling onUtteranceDone and queuing another step.
            primaryTts.setOnUtteranceCompletedListener(null);
            primaryTts.stop();
        }
        if (secondaryTts != null) {
            secondaryTts.setOnUtteranceCompletedListener(null);
            secondaryTts.stop();
        }
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
                player = null;
            }
        }
        listener.onSpeakStopped(wordIndex);
    }

    private void advance() {
        // Order matters: remaining letters first, then the explanation, then the next round; e.g.
        // keyword "cat" with spelling on gives cat, c, a, t, then the explanation if enabled, then
        // nextWord.
        if (hasMoreLetters()) {
            spellNextLetter();
        } else if (shouldExplain()) {
            speakExplanation();
        } else {
            nextWord();
        }
    }

    /**
     * 说下个单词
     */
    private void nextWord() {
        // A round ends here; with repeatLimit 2 the same word is voiced once more before wordIndex
        // moves, and a limit of 0 or 1 moves on after every round.
        repeatCount++;
        letterIndex = -1;
        if (repeatCount >= repeatLimit) {
            repeatCount = 0;
            explaining = false;
            wordIndex++;
            // Wrapping to 0 makes the list loop until stop() is called.
            if (wordIndex >= words.size()) {
                wordIndex = 0;
            }
            listener.onWordChanged(wordIndex);
            speakCurrentKeyword();
        } else {
            speakCurrentKeyword();
        }
    }

    private void speakCurrentKeyword() {
        keyword = words.get(wordIndex).getKeyword();
        queueSpell(keyword, interval / 2);
    }

    /**
     * 遍历获取下一个字母
     */
    private void spellNextLetter() {
        letterIndex++;
        String letter = String.valueOf(keyword.charAt(letterIndex));
        queueSpell(letter, 0);
    }

    /**
     * 说解释
     */
    private void speakExplanation() {
        String sentence = words.get(wordIndex).getExplanation();
        queueExplanation(sentence, 0);
        explaining = true;
    }

    private boolean hasMoreLetters() {
        // With spelling off letterIndex stays -1 and this is false; for "cat" it is true while
        // letterIndex is -1, 0 or 1.
        return spellEnabled && letterIndex < keyword.length() - 1;
    }

    private boolean shouldExplain() {
        return explainEnabled && !explaining;
    }

    private void queueSpell(String letter, long delay) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = letter;
        handler.sendMessageDelayed(msg, delay);
    }

    private void queueExplanation(String sentence, long delay) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = sentence;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * 播放解释语句
     */
    private void speakSentence(String sentence) {
        speakSecondary(sentence);
    }


    /**
     * 播放单词或字母的音频, 没有音频文件时用tts发音
     */
    private void playAudioFile(String word) {
        // A null result means no audio file exists for the word or letter, and the primary TTS
        // speaks it instead.
        File audio = StorageHelper.extractRealVoice(context, word);
        if (audio == null) {
            speakPrimary(word); //没有音频文件, 调用tts发音
        } else {
            // The player field is replaced for each sound, so stop() reaches only the most recent
            // one.
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.stop();
                    player.release();
                    onUtteranceDone();
                }
            });
            try {
                player.setDataSource(audio.getAbsolutePath());
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that can't be played counts as done, so the sequence goes on.
                player.release();
                onUtteranceDone();
            }
        }
    }

    /**
     * 由Text To Speech对象<primaryTTs>发音
     */
    private void speakPrimary(String word) {
        if (primaryTts != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Only the spoken text carries an utterance id, so the completion listener is
            // triggered for it and not for the silence queued after it.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, word);
            primaryTts.setOnUtteranceCompletedListener(utteranceListener);
            primaryTts.speak(word, TextToSpeech.QUEUE_ADD, map);
            // With QUEUE_ADD the silence delays whatever is queued next: the full interval after
            // whole words, or a fixed 500 ms between sounds while spelling.
            if (!spellEnabled) {
                primaryTts.playSilence(interval, TextToSpeech.QUEUE_ADD, null);
            } else {
                primaryTts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            }
        } else {
            // Without an engine the step is skipped after interval / 2 by sending the advance
            // message directly, so onWordSpoken is not called for it.
            handler.sendEmptyMessageDelayed(2, interval / 2);
        }
    }

    /**
     * 由Text To Speech对象<secondaryTts>发音
     */
    private void speakSecondary(String sentence) {
        if (secondaryTts != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, sentence);
            secondaryTts.setOnUtteranceCompletedListener(utteranceListener);
            secondaryTts.speak(sentence, TextToSpeech.QUEUE_ADD, map);
            if (!spellEnabled) {
                secondaryTts.playSilence(interval, TextToSpeech.QUEUE_ADD, null);
            } else {
                secondaryTts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            }
        } else {
            handler.sendEmptyMessageDelayed(2, interval / 2);
        }
    }

    private TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            // Posting moves onUtteranceDone onto the handler's thread, since the TTS engine may
            // report completion on another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUtteranceDone();
                }
            });
        }
    };

    private void onUtteranceDone() {
        // While letters remain, the next one is spelled at once; otherwise the round's sound is
        // finished.
        if (spellEnabled && letterIndex < keyword.length() - 1) {
            handler.sendEmptyMessageDelayed(2, 0); //继续拼读下一个字母
        } else {
            // Also reached after an explanation, so with explanations on onWordSpoken fires once
            // after the word and once after the explanation.
            listener.onWordSpoken(wordIndex);
            handler.sendEmptyMessageDelayed(2, interval / 2); //本轮读完, 稍后进入下一步
        }
    }


}
