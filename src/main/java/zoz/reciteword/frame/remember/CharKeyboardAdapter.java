/*
 * Shows a character array as key views in a RecyclerView, one TextView per character, all sharing
 * one click listener; each view's tag holds its array position, so the listener can read which key
 * was tapped.
 */
package zoz.reciteword.frame.remember;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import zoz.reciteword.R;

public class CharKeyboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as given; its length is the item count, and each index is one key.
     */
    private char[] keys;
    private View.OnClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKeyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindKey((KeyViewHolder) holder, position);
    }

    public CharKeyboardAdapter(char[] keys, View.OnClickListener clickListener) {
        this.keys = keys;
        this.clickListener = clickListener;
    }

    public KeyViewHolder createKeyHolder(ViewGroup parent, int viewType) {
        TextView keyView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.keyboard_item, parent, false);
        // The listener is set once, when the view is created; the key it acts on comes from the
        // tag set in bindKey, which changes as views are recycled.
        keyView.setOnClickListener(clickListener);
        return new KeyViewHolder(keyView);
    }

    public void bindKey(KeyViewHolder holder, int position) {
        holder.keyText.setText(String.valueOf(keys[position]));
        holder.keyText.setTag(position);
    }

    @Override
    public int getItemCount() {
        return keys.length;
    }

    public static class KeyViewHolder extends RecyclerView.ViewHolder {
        public TextView keyText;

        public KeyViewHolder(TextView keyView) {
            super(keyView);
            this.keyText = keyView;
        }
    }
}
