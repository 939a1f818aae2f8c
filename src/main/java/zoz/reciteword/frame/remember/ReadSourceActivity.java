/*
 * Lists the reading sources named in AppConstants.rssNames. Tapping the row at a position opens
 * ReadArticlListActivity with rssUrls and rssNames at that same position. The two arrays must
 * therefore stay aligned by index, and rssUrls must be at least as long as rssNames.
 */
package zoz.reciteword.frame.remember;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import zoz.reciteword.R;
import zoz.reciteword.common.AppConstants;
import zoz.reciteword.frame.base.BaseActivity;

public class ReadSourceActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_source_layout);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		titleView.setText(getString(R.string.read));
		ListView listView = (ListView) findViewById(R.id.read_source_list);
		listView.setAdapter(new SourceAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ReadSourceActivity.this, ReadArticlListActivity.class);
				// The row position indexes both arrays, so the name and the URL at one index must
				// belong to the same feed.
				intent.putExtra("link", AppConstants.rssUrls[position]);
				intent.putExtra("title", AppConstants.rssNames[position]);
				startActivity(intent);
			}
		});

	}

	class SourceAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getSourceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// The row count comes from rssNames alone, so a shorter rssUrls would fail on a tap of
			// the extra rows.
			return AppConstants.rssNames.length;
		}

		public String getSourceAt(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when there is no recycled one. The text is set again for
			// every position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.simple_list_item_layout, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.simple_text);
			textView.setText(AppConstants.rssNames[position]);
			return convertView;
		}
	}
}
