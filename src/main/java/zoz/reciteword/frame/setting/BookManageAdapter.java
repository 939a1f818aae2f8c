/*
 * Backs a list of book names in which each row shows a name and a delete icon. getView inflates a
 * row or reuses a recycled one, keeps its two views in a ViewHolder stored as the row's tag, and
 * binds the name. It also stores the row position as the delete icon's tag, so the single click
 * listener passed in by the caller can tell which row was tapped. The editable flag decides on
 * each bind whether the icon is visible.
 */
package zoz.reciteword.frame.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zoz.reciteword.R;

public class BookManageAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, so changes to it show once the adapter is notified.
     */
    private List<String> books;
    private LayoutInflater inflater;
    private boolean editable;
    private View.OnClickListener deleteListener;


    public BookManageAdapter(Context context, List<String> books, boolean editable,
                             View.OnClickListener deleteListener) {
        this.books = books;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deleteListener = deleteListener;
        this.editable = editable;
    }

    /**
     * Only stores the flag; rows already on screen keep their icon state until getView binds them
     * again, e.g. after notifyDataSetChanged.
     */
    public void setEditable(boolean isEditing) {
        editable = isEditing;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return getBookName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getBookName(int position) {
        return books.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row carries the ViewHolder set below, so the findViewById lookups run only
        // once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.book_manage_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.book_manage_name);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.book_manage_delete);
            convertView.setTag(holder);
        }

        if (editable) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.deleteView.setVisibility(View.INVISIBLE);
        }

        // Rewritten on every bind because a recycled row may now show a different position; the
        // listener reads this tag to find the tapped row.
        holder.deleteView.setTag(Integer.valueOf(position));
        holder.deleteView.setOnClickListener(deleteListener);
        holder.nameView.setText(getBookName(position));
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        ImageView deleteView;
    }

}
