/*
 * Hosts a single fragment container under a toolbar with an Up arrow, and starts by showing
 * GroupListFragment through ActivityHelper. Fragments can push further fragments through
 * addFragment. When the screen comes back, onResume recreates the group list if reloadPending is
 * set, and redraws through the helper after a theme change.
 */
package zoz.reciteword.frame.remember;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.ActivityHelper;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.frame.listener.ActivityListener;

public class GlanceActivity extends BaseActivity {
	/**
	 * When true at the next onResume, the group list is replaced with a new instance and the flag
	 * is cleared.
	 */
	private boolean reloadPending;
	private ActivityHelper helper;

	private ActivityListener callback = new ActivityListener() {

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_fragment);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// titleView is not declared in this class, so it is a field inherited from the base
		// activity.
		titleView = (TextView) findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		helper = new ActivityHelper(this);
		helper.replaceFragment(new GroupListFragment());
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLogger.onResume(this);
		if (reloadPending) {
			helper.replaceFragment(new GroupListFragment());
			reloadPending = false;
		}
		if (ThemeManager.getInstance(this).needsRefresh(this)) {
			// The refresh mark is cleared before helper.refresh() runs, so one theme change causes
			// only one redraw.
			ThemeManager.getInstance(this).clearRefresh(this);
			helper.refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLogger.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is deliberately not saved
	}
	
	/**
	 * Up is left to the shown fragment: the group list closes the screen, a word list returns to
	 * the group list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for home lets the event pass on to the fragments' own
		// onOptionsItemSelected. Every other item goes to the normal activity handling.
		return item.getItemId() != android.R.id.home && super.onOptionsItemSelected(item);
	}

	/**
	 * Lets a shown fragment put another fragment on screen through the shared helper.
	 */
	public void addFragment(Fragment fragment){
		helper.addFragment(fragment);
	}

}
