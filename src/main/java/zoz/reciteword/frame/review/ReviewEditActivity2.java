/*
 * Lets the user choose which words to review. A side drawer lists the word books, with an extra
 * "all words" entry at position 0. Choosing the all-words entry puts ReviewEditFragment in the
 * content frame, and choosing a book puts in a WordListFragment for that book. The chosen position
 * is saved on pause and read back on create. WordListFragment loads a book's words on a background
 * AsyncTask and sorts them newest first. It pre-checks each word whose add-review time falls after
 * a one-week cutoff. Checking or unchecking a word, or using select-all or deselect-all, writes
 * the review flag back through WordUtil.
 */
package zoz.reciteword.frame.review;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.wordbook.AddTimeNewestFirstComparator;
import zoz.reciteword.frame.wordbook.WordEntry;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.UiUtils;
import zoz.reciteword.util.UserPrefs;

public class ReviewEditActivity2 extends AppCompatActivity {

	private DrawerLayout drawerLayout;
	private ListView bookListView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Shown in the toolbar while the drawer is open; currentTitle holds the book title that the
	 * drawer-closed callback restores.
	 */
	private CharSequence defaultTitle;
	private CharSequence currentTitle;
	private List<String> bookNames;
	/**
	 * A position in bookNames, so 0 is the all-words entry and a book sits one place after its
	 * index in WordUtil's list.
	 */
	private int selectedIndex;
	private BookListAdapter bookAdapter;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_edit_layout2);

		toolbar = findViewById(R.id.toolbar);
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbarTitle.setVisibility(View.GONE);
		toolbarTitle.setText(R.string.choose_book);

		currentTitle = defaultTitle = getString(R.string.choose_book);
		bookNames = WordUtil.getWorkBooks(this);
		// showBookFragment recognises this entry by comparing against this exact string, so the
		// two literals must match.
		bookNames.add(0, "全部复习单词");

		drawerLayout = findViewById(R.id.drawer_layout);
		bookListView = findViewById(R.id.left_drawer);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		bookAdapter = new BookListAdapter();
		bookListView.setAdapter(bookAdapter);
		bookListView.setOnItemClickListener(new BookItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// 箭头隐藏/显示动画
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				toolbar.setTitle(currentTitle);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				toolbar.setTitle(defaultTitle);
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		selectedIndex = UserPrefs.getReviewSelectedBook(this);
		// The saved position can exceed the list when books have gone since it was stored; for
		// example, a saved 5 with three books (size 4) falls back to 0, the all-words entry.
		if (selectedIndex >= bookNames.size()) {
			selectedIndex = 0;
		}
		selectBook(selectedIndex);
		// On recreation the fragment manager restores the previous fragment itself, so replacing
		// here only on first creation avoids building a second one.
		if (savedInstanceState == null) {
			showBookFragment(bookNames.get(selectedIndex));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UserPrefs.setReviewSelectedBook(this, selectedIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the fragment's select-all and deselect-all items while the drawer covers the list
		// they act on.
		boolean drawerOpen = drawerLayout.isDrawerOpen(bookListView);
		menu.findItem(R.id.action_select_all).setVisible(!drawerOpen);
		menu.findItem(R.id.action_deselect_all).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home-button press to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates only the drawer highlight, the stored index and the title, then closes the drawer;
	 * callers that need new content must call showBookFragment themselves.
	 */
	private void selectBook(int position) {
		bookListView.setItemChecked(position, true);
		selectedIndex = position;
		bookAdapter.notifyDataSetChanged();
		setTitle(bookNames.get(position));
		drawerLayout.closeDrawer(bookListView);
	}

	private void showBookFragment(String bookName) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (bookName.equals("全部复习单词")) {
			ReviewEditFragment reviewEditFragment = ReviewEditFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.content_frame, reviewEditFragment).commit();
			return;
		}
		Fragment fragment = new WordListFragment();
		Bundle args = new Bundle();
		// WordListFragment.onCreateView reads the book name back under this same key.
		args.putString("planet_number", bookName);
		fragment.setArguments(args);
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so the drawer-closed callback can put this title back after the drawer-open title
		// replaced it. super keeps it as the activity title, which onPostCreate puts on the toolbar.
		super.setTitle(title);
		// Also reached from WordListFragment, which sets the book name as the activity title once
		// it is created.
		currentTitle = title;
		toolbar.setTitle(currentTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the drawer has restored its state, so the toggle icon matches whether the
		// drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Each word's group key is its lowercased first character, for example "Apple" gives "a". A
	 * first character that StringUtils.hasMultiByteChars flags goes under "#". An empty keyword
	 * makes charAt(0) throw.
	 */
	private static List<WordEntry> groupWordsByInitial(List<NewWord> words) {
		List<WordEntry> wordList = new ArrayList<WordEntry>(words.size());
		for (NewWord word : words) {
			String initial = String.valueOf(word.getKeyword().charAt(0)).toLowerCase();
			if (!StringUtils.hasMultiByteChars(initial)) {
				wordList.add(new WordEntry(initial, word));
			} else {
				wordList.add(new WordEntry("#", word));
			}
		}
		return wordList;
	}

	/**
	 * Reads the activity's bookNames directly, so the drawer reflects that list after
	 * notifyDataSetChanged.
	 */
	class BookListAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getBookName(position);
		}

		public int getCount() {
			return bookNames.size();
		}

		public String getBookName(int position) {
			return bookNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.review_book_list_item, null);
			}
			TextView title = convertView.findViewById(R.id.book_item_title);
			title.setText(getBookName(position));
			// Both branches are needed because a recycled row may still carry the selected state
			// of the row it last showed.
			if (position == selectedIndex) {
				title.setSelected(true);
			} else {
				title.setSelected(false);
			}
			return convertView;
		}
	}

	private class BookItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Tapping the current entry again only closes the drawer, without rebuilding the
			// fragment.
			if (position != selectedIndex && position < bookNames.size()) {
				showBookFragment(bookNames.get(position));
			}
			selectBook(position);
		}
	}

	public static class WordListFragment extends Fragment {
		/**
		 * Keyed by row position in words, with 1 for checked and 0 for unchecked; this same array
		 * is handed to ReviewAdapter to draw the checkboxes.
		 */
		private SparseIntArray checkedStates;
		private SparseIntArray initialCheckedStates;
		private List<WordEntry> words;
		private ProgressBar progressBar;
		private ListView wordListView;
		private ReviewAdapter wordAdapter;
		private Map<String, List<NewWord>> wordGroups;
		private String bookName;
		private View emptyView;
		private LoadWordsTask loadTask;

		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton
				.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Expects the checkbox tag to hold the row position as an Integer. A checked word
				// gets the current time as its add-review time and an unchecked one gets 0, so the
				// next load's one-week test reproduces the choice. The word is then saved on its
				// own.
				int pos = (int) buttonView.getTag();
				checkedStates.put(pos, isChecked ? 1 : 0);
				WordEntry entry = words.get(pos);
				NewWord word = entry.getWord();
				word.setAddReviewTime(isChecked ? System.currentTimeMillis() : 0);
				WordUtil.updateNeedReviewSingle(getActivity(), bookName, word);
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.review_edit_wordlist_fragment, container, false);
			wordListView = rootView.findViewById(R.id.review_edit_listview);
			emptyView = rootView.findViewById(R.id.empty_view);
			wordListView.setEmptyView(emptyView);
			progressBar = rootView.findViewById(R.id.review_edit_progressbar);
			bookName = getArguments().getString("planet_number");
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The adapter keeps references to this list and this array, and LoadWordsTask later
			// fills them in place rather than replacing them.
			words = new ArrayList<WordEntry>();
			wordGroups = new HashMap<String, List<NewWord>>();
			checkedStates = new SparseIntArray();
			initialCheckedStates = new SparseIntArray();
			wordAdapter = new ReviewAdapter(getActivity(), words, checkedStates);
			wordAdapter.setCheckedListener(checkedChangeListener);
			wordListView.setAdapter(wordAdapter);
			emptyView.setVisibility(View.GONE);
			Activity activity = getActivity();
			activity.setTitle(bookName);
			reloadWords();
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.review_edit_option, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		private void reloadWords() {
			// Cancels a load still in progress so that only the newest task fills the list.
			if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadTask.cancel(true);
			}
			loadTask = new LoadWordsTask();
			loadTask.execute();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_select_all:
					// Updates every row's state locally, then changes the whole book in one
					// WordUtil call instead of going through the per-word listener.
					for (int i = 0; i < words.size(); i++) {
						checkedStates.put(i, 1);
					}
					wordAdapter.notifyDataSetChanged();
					WordUtil.updateAllNeedReview(getActivity(), bookName, true);
					return true;
				case R.id.action_deselect_all:
					for (int i = 0; i < words.size(); i++) {
						checkedStates.put(i, 0);
					}
					wordAdapter.notifyDataSetChanged();
					WordUtil.updateAllNeedReview(getActivity(), bookName, false);
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}

		}

		class LoadWordsTask extends AsyncTask<Void, Void, List<WordEntry>> {
			// Taken on the main thread: the fragment may be detached while the load runs.
			private final Context context = getActivity();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress bar appears at once (duration 0) and fades out over 500 ms when the
				// results arrive.
				ViewPropertyAnimator.animate(progressBar).alpha(1.0F).setDuration(0L).start();
			}

			@Override
			protected List<WordEntry> doInBackground(Void... params) {
				return queryWordItems(params);
			}

			@Override
			protected void onPostExecute(List<WordEntry> words) {
				publishWords(words);
			}

			// 查询数据库单词信息
			protected List<WordEntry> queryWordItems(Void... params) {
				List<WordEntry> words = groupWordsByInitial(WordUtil.getAllWordsByBookname(context, bookName));
				// Sorting happens before the loop, so the state indexes match the sorted rows the
				// adapter will show.
				Collections.sort(words, new AddTimeNewestFirstComparator());
				long oneWeekBefore = UiUtils.oneWeekBefore(System.currentTimeMillis());
				for (int i = 0; i < words.size(); i++) {
					// A word counts as checked when its add-review time is later than the cutoff
					// UiUtils derives from now. A word unchecked through the listener has time 0,
					// so it loads unchecked whenever the cutoff is positive.
					boolean checkedState = words.get(i).getWord().getAddReviewTime() > oneWeekBefore;
					checkedStates.put(i, checkedState ? 1 : 0);
					initialCheckedStates.put(i, checkedState ? 1 : 0);
				}
				return words;
			}

			protected void publishWords(List<WordEntry> words) {
				super.onPostExecute(words);
				ViewPropertyAnimator.animate(progressBar).alpha(0.0F).setDuration(500L).start();
				// The fade-out still runs for a cancelled task, but its words are not shown.
				if (isCancelled()) {
					return;
				}
				if (words != null) {
					// Clears and refills the list the adapter already holds, so its reference
					// stays valid.
					WordListFragment.this.words.clear();
					WordListFragment.this.words.addAll(words);
					wordAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
