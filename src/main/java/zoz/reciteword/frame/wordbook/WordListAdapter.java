/*
 * Backs the word book list. Each row shows a word's keyword and explanation, a group header that
 * appears only when the row's group differs from the row above, and a swipeable layout with play,
 * delete and add buttons. getView inflates or reuses a row, tags each clickable view with its
 * position, and then picks a binding by sort mode. One click listener routes taps by view id, and
 * a slide listener snaps the previously touched row back when another row is touched. Deletion
 * animates the row shut, then removes the entry from the shared list and from storage.
 */
package zoz.reciteword.frame.wordbook;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.animation.HeightEvaluator;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.widget.HorizontalSlideView;

public class WordListAdapter extends BaseAdapter {

	/**
	 * This is the caller's list reference, so deletions made here remove entries from the caller's
	 * list too.
	 */
	private List<WordEntry> words = null;
	private LayoutInflater inflater;
	private Context context;
	private View.OnLongClickListener longClickListener;
	private WordActionListener actionListener;
	/**
	 * The setters only store values and do not redraw, so a change shows once the list is rebound,
	 * for example by notifyDataSetChanged.
	 */
	private int sortMode;
	private boolean selectMode;
	private boolean letterHidden;
	private boolean explainHidden;
	
	/**
	 * The last slide layout touched; openedPosition stays -1 until a row is first touched.
	 */
	private HorizontalSlideView openedSlide;
	private int openedPosition = -1;
	
	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when a row above is deleted.
		return position;
	}
	
	public WordListAdapter(Context context, List<WordEntry> words, 
			View.OnLongClickListener longClickListener, WordActionListener listener) {
		this.context = context;
		this.words = words;
		this.longClickListener = longClickListener;
		this.inflater = LayoutInflater.from(context);
		this.actionListener = listener;
	}
	
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
	
	public void setSortMode(int mode) {
		this.sortMode = mode;
	}
	
	public void setLetterHidden(boolean hidden) {
		this.letterHidden = hidden;
	}
	
	public boolean getLetterHidden() {
		return letterHidden;
	}
	
	public void setExplainHidden(boolean hidden) {
		this.explainHidden = hidden;
	}
	
	public boolean getExplainHidden() {
		return explainHidden;
	}

	@Override
	public int getCount() {
		return words.size();
	}
	
	public WordEntry getEntry(int position) {
		return words.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// a row whose delete animation has run is collapsed and must not be reused
		boolean stale = convertView == null ||
				((ViewHolder)convertView.getTag()).stale;

		if (stale) {
			
			// Listeners are attached only when a row is created; reused rows keep them, so only
			// the tags below change on each bind.
			holder = new ViewHolder();
			
			convertView = inflater.inflate(
					R.layout.wordbook_list_swipe_item, null);
			
			holder.letterView = (TextView) convertView.findViewById(
					R.id.wordbook_item_letter);
			
			holder.slideLayout = (HorizontalSlideView) convertView.findViewById(
					R.id.slide_item_layout);
			holder.keywordView = (TextView) convertView.findViewById(
					R.id.wordbook_item_keyword);
			holder.explainView = (TextView) convertView.findViewById(
					R.id.wordbook_item_explain);
			holder.noteImage = (ImageView) convertView.findViewById(R.id.img_note);
			holder.sentenceImage = (ImageView) convertView.findViewById(R.id.img_sentence);
			
			holder.slideLeftButton = (TextView) convertView.findViewById(
					R.id.slide_left_btn);
			holder.slideRightButton = (TextView) convertView.findViewById(
					R.id.slide_right_btn);
			holder.slideAddButton = (TextView) convertView.findViewById(
					R.id.slideAdd);
			holder.contentView = convertView.findViewById(
					R.id.wordbook_item_content);

			holder.noteImage.setOnClickListener(itemClickListener);
			holder.sentenceImage.setOnClickListener(itemClickListener);
			
			holder.slideLeftButton.setOnClickListener(itemClickListener);
			holder.slideRightButton.setOnClickListener(itemClickListener);
			holder.slideAddButton.setOnClickListener(itemClickListener);
			holder.contentView.setOnLongClickListener(longClickListener);
			holder.contentView.setOnClickListener(itemClickListener);
			holder.slideLayout.setSlideListener(slideListener);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Tags are rewritten on every bind because a recycled row still carries the position it
		// showed last; the click and slide listeners read these tags to find the entry.
		holder.slideLayout.setTag(position);
		holder.contentView.setTag(position);
		holder.noteImage.setTag(position);
		holder.sentenceImage.setTag(position);
		holder.slideLeftButton.setTag(position);
		holder.slideRightButton.setTag(position);
		holder.slideAddButton.setTag(position);
		
		// The delete button also holds its ViewHolder under a second key, so the delete animation
		// can mark this exact row stale.
		holder.slideRightButton.setTag(R.id.tag_second, holder);
		
		// Modes 2 and 3 group by the entry's label, 4 and 6 by keyword length, and 0, 5 and any
		// other value by add date; each binding also fills in the keyword and explanation.
		switch (sortMode) {
		case 0:
		default:
			bindDateGroup(holder, position);
			break;
		case 2:
		case 3:
			bindLetterGroup(holder, position);
			break;
		case 4:
		case 6:
			bindLengthGroup(holder, position);
			break;
		case 5:
			bindDateGroup(holder, position);
			break;
		}
		
		// This runs after the binding, which may have made the header visible, so hiding wins
		// here; when letters are not hidden, the binding's choice stands.
		if (letterHidden) {
			holder.letterView.setVisibility(View.GONE);
		}
		
		holder.explainView.setVisibility(explainHidden ? View.GONE : View.VISIBLE);
		
		// A recycled row may still be off center from its previous use, so it is reset before it
		// shows this word.
		if (holder.slideLayout.isOffCenter()) {
			holder.slideLayout.reset();
		}
		
		WordEntry entry=  getEntry(position);
		// The note and sentence icons appear only when the word has non-empty text for them.
		if (entry != null && entry.getWord() != null && !TextUtils.isEmpty(entry.getWord().getNote())) {
			holder.noteImage.setVisibility(View.VISIBLE);
		} else {
			holder.noteImage.setVisibility(View.GONE);
		}
		
		if (entry != null && entry.getWord() != null && !TextUtils.isEmpty(entry.getWord().getSentence())) {
			holder.sentenceImage.setVisibility(View.VISIBLE);
		} else {
			holder.sentenceImage.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * The header shows the add day as yyyy-MM-dd on the first row and wherever the day differs
	 * from the row above. For example, rows added on days D, D and E get headers on rows 0 and 2
	 * only. Unsorted input therefore repeats headers.
	 */
	private void bindDateGroup(ViewHolder holder, int position) {
		
		WordEntry entry = getEntry(position);
		String dateGroup = formatAddDate(entry);
		if (position == 0) {
			holder.letterView.setVisibility(View.VISIBLE);
			holder.letterView.setText(dateGroup);
		} else {
			String prevGroup = formatAddDate(getEntry(position-1));
			if(dateGroup.equals(prevGroup)) {
				holder.letterView.setVisibility(View.GONE);
			} else {
				holder.letterView.setVisibility(View.VISIBLE);
				holder.letterView.setText(dateGroup);
			}
		}
		holder.keywordView.setText(entry.getWord().getKeyword());
		holder.explainView.setText(entry.getWord().getExplanation());
	}
	
	/**
	 * The same header rule, keyed on keyword length: for "cat", "dog" and "horse", rows 0 and 2
	 * show headers 3 and 5.
	 */
	private void bindLengthGroup(ViewHolder holder, int position) {
		WordEntry entry = getEntry(position);
		int lengthGroup = entry.getWord().getKeyword().length();
		if (position == 0) {
			holder.letterView.setVisibility(View.VISIBLE);
			holder.letterView.setText(String.valueOf(lengthGroup));
		} else {
			int prevGroup = getEntry(position-1).getWord().getKeyword().length();
			if(lengthGroup == prevGroup) {
				holder.letterView.setVisibility(View.GONE);
			} else {
				holder.letterView.setVisibility(View.VISIBLE);
				holder.letterView.setText(String.valueOf(lengthGroup));
			}
		}
		holder.keywordView.setText(entry.getWord().getKeyword());
		holder.explainView.setText(entry.getWord().getExplanation());
	}
	
	/**
	 * A new SimpleDateFormat is built on each call and uses the device's default time zone, so a
	 * word's day depends on that zone; each call is also logged at debug level.
	 */
	private String formatAddDate(WordEntry entry) {
		Log.d("wordbook", "letterWord word=" + entry.getWord().getKeyword()
				+ "  time=" + entry.getWord().getAddTime());
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(entry.getWord().getAddTime()));
	}
	
	/**
	 * Headers use the entry's stored label compared with equals, so labels that differ only in
	 * case form separate sections.
	 */
	private void bindLetterGroup(ViewHolder holder, int position) {
		
		WordEntry entry = getEntry(position);
		if (position == 0) {
			holder.letterView.setVisibility(View.VISIBLE);
			holder.letterView.setText(entry.getGroup());
		} else {
			String prevGroup = getEntry(position-1).getGroup();
			if(entry.getGroup().equals(prevGroup)) {
				holder.letterView.setVisibility(View.GONE);
			} else {
				holder.letterView.setVisibility(View.VISIBLE);
				holder.letterView.setText(entry.getGroup());
			}
		}
		holder.keywordView.setText(entry.getWord().getKeyword());
		holder.explainView.setText(entry.getWord().getExplanation());
	}
	

	/**
	 * One listener is shared by every clickable view in every row; it finds the entry from the
	 * position tag set in getView and dispatches on the view id. Note, sentence and content taps
	 * do nothing when no action listener was supplied.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			final int position = (Integer) v.getTag();
			
			if (id == R.id.slide_left_btn) {
				NewWord word = getEntry(position).getWord();
				WordUtil.playSound(context, word.getKeyword());
				
			} else if (id == R.id.slide_right_btn) {
				// Two levels up from the delete button is the row container whose height is
				// animated.
				final ViewGroup group = (ViewGroup)v.getParent().getParent();
				final ViewHolder holder = (ViewHolder)
						v.getTag(R.id.tag_second);
				final WordEntry entry = getEntry(position);
				// collapse the row's height to zero, then delete the word
				ValueAnimator animator = ValueAnimator.ofObject(
						new HeightEvaluator(group), group.getHeight(), 0).setDuration(300L);
				// Disabling the button stops a second tap during the 300 ms animation from
				// starting another delete of the same entry.
				v.setEnabled(false);
				animator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {

						// Marking the row stale makes getView inflate a new row instead of reusing
						// this collapsed one.
						holder.stale = true;
						// The entry was captured at click time, so a row removed meanwhile does
						// not shift which word goes.
						words.remove(entry);
						WordUtil.deleteWord(context, entry.getWord());
						// The list entry and the stored word are both gone before the rebind, so
						// the positions and tags are rebuilt against the shorter list.
						notifyDataSetChanged();
					}
				});
				animator.start();
			} else if (id == R.id.slideAdd) {
				
				// Play and add act on the word at the tapped position through WordUtil and leave
				// the list unchanged.
				NewWord word = getEntry(position).getWord();
				WordUtil.addWord(context, word);
			
			} else if (id == R.id.img_note) {
				if (actionListener != null) {
					NewWord word =  getEntry(position).getWord();
					actionListener.onNoteClick(word);
				}
			} else if (id == R.id.img_sentence) {
				if (actionListener != null) {
					NewWord word =  getEntry(position).getWord();
					actionListener.onSentenceClick(word);
				}
			} else if (id == R.id.wordbook_item_content) {
				if (actionListener != null) {
					NewWord word =  getEntry(position).getWord();
					actionListener.onWordClick(word);
				}
			}
		}
	};

	/**
	 * A per-row cache of views, stored as the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static final class ViewHolder {
		TextView letterView;
		HorizontalSlideView slideLayout;
		TextView keywordView;
		TextView explainView;
		ImageView noteImage;
		ImageView sentenceImage;
		TextView slideLeftButton;
		TextView slideRightButton;
		
		TextView slideAddButton;
		View contentView;
		
		/**
		 * This is set true only by the delete animation; after that, getView never reuses the row.
		 */
		boolean stale = false;
	}

	
	private HorizontalSlideView.SlideListener slideListener = new HorizontalSlideView.SlideListener() {

		@Override
		public void onTouchDown(View v) {
			
			// Touching a different row snaps the previously touched one back to center; touching
			// the same row again leaves it as it is.
			if (openedSlide != null && openedSlide != v) {
				openedSlide.snapToCenter();
			}
			openedSlide = (HorizontalSlideView) v;
			// The position comes from the tag set at the row's last bind.
			openedPosition = (Integer) openedSlide.getTag();
		}

		@Override
		public void onShownLeft(View v) {
		}

		@Override
		public void onShownCenter(View v) {
		}

		@Override
		public void onShownRight(View v) {
		}
	};
	
	
	/**
	 * Callbacks for taps on a row's note icon, sentence icon and main content; each receives that
	 * row's word.
	 */
	interface WordActionListener {
		
		void onNoteClick(NewWord word);
		
		void onSentenceClick(NewWord word);
		
		void onWordClick(NewWord word);
		
	}

}
