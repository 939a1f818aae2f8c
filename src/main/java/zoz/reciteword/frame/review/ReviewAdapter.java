/*
 * Feeds a ListView with word rows, each showing an add-date header, the keyword, its explanation
 * and a check box. The list of entries and the SparseIntArray of check states are handed in and
 * kept by reference, so the owner fills or changes them and then calls notifyDataSetChanged. A
 * value of 1 at a position means checked. Each check box carries its row position as its tag, so
 * the one listener set through setCheckedListener can tell which row changed.
 */
package zoz.reciteword.frame.review;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.frame.wordbook.WordEntry;
import zoz.reciteword.model.NewWord;

/**
 * 单词列表Adapter
 */
public class ReviewAdapter extends BaseAdapter {
    private Context context;
    private List<WordEntry> words;
    /**
     * Keyed by row position; a position with no entry reads as 0, so that row shows unchecked.
     */
    private SparseIntArray checkedStates;
    private LayoutInflater inflater;
    private CompoundButton.OnCheckedChangeListener checkedListener;
	
	public ReviewAdapter(Context context, List<WordEntry> words, SparseIntArray checkedStates) {
		this.context = context;
		this.words = words;
        this.checkedStates = checkedStates;
        inflater = LayoutInflater.from(context);
	}

    public void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

	@Override
	public int getCount() {
		return words.size();
	}

    public WordEntry getWord(int position) {
        return words.get(position);
    }

    @Override
	public Object getItem(int position) {
		return getWord(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id stays tied to a word only while the list
		// order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then recycled; the holder stored as the view's tag saves the
		// findViewById lookups on reuse.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.review_edit_list_item, null);

            //init view
            holder.letterView = (TextView) convertView.findViewById(R.id.review_edit_item_letter);
            holder.keywordView = (TextView) convertView.findViewById(R.id.review_edit_item_keyword);
            holder.explainView = (TextView) convertView.findViewById(R.id.review_edit_item_explain);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.review_edit_item_checkbox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

    private void bindView(ViewHolder holder, int position) {
        WordEntry wordEntry = getWord(position);

        //添加时间只显示年月日
        String addDate = getAddDateText(wordEntry);

        //索引判断，避免重复
        if(position == 0) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(addDate);
        } else {
            WordEntry previousWord = getWord(position - 1);
            String previousDate = getAddDateText(previousWord);
            if(addDate.equals(previousDate)) {
                holder.letterView.setVisibility(View.GONE);
            } else {
                holder.letterView.setVisibility(View.VISIBLE);
                holder.letterView.setText(addDate);
            }
        }

        NewWord word = wordEntry.getWord();
        holder.keywordView.setText(word.getKeyword());
        holder.explainView.setText(word.getExplanation());

        // The listener is detached before setChecked so that restoring the state of a recycled row
        // does not fire the shared listener with a change the user never made.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(checkedStates.get(position) == 1);
        holder.checkBox.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Formats the add time in milliseconds as a year-month-day string in the device's default time
     * zone, so any two times on the same calendar day give equal strings.
     */
    private String getAddDateText(WordEntry item) {
        long addMillis = item.getWord().getAddTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(addMillis));
    }
	
	static final class ViewHolder {
        TextView letterView;
		TextView keywordView;
		TextView explainView;
        CheckBox checkBox;
	}
}
