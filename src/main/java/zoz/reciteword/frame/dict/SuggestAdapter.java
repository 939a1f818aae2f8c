package zoz.reciteword.frame.dict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.data.DictWord;

/**
 * Rows of the suggestion list: keyword and explanation of dictionary words or past lookups. It
 * shows the list it is given, so changes to that list show after notifyDataSetChanged.
 */
public class SuggestAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<DictWord> words;

    public SuggestAdapter(Context context, List<DictWord> words) {
        this.inflater = LayoutInflater.from(context);
        this.words = words;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dict_suggest_item, parent, false);
        }
        DictWord word = words.get(position);
        ((TextView) convertView.findViewById(R.id.suggest_keyword)).setText(word.getKeyword());
        ((TextView) convertView.findViewById(R.id.suggest_explain)).setText(word.getExplanation());
        return convertView;
    }
}
