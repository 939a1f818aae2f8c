/*
 * Binds NewWord objects to swipeable quick_list_item rows showing keyword, phonetic text and
 * explanation, with no dependence on a clicked value. getView tags each row's views with the row
 * position, and the shared listeners read it back to find the word: the left slide button plays
 * the keyword's sound, the right one adds the word via WordUtil and logs an event, and the note
 * icon passes the word to the inherited listener. A recycled row is reused only when its holder's
 * ready flag is false. slideListener keeps the last touched slide view and snaps it back when a
 * different row is touched.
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

public class QuickListTagAdapter extends ThemeAdapter {

    private Context context;
    /**
     * Kept as given; getWord, getCount and the listeners index straight into it.
     */
    private List<NewWord> words;
    /**
     * Enables the selectedPosition background in getView; starts false.
     */
    private boolean highlightEnabled;

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private Typeface typeface;
    /**
     * Row painted with backgroundColor while highlightEnabled is true.
     */
    private int selectedPosition;
    /**
     * Slide view from the latest touch-down; snapped to center when another view is touched.
     */
    private HorizontalSlideView openedSlide;
    /**
     * -1 before any touch, then the position from the touched view's tag_second tag.
     */
    private int openedPosition = -1;

    public QuickListTagAdapter(Context context, List<NewWord> words,
                                View.OnClickListener itemClickListener,
                                View.OnLongClickListener itemLongClickListener) {
        this.context = context;
        this.words = words;

        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        highlightEnabled = false;
        inflater = LayoutInflater.from(context);
        // Loaded once and set on each new row's phonetic view.
        typeface = Typeface.createFromAsset(context.getAssets(), "font/segoeui.ttf");
    }

    @Override
    public void setPosition(int position) {
        // Only stored; rows pick it up the next time getView binds them.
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
        // The position doubles as the id, so an id refers to a slot rather than a word.
        return position;
    }

    /**
     * Shared by both slide buttons on every row; view id picks sound or add, and the Integer tag
     * picks the row, e.g. the right button on row 0 adds words.get(0).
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
     * Attached to every row's slide view; only onTouchDown has a body.
     */
    private HorizontalSlideView.SlideListener slideListener = new HorizontalSlideView.SlideListener() {
        @Override
        public void onTouchDown(View view) {
            // A second touch on the same view leaves it alone; only a different earlier view is
            // closed.
            if (openedSlide != null && openedSlide != view) {
                openedSlide.snapToCenter();
            }
            openedSlide = (HorizontalSlideView) view;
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
     * Looks up the row's word from the icon's tag and forwards it only when word and inherited
     * listener are both non-null.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        QuickListTagHolder holder;
        // a recycled row whose holder is flagged is not reused
        if (convertView == null || ((QuickListTagHolder) convertView.getTag()).ready) {
            // Building a fresh row looks up all views and wires listeners once; a reused row keeps
            // both.
            holder = new QuickListTagHolder();
            convertView = inflater.inflate(R.layout.quick_list_item, null);

            holder.slideLayout = (HorizontalSlideView) convertView.findViewById(R.id.slide_item_layout);
            holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.swipe_item_front);
            holder.leftButton = (TextView) convertView.findViewById(R.id.slide_left_btn);
            holder.rightButton = (TextView) convertView.findViewById(R.id.slide_right_btn);

            holder.keywordView = (TextView) convertView.findViewById(R.id.list_text_en);
            holder.explanationView = (TextView) convertView.findViewById(R.id.list_text_cn);
            holder.phoneticView = (TextView) convertView.findViewById(R.id.list_text_ps);
            holder.noteIcon = (ImageView) convertView.findViewById(R.id.img_note);

            holder.phoneticView.setTypeface(typeface);
            holder.rightButton.setText(context.getString(R.string.add_new));
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_add_white_small);
            holder.rightButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            holder.leftButton.setOnClickListener(slideButtonListener);
            holder.rightButton.setOnClickListener(slideButtonListener);
            holder.frontLayout.setOnClickListener(itemClickListener);
            holder.frontLayout.setOnLongClickListener(itemLongClickListener);
            holder.slideLayout.setSlideListener(slideListener);

            // Storing the holder on the row is what the reuse check and the else branch read back.
            convertView.setTag(holder);
        } else {
            holder = (QuickListTagHolder) convertView.getTag();
        }

        // Tags are set on every bind because a reused row may now show a different position, and
        // the listeners depend on them.
        holder.slideLayout.setTag(R.id.tag_second, Integer.valueOf(position));
        holder.frontLayout.setTag(Integer.valueOf(position));
        holder.leftButton.setTag(Integer.valueOf(position));
        holder.rightButton.setTag(Integer.valueOf(position));
        holder.noteIcon.setTag(Integer.valueOf(position));

        NewWord word = getWord(position);
        holder.keywordView.setText(word.getKeyword());
        holder.explanationView.setText(word.getExplanation());
        holder.phoneticView.setText(word.getPs());

        // A null or empty note hides the icon with GONE so it takes no space.
        boolean hasNote = !TextUtils.isEmpty(word.getNote());
        holder.noteIcon.setVisibility(hasNote ? View.VISIBLE : View.GONE);
        holder.noteIcon.setOnClickListener(noteClickListener);
        // Familiar value 1 strikes through and browns all three texts; any other value resets them
        // to theme colors.
        if (words.get(position).getFamiliar() == 1) {
            holder.keywordView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.keywordView.setTextColor(context.getResources().getColor(R.color.lightbrown));
            holder.explanationView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.explanationView.setTextColor(context.getResources().getColor(R.color.lightbrown));
            holder.phoneticView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.phoneticView.setTextColor(context.getResources().getColor(R.color.lightbrown));
        } else {
            // setFlags(0) removes strike-through left by an earlier familiar word on a reused row,
            // and since it clears anti-aliasing too, that is switched back on below.
            holder.keywordView.getPaint().setFlags(0);
            holder.explanationView.getPaint().setFlags(0);
            holder.phoneticView.getPaint().setFlags(0);

            holder.keywordView.getPaint().setAntiAlias(true);
            holder.explanationView.getPaint().setAntiAlias(true);
            holder.phoneticView.getPaint().setAntiAlias(true);

            // hintColor, primaryColor and accentColor are inherited from ThemeAdapter.
            holder.keywordView.setTextColor(hintColor);
            holder.phoneticView.setTextColor(primaryColor);
            holder.explanationView.setTextColor(accentColor);
        }

        // Stripe color is position modulo colors.length, so with 4 colors row 6 takes colors[2];
        // the selected row overrides it while highlighting is on.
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

        // A reused row may still be swiped aside from its previous word, so it is put back before
        // display.
        if (holder.slideLayout.isOffCenter()) {
            holder.slideLayout.reset();
        }

        return convertView;
    }

    class QuickListTagHolder {
        /**
         * Read by getView's reuse check: true makes it inflate a new row instead of rebinding this
         * one.
         */
        boolean ready;
        TextView keywordView;
        TextView explanationView;
        TextView phoneticView;
        TextView leftButton;
        TextView rightButton;
        ImageView noteIcon;
        HorizontalSlideView slideLayout;
        RelativeLayout frontLayout;

        public QuickListTagHolder() {
            ready = false;
        }
    }

}
