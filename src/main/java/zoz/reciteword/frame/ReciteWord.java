/*
 * Sets up the home screen, whose four buttons each start one section activity. It also creates an
 * English and a Chinese speech engine, kept in static fields together with their readiness flags.
 * Both engines are shut down in onDestroy.
 */
package zoz.reciteword.frame;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Locale;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.frame.dict.DictActivity;
import zoz.reciteword.frame.remember.RememberActivity;
import zoz.reciteword.frame.setting.SettingActivity;
import zoz.reciteword.frame.wordbook.WordBookActivity;

/**
 * The home screen: starts the speech engines that the study screens use and opens the sections.
 */
public class ReciteWord extends BaseActivity implements View.OnClickListener {
    /** English engine. */
    public static TextToSpeech tts;
    /** Chinese engine, for explanations and sentences. */
    public static TextToSpeech chineseTts;
    /**
     * Stays false until the English engine's asynchronous init reports success and US English is
     * accepted; a failed init or an unsupported language leaves it false.
     */
    public static boolean ttsReady;
    public static boolean chineseTtsSupported;
    /** True while the one-time "voice problem" toast is still due. */
    public static boolean voiceProblemNotified = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recite_word);
        findViewById(R.id.home_remember).setOnClickListener(this);
        findViewById(R.id.home_wordbook).setOnClickListener(this);
        findViewById(R.id.home_dict).setOnClickListener(this);
        findViewById(R.id.home_setting).setOnClickListener(this);
        // The engine starts binding here and calls onInit later, so both flags are false until
        // their callbacks have run.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // setLanguage returns LANG_AVAILABLE or a higher code when the language can be
                // used, and a negative code when its data is missing or it is unsupported. The
                // test >= LANG_AVAILABLE therefore accepts every usable case.
                ttsReady = status == TextToSpeech.SUCCESS && tts.setLanguage(Locale.US) >= TextToSpeech.LANG_AVAILABLE;
            }
        });
        chineseTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                chineseTtsSupported = status == TextToSpeech.SUCCESS && chineseTts.setLanguage(Locale.CHINESE) >= TextToSpeech.LANG_AVAILABLE;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Class<?> section = null;
        switch (v.getId()) {
            case R.id.home_remember:
                section = RememberActivity.class;
                break;
            case R.id.home_wordbook:
                section = WordBookActivity.class;
                break;
            case R.id.home_dict:
                section = DictActivity.class;
                break;
            case R.id.home_setting:
                section = SettingActivity.class;
                break;
        }
        // A click from any other view leaves section null and starts nothing.
        if (section != null) {
            startActivity(new Intent(this, section));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tts.shutdown();
        chineseTts.shutdown();
    }
}
