/*
 * Shows the review introduction screen. It uses the layout's own title view instead of the default
 * toolbar title, shows the up arrow, and reports resume and pause to EventLogger for analytics.
 */
package zoz.reciteword.frame.review;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.base.BaseActivity;

public class ReviewIntroduceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_intro_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbarTitle.setText(getString(R.string.review_introduce));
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
}
