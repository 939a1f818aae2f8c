/*
 * Holds theme colors and a WordCallback for list adapters: the constructor reads
 * UserPrefs.isNightMode() once and fills the protected color fields from one of two fixed
 * palettes. Its own BaseAdapter methods report zero items and return no views, so an instance
 * shows rows only through a subclass that overrides them.
 */
package zoz.reciteword.frame.remember;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import zoz.reciteword.callback.WordCallback;
import zoz.reciteword.util.UserPrefs;

public class ThemeAdapter extends BaseAdapter {

    protected int[] colors;
    protected int hintColor;
    protected int primaryColor;
    protected int accentColor;
    protected int backgroundColor;
    protected WordCallback listener;


    public ThemeAdapter() {
        // The night-mode flag is read only here, so an adapter built before the setting changes
        // keeps its palette until a new adapter is created.
        if (UserPrefs.isNightMode()) {
            //深色主题
            colors = new int[]{0xff1b1b1b, 0xff1e1a16, 0xff1e221e};
            hintColor = 0xffcccccc;
            primaryColor = 0xffc2c3c3;
            accentColor = 0xffc2c3c3;
            backgroundColor = 0xff000000;
        } else {
            //浅色主题
            colors = new int[]{0xffcad0cd, 0xffcacbc4, 0xffccd2ca};
            hintColor = 0xff2f2f2f;
            primaryColor = 0xff343434;
            accentColor = 0xff343434;
            backgroundColor = 0xffffffff;
        }
    }

    public void setListener(WordCallback l) {
        this.listener = l;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setPosition(int position) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
