/*
 * Shows BookMergeFragment inside a toolbar screen titled with the merge setting string.
 * ActivityHelper.replaceFragment places the fragment, and the built-in action bar title is turned
 * off so that only the toolbar's own TextView shows the title.
 */
package zoz.reciteword.frame.setting;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import zoz.reciteword.R;
import zoz.reciteword.frame.ActivityHelper;
import zoz.reciteword.frame.base.BaseActivity;

/**
 * 合并词库界面
 */
public class BookMergeActivity extends BaseActivity {

    private ActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.setting_merge);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        helper = new ActivityHelper(this);
        helper.replaceFragment(BookMergeFragment.newInstance());
    }
}
