/*
 * Shows one article, whose link and title arrive as intent extras, in a WebView. onCreate derives
 * a base URL from the link; a link without "//" is loaded directly. Otherwise LoadArticleTask
 * downloads the page. If ArticleParser has a parser for the link, the task extracts the article,
 * looks up dictionary words in it, adds a word table and wraps everything in a new page. The page
 * is loaded against the base URL. Script in the page calls JSInterface.addWord, which opens a
 * dialog that saves the word as a NewWord.
 */
package zoz.reciteword.frame.remember;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.network.UrlFetcher;
import zoz.reciteword.util.StringUtils;

public class ReadArticleActivity extends BaseActivity {
	private LoadArticleTask loadTask;

	private WebView webView;
	private String articleLink;
	private String articleTitle;
	private View loadingView;
	/**
	 * Null until a loaded article has related dictionary words. It is written by the background
	 * task and read by addWord on the WebView's bridge thread.
	 */
	private List<DictWord> dictWords;
	private String baseUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_article_layout);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		articleLink = getIntent().getStringExtra("link");
		articleTitle = getIntent().getStringExtra("title");
		titleView.setText(getString(R.string.read_content));
		webView = (WebView) findViewById(R.id.read_article_webview);
		// Color 0 is fully transparent, so the layout's background shows through the page.
		webView.setBackgroundColor(0);
		loadingView = findViewById(R.id.loading_layout);
		WebSettings webSettings = webView.getSettings();
		// Script must be enabled for the page to reach the object registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		int fontSize = 18;
		webSettings.setDefaultFontSize(fontSize);
		// "JSInterface" is the global name the page's script uses to call addWord.
		webView.addJavascriptInterface(new JsBridge(this), "JSInterface");
		if (articleLink.startsWith("http://www.chinadaily.com.cn/")) {
			baseUrl = "http://www.chinadaily.com.cn/";
		} else if (articleLink.startsWith("http://www.i21st.cn/")) {
			baseUrl = "http://www.i21st.cn/";
		} else if (articleLink.startsWith("http://www.bbc.co.uk/")) {
			baseUrl = "http://www.bbc.co.uk/";
		} else if (articleLink.contains("//")) {
			String[] parts = articleLink.split("//");
			String domain = parts[1].substring(0, parts[1].indexOf("/") + 1);
			baseUrl = parts[0] + "//" + domain;
		}
		// baseUrl stays empty only when the link has no "//", and then the page is loaded as it
		// is.
		if (StringUtils.isEmpty(baseUrl)) {
			webView.loadUrl(articleLink);
		} else {
			loadTask = new LoadArticleTask();
			loadTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

	private void loadHtml(String html) {
		// Relative links and images in the built page resolve against baseUrl; no history URL is
		// recorded.
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	class JsBridge {
		private Activity mContext;

		public JsBridge(Activity context) {
			this.mContext = context;
		}

		/**
		 * Only the first DictWord whose keyword matches exactly, with case counted, opens the
		 * dialog. Unknown words, or no word list, do nothing.
		 */
		@JavascriptInterface
		public void addWord(String word) {
			if (dictWords != null && !dictWords.isEmpty()) {
				for (final DictWord w : dictWords) {
					if (w.getKeyword().equals(word)) {
						// The page calls in on the WebView's bridge thread; dialogs belong on the UI thread.
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAddWordDialog(w);
							}
						});
						break;
					}
				}
			}
		}
	}

	/**
	 * Pre-fills the keyword and explanation. The user can edit the explanation before saving.
	 */
	private void showAddWordDialog(final DictWord dictWord) {
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_conent_add_word, null);
		final TextView keyword = (TextView) dialogView.findViewById(R.id.add_keyword_view);
		final EditText explain = (EditText) dialogView.findViewById(R.id.add_explain_view);
		keyword.setText(dictWord.getKeyword());
		explain.setText(dictWord.getExplanation());
		new AlertDialog.Builder(this).setTitle(R.string.str_add).setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String explanation = explain.getText().toString().trim();
				// An explanation that is empty after trimming saves nothing and shows a toast. The
				// dialog is dismissed either way.
				if (!explanation.equals("")) {
					NewWord word = new NewWord();
					word.setKeyword(dictWord.getKeyword());
					word.setPs(dictWord.getPs());
					word.setExplanation(explanation);
					// The new word keeps the dictionary entry's keyword and phonetic, the edited
					// explanation and the current time.
					word.setAddTime(System.currentTimeMillis());
					WordUtil.addWord(ReadArticleActivity.this, word);
					EventLogger.logEvent(ReadArticleActivity.this, "add_word_from_search");
				} else {
					Toast.makeText(ReadArticleActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	class LoadArticleTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return buildContent(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showContent(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
		}

		protected String buildContent(String... params) {
			// Without a parser for the link, this fetched page is returned unchanged and shown as
			// downloaded.
			String html = UrlFetcher.fetchUrl(articleLink);
			ArticleParser parser = ArticleParser.parserForUrl(articleLink);
			if (parser != null) {
				String article = parser.extractArticle(html);
				List<DictWord> relatedWords = parser.lookupDictWords(ReadArticleActivity.this, article);
				// dictWords is replaced only when the lookup finds words, so addWord sees only
				// words from an article that had some.
				if (relatedWords != null && !relatedWords.isEmpty()) {
					dictWords = relatedWords;
					article = parser.decorateWithWordTable(article, relatedWords);
				}
				html = parser.buildHtmlPage(articleLink, articleTitle, article);
			}
			return html;
		}

		protected void showContent(String content) {
			super.onPostExecute(content);
			loadingView.setVisibility(View.GONE);
			// A null or empty result, for example a failed download, shows a loading-error toast
			// instead of a page.
			if (!StringUtils.isEmpty(content)) {
				loadHtml(content);
			} else {
				Toast.makeText(ReadArticleActivity.this, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
