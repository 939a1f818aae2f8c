/*
 * Shows the articles of one RSS feed, whose address and title arrive as the intent extras "link"
 * and "title". LoadFeedTask downloads and parses the feed off the UI thread through fetchFeed. On
 * the UI thread it then refills the items list that ArticleAdapter and the click handler both
 * read. Tapping a row opens ReadArticleActivity with that item's link and title. A task still
 * running is cancelled in onDestroy.
 */
package zoz.reciteword.frame.remember;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.network.pojo.RSSFeed;
import zoz.reciteword.network.pojo.RSSItem;
import zoz.reciteword.network.rss.RSSContentHandler;

public class ReadArticlListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * The one list behind the adapter and the click handler. It is changed only in showResult on
	 * the UI thread, followed by notifyDataSetChanged.
	 */
	private List<RSSItem> items;
	private ArticleAdapter adapter;
	private View loadingView;
	private LoadFeedTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_article_list_layout);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ListView listView = (ListView) findViewById(R.id.read_article_listview);
		loadingView = findViewById(R.id.loading_layout);
        items = new ArrayList<>();
		adapter = new ArticleAdapter();
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.empty_view));
		listView.setOnItemClickListener(this);
		String link = getIntent().getStringExtra("link");
		titleView.setText(getIntent().getStringExtra("title"));
		loadTask = new LoadFeedTask();
		loadTask.execute(link);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With cancel(true), AsyncTask skips onPostExecute, so no views are touched after the
		// screen is gone.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter reads this same list, so a row position is directly an index into items.
		RSSItem item = items.get(position);
		Intent intent = new Intent(this, ReadArticleActivity.class);
		intent.putExtra("link", item.getLink());
		intent.putExtra("title", item.getTitle());
		startActivity(intent);
	}

	/**
	 * Any failure (bad URL, network error or parse error) is caught, and the method returns null
	 * instead of throwing.
	 */
	private RSSFeed fetchFeed(String urlString) {
		try {
			URL url = new URL(urlString);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Keep the feed from pulling in external entities
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Parser does not support these features
			}
			RSSContentHandler handler = new RSSContentHandler();
			xr.setContentHandler(handler);
			InputSource is;
            // With the charset fixed at UTF-8, the raw byte stream goes to the parser, which takes
            // the encoding from the XML declaration.
            String charset = "UTF-8";
            InputStream inputStream = url.openStream();
            if ("UTF-8".equals(charset)) {
                is = new InputSource(inputStream);
            } else {
                InputStreamReader isReader = new InputStreamReader(inputStream, "GBK");
                is = new InputSource(isReader);
            }

            // The finally block closes the stream even when parsing throws.
            try {
                xr.parse(is);
            } finally {
                inputStream.close();
            }
			return handler.getFeed();
		} catch (Exception e) {
			return null;
		}
	}

	private class LoadFeedTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written by parseFeed on the background thread and read by showResult after the task
		 * finishes.
		 */
		private RSSFeed feed;

		@Override
		protected Boolean doInBackground(String... params) {
			return parseFeed(params);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			showResult(success);
		}

		protected void showResult(Boolean success) {
			loadingView.setVisibility(View.GONE);
			// parseFeed reports success even when fetchFeed returned null, so the null and empty
			// checks are what detect a failed load.
			if (success && feed != null && !feed.getAllItems().isEmpty()) {
				items.clear();
				// For this one feed, only items whose pubDate parses to a time after the fixed
				// millisecond cutoff are kept. Items whose date fails to parse are kept as well.
				if ("http://www.i21st.cn/rss/story.xml".equals(getIntent().getStringExtra("link"))) {
					for (RSSItem item : feed.getAllItems()) {
						// Expects an English day name, then day, month name, year and time. Text
						// after the time, such as a zone, is ignored, because parse(String) only
						// needs a matching prefix.
						SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
						try {
							Date date = df.parse(item.getPubDate());
							if (date != null && date.getTime() > 1406990000000L) {
								items.add(item);
							}
						} catch (ParseException e) {
							e.printStackTrace();
							items.add(item);
						}
					}
				} else {
					items.addAll(feed.getAllItems());
				}
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(ReadArticlListActivity.this, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Returns false only when no link was passed in. A failed fetch still returns true and
		 * leaves feed null.
		 */
		protected Boolean parseFeed(String... params) {
			try {
				String link = params[0];
				feed = fetchFeed(link);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Caches a row's two text views in the row's tag, so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		private TextView title;
		private TextView subtitle;
	}

	class ArticleAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public RSSItem getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when there is no recycled view. Recycled rows already carry
			// their ViewHolder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.article_item, null);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.article_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.article_subtitle);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(getItemAt(position).getTitle());
			// The subtitle shows the pubDate string exactly as the feed gave it.
			holder.subtitle.setText(getItemAt(position).getPubDate());
			return convertView;
		}
	}
}
