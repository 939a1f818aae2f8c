/*
 * Binds NewWord objects to swipeable quick_list_item rows in a hint layout: the explanation is
 * always visible, while keyword and phonetic text appear only when the word's clicked value is 1.
 * getView tags every row's views with their position, and the shared listeners map that tag back
 * to a word. The left slide button plays the keyword's sound, the right one adds the word through
 * WordUtil and logs an event, and the note icon hands the word to the inherited listener.
 * slideListener keeps the last touched slide view and snaps it back to center when another row is
 * touched.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.widget.HorizontalSlideView;

public class QuickListHintAdapter extends ThemeAdapter {

    private Context context;
    /**
     * Used as passed in; positions given to getWord, getCount and the listeners are indices into
     * this list.
     */
    private List<NewWord> words;
    /**
     * Switches on the selected-row background in getView; false until setHighlightEnabled is
     * called.
     */
    private boolean highlightEnabled;

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private Typeface typeface;
    /**
     * Row that gets backgroundColor while highlightEnabled is true.
     */
    private int selectedPosition;

    /**
     * Last slide view that reported a touch-down; snapped to center when a different one is
     * touched.
     */
    private HorizontalSlideView openedSlide;
    /**
     * -1 until the first touch, then the position stored in the touched view's tag_second tag.
     */
    private int openedPosition = -1;

    public QuickListHintAdapter(Context context, List<NewWord> words,
                            View.OnClickListener itemClickListener,
                            View.OnLongClickListener itemLongClickListener) {
        this.context = context;
        this.words = words;

        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        highlightEnabled = false;
        inflater = LayoutInflater.from(context);
        // Created once here and applied to each new row's phonetic view.
        typeface = Typeface.createFromAsset(context.getAssets(), "font/segoeui.ttf");
    }

    @Override
    public void setPosition(int position) {
        // Stores the index only; on-screen rows are unchanged until getView binds them again.
        selectedPosition = position;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return getWord(position);
    }

    public NewWord getWord(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids track list slots, not words.
        return position;
    }

    /**
     * Serves both slide buttons of all rows: the view id chooses between playing the sound and
     * adding the word, and the Integer tag chooses the row, e.g. the left button of row 5 plays
     * words.get(5).getKeyword().
     */
    private View.OnClickListener slideButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (v.getId() == R.id.slide_left_btn) {
                NewWord word = getWord(position);
                WordUtil.playSound(context, word.getKeyword());
            } else if (v.getId() == R.id.slide_right_btn) {
                NewWord word = getWord(position);
                WordUtil.addWord(context, word);
                EventLogger.logEvent(context, "add_word_from_list");
            }
        }
    };

    /**
     * One listener for every row's slide view; only the touch-down callback has a body.
     */
    private HorizontalSlideView.SlideListener slideListener = new HorizontalSlideView.SlideListener() {
        @Override
        public void onTouchDown(View view) {
            // Touching the already open view again does nothing here; only a different earlier
            // view is closed.
            if (openedSlide != null && openedSlide != view) {
                openedSlide.snapToCenter();
            }
            openedSlide = (HorizontalSlideView) view;
            // Reads the position from the keyed tag_second tag that getView writes on the slide
            // view.
            openedPosition = (int) view.getTag(R.id.tag_second);
        }

        @Override
        public void onShownLeft(View view) {

        }

        @Override
        public void onShownCenter(View view) {

        }

        @Override
        public void onShownRight(View view) {

        }
    };

    /**
     * Finds the word from the icon's position tag and passes it on only when both the word and the
     * inherited listener are non-null.
     */
    private View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            NewWord word = getWord(position);
            if (word != null && listener != null) {
                listener.accept(word);
            }
        }
    };

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        QuickListHintHolder holder;
        // Only newly inflated rows look up views and attach listeners; recycled rows reuse both
        // and get fresh data below.
        if (convertView == null) {
            holder = new QuickListHintHolder();
            convertView = inflater.inflate(R.layout.quick_list_item, null);
            holder.keywordView = (TextView) convertView.findViewById(R.id.list_text_en);
            holder.explanationView = (TextView) convertView.findViewById(R.id.list_text_cn);
            holder.phoneticView = (TextView) convertView.findViewById(R.id.list_text_ps);
            holder.noteIcon = (ImageView) convertView.findViewById(R.id.img_note);

            holder.slideLayout = (HorizontalSlideView) convertView.findViewById(R.id.slide_item_layout);
            holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.swipe_item_front);
            holder.leftButton = (TextView) convertView.findViewById(R.id.slide_left_btn);
            holder.rightButton = (TextView) convertView.findViewById(R.id.slide_right_btn);

            holder.phoneticView.setTypeface(typeface);
            holder.rightButton.setText(context.getString(R.string.add_new));
            Drawable leftDrawable = context.getResources().getDrawable(R.drawable.ic_add_white_small);
            holder.rightButton.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

            holder.leftButton.setOnClickListener(slideButtonListener);
            holder.rightButton.setOnClickListener(slideButtonListener);
            holder.slideLayout.setSlideListener(slideListener);
            holder.frontLayout.setOnClickListener(itemClickListener);
            holder.frontLayout.setOnLongClickListener(itemLongClickListener);

            // The holder tag is what the else branch reads back when this view is recycled.
            convertView.setTag(holder);
        } else {
            holder = (QuickListHintHolder) convertView.getTag();
        }

        // Written on every bind since a recycled row may now show another position, and every
        // listener resolves its word from these tags.
        holder.slideLayout.setTag(R.id.tag_second, Integer.valueOf(position));
        holder.frontLayout.setTag(Integer.valueOf(position));
        holder.leftButton.setTag(Integer.valueOf(position));
        holder.rightButton.setTag(Integer.valueOf(position));
        holder.noteIcon.setTag(Integer.valueOf(position));

        NewWord word = getWord(position);
        holder.keywordView.setText(word.getKeyword());
        holder.explanationView.setText(word.getExplanation());
        holder.phoneticView.setText(word.getPs());

        // A null or empty note hides the icon with GONE, so it takes no room.
        boolean hasNote = !TextUtils.isEmpty(word.getNote());
        holder.noteIcon.setVisibility(hasNote ? View.VISIBLE : View.GONE);
        holder.noteIcon.setOnClickListener(noteClickListener);

        // Familiar value 1 strikes through and browns all three texts; otherwise the theme colors
        // are applied.
        if (word.getFamiliar() == 1) {
            holder.keywordView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.keywordView.setTextColor(context.getResources().getColor(R.color.lightbrown));

            holder.explanationView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.explanationView.setTextColor(context.getResources().getColor(R.color.lightbrown));

            holder.phoneticView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.phoneticView.setTextColor(context.getResources().getColor(R.color.lightbrown));
        } else {
            // Clearing the flags removes a strike-through kept from the row's previous word, and
            // it also drops anti-aliasing, so the next lines set it again.
            holder.keywordView.getPaint().setFlags(0);
            holder.explanationView.getPaint().setFlags(0);
            holder.phoneticView.getPaint().setFlags(0);

            holder.keywordView.getPaint().setAntiAlias(true);
            holder.explanationView.getPaint().setAntiAlias(true);
            holder.phoneticView.getPaint().setAntiAlias(true);

            // These theme colors are inherited from ThemeAdapter.
            holder.keywordView.setTextColor(hintColor);
            holder.phoneticView.setTextColor(primaryColor);
            holder.explanationView.setTextColor(accentColor);
        }

        // Here clicked hides keyword and phonetic instead of the explanation; INVISIBLE keeps
        // their space so the row layout stays still when they appear.
        if (words.get(position).getClicked() == 1) {
            holder.keywordView.setVisibility(View.VISIBLE);
            holder.phoneticView.setVisibility(View.VISIBLE);
        } else {
            holder.keywordView.setVisibility(View.INVISIBLE);
            holder.phoneticView.setVisibility(View.INVISIBLE);
        }

        // Background stripes cycle by position modulo colors.length, e.g. row 7 with 3 colors
        // takes colors[1]; the selected row replaces this while highlighting is on.
        if (highlightEnabled) {
            if (position == selectedPosition) {
                holder.frontLayout.setBackgroundColor(backgroundColor);
            } else {
                int colorIndex = position % colors.length;
                holder.frontLayout.setBackgroundColor(colors[colorIndex]);
            }
        } else {
            int colorIndex = position % colors.length;
            holder.frontLayout.setBackgroundColor(colors[colorIndex]);
        }

        // Resets a row left swiped from its earlier word before it shows a new one.
        if (holder.slideLayout.isOffCenter()) {
            holder.slideLayout.reset();
        }

        return convertView;
    }

    /**
     * Caches one row's views so lookups happen only at inflation.
     */
    class QuickListHintHolder {
        boolean checked;
        TextView keywordView;
        TextView explanationView;
        HorizontalSlideView slideLayout;
        RelativeLayout frontLayout;
        TextView leftButton;
        TextView rightButton;
        TextView phoneticView;
        ImageView noteIcon;
        public QuickListHintHolder() {
            checked = false;
        }
    }

}
