/*
 * Hosts SettingFragment in a toolbar screen titled with the setting string, placed through
 * ActivityHelper.replaceFragment. The screen reports each resume and pause to EventLogger.
 */
package zoz.reciteword.frame.setting;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.ActivityHelper;
import zoz.reciteword.frame.base.BaseActivity;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {

    private ActivityHelper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        helper = new ActivityHelper(this);
        helper.replaceFragment(new SettingFragment());
    }

    @Override
    protected void onResume() {
        // Each EventLogger.onResume here has a matching EventLogger.onPause in onPause below, and
        // both run after the superclass call.
        super.onResume();
        EventLogger.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventLogger.onPause(this);
    }
}
