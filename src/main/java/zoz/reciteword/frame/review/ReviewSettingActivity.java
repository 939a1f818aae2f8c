/*
 * Provides the review reminder settings, stored in the private "USER_DATA" preferences. One
 * checkbox turns reminders on or off, which starts the repeating alarm or cancels it and resets
 * the review phase. A second checkbox sets whether newly added words also go to review. A wheel
 * dialog picks the reminder time and reschedules the alarm when reminders are on. Other rows open
 * the word-selection screen, the introduction, or an immediate review. One second after creation,
 * a toast at the bottom shows how many words are waiting or says that notifications are off.
 */
package zoz.reciteword.frame.review;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.util.UiUtils;
import zoz.reciteword.widget.wheel.NumericWheelAdapter;
import zoz.reciteword.widget.wheel.WheelView;

public class ReviewSettingActivity extends BaseActivity {
	private TextView timeText;
    /**
     * hour and minute mirror the stored reminder time (default 16:30) and let the picker skip
     * writes when nothing changed.
     */
    private int hour;
    private int minute;
    private SharedPreferences preferences;
    private AlarmReceiver alarmReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_setting_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final CheckBox open = findViewById(R.id.review_setting_open);
        final CheckBox addWordReview = findViewById(R.id.review_setting_add_same_time);
        timeText = findViewById(R.id.review_setting_time);
		RelativeLayout rl = findViewById(R.id.review_setting_time_layout);
		TextView edit = findViewById(R.id.review_setting_edit);
		TextView intro = findViewById(R.id.review_setting_introduce);
		TextView now = findViewById(R.id.review_setting_review_now);

        toolbarTitle.setText(getString(R.string.remember_review));

        alarmReceiver = new AlarmReceiver();
        preferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        hour = preferences.getInt("review_time_hour", 16);
        minute = preferences.getInt("review_time_minute", 30);
        timeText.setText(formatTime(hour, minute));
        boolean openValue = preferences.getBoolean("open_review", true);
        boolean addWordValue = preferences.getBoolean("add_review_too", WordUtil.ADD_REVIEW_TOO_DEFAULT);
        open.setChecked(openValue);
        addWordReview.setChecked(addWordValue);
        open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the setting is saved before the alarm is
                // scheduled or cancelled.
                preferences.edit().putBoolean("open_review", isChecked).commit();
                if(isChecked){
                    alarmReceiver.setRepeatAlarm(ReviewSettingActivity.this);
                }else{
                    alarmReceiver.cancelAlarms(ReviewSettingActivity.this);
                    alarmReceiver.resetReviewPhase(ReviewSettingActivity.this);
                }
            }
        });

        addWordReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("add_review_too", isChecked).commit();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewSettingActivity.this, ReviewEditActivity2.class);
                startActivity(intent);
            }
        });

        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewSettingActivity.this, ReviewIntroduceActivity.class);
                startActivity(intent);
            }
        });

        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click time goes to ReviewActivity with review phase 1.
                long currentTime = System.currentTimeMillis();
				int count = WordUtil.queryReviewCount(ReviewSettingActivity.this);
				// With nothing to review, a toast is shown instead of opening an empty review.
				if (count != 0) {
					Intent intent = new Intent(ReviewSettingActivity.this, ReviewActivity.class);
					intent.putExtra("reviewPhase", 1);
					intent.putExtra("reviewCurrentTime", currentTime);
					startActivity(intent);
				}else {
					Toast.makeText(ReviewSettingActivity.this, getString(R.string.review_no_word_to_review), Toast.LENGTH_SHORT).show();
				}
            }
        });

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        showReviewToast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventLogger.onPause(this);
    }

    /**
     * Zero-pads both parts, for example hour 9 and minute 5 give "09:05".
     */
    private String formatTime(int hour, int minute){
        return String.format("%02d", hour) + ":" +String.format("%02d", minute);
    }

	private void showReviewToast() {
		String tip;
		// With notifications off the tip is the notification-switch message instead of a word count.
		if(!UiUtils.areNotificationsEnabled(this)) {
			tip = getString(R.string.review_noti_switch_close);
		}else {
			int count = 0;
			// If the query fails, the error is logged and count stays 0, so the "no words" tip is
			// shown.
			try {
				count = WordUtil.queryReviewCount(this);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("zoz", "queryReviewCount error", e);
			}
			if (count == 0) {
				tip = getString(R.string.review_toast_word_count_none);
			} else {
				tip = String.format(getString(R.string.review_toast_word_count), count);
			}
		}
		final String toastText = tip;
		// Posted one second late on the main thread's Handler.
		new Handler().postDelayed(new Runnable(){
            public void run() {
                UiUtils.showToastFromBottom(ReviewSettingActivity.this, toastText, R.id.review_settin_toast_container);
            }
        }, 1000);
	}

	protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
		Crouton.clearCroutonsForActivity(this);
    }

	private void showTimePicker() {
		View outerView = getLayoutInflater().inflate(R.layout.group_pick_layout, null);
		final WheelView hours = outerView.findViewById(R.id.group_pick_unit);
		final WheelView mins = outerView.findViewById(R.id.group_pick_list);

		// The wheels run 0–23 and 0–59 and wrap around. Because they start at 0, an item index
		// equals its value, so hour and minute can be passed straight to setCurrentItem.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");

		hourAdapter.setItemResource(R.layout.wheel_item_layout);
		minuteAdapter.setItemResource(R.layout.wheel_item_layout);
		hours.setViewAdapter(hourAdapter);
		hours.setCyclic(true);
		mins.setViewAdapter(minuteAdapter);
		mins.setCyclic(true);
		hours.setCurrentItem(hour);
		mins.setCurrentItem(minute);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.review_time);
		builder.setView(outerView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int curH = hours.getCurrentItem();
				int curM = mins.getCurrentItem();
				// Confirming an unchanged time writes nothing and leaves the alarm alone.
				if (curH != hour || curM != minute) {
					String s = formatTime(curH, curM);
					timeText.setText(s);
					preferences.edit().putInt("review_time_hour", curH).putInt("review_time_minute", curM).commit();
					hour = curH;
					minute = curM;
					boolean openValue = preferences.getBoolean("open_review", true);
					// The new time is committed before the alarm is cancelled, the phase reset and
					// the repeating alarm set again. Nothing is rescheduled while reminders are
					// off.
					if(openValue){
						alarmReceiver.cancelAlarms(ReviewSettingActivity.this);
						alarmReceiver.resetReviewPhase(ReviewSettingActivity.this);
						alarmReceiver.setRepeatAlarm(ReviewSettingActivity.this);
					}
				}
			}
		});
		builder.create().show();
	}
}
