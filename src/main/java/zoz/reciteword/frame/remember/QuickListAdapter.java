/*
 * Binds a list of NewWord objects to swipeable rows of quick_list_item, each showing keyword,
 * phonetic text and explanation, with the explanation revealed only when the word's clicked value
 * is 1. In getView every row's views are tagged with the row position, and the shared listeners
 * read that tag back to find the word. The left slide button plays the keyword's sound, the right
 * one adds the word through WordUtil and logs an event, and the note icon passes the word to the
 * inherited listener. slideListener remembers the last touched slide view so that touching another
 * row snaps the previous one back to center.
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

public class QuickListAdapter extends ThemeAdapter {

    private Context context;
    /**
     * Kept as the caller's list; getCount and getWord read it directly, so every position handled
     * here is an index into it.
     */
    private List<NewWord> words;
    /**
     * While true, the row at selectedPosition gets backgroundColor instead of its stripe color;
     * starts false.
     */
    private boolean highlightEnabled;

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private Typeface typeface;
    /**
     * Compared against the row position in getView, and only while highlightEnabled is true.
     */
    private int selectedPosition;

    /**
     * Slide view most recently touched; used to close it when a different row is touched.
     */
    private HorizontalSlideView openedSlide;
    /**
     * Starts at -1 before any touch, then holds the position read from the touched view's
     * tag_second tag.
     */
    private int openedPosition = -1;

    public QuickListAdapter(Context context, List<NewWord> words,
                            View.OnClickListener itemClickListener,
                            View.OnLongClickListener itemLongClickListener) {
        this.context = context;
        this.words = words;

        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        highlightEnabled = false;
        inflater = LayoutInflater.from(context);
        // Loaded once per adapter and reused for every row's phonetic view, instead of once per
        // getView call.
        typeface = Typeface.createFromAsset(context.getAssets(), "font/segoeui.ttf");
    }

    @Override
    public void setPosition(int position) {
        // Only stores the index; rows already on screen change only when getView next binds them.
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
        // The id is the position itself, so an id names a slot in the list rather than a
        // particular word.
        return position;
    }

    /**
     * One instance serves both slide buttons of every row: the clicked view's id picks the action
     * and its Integer tag picks the row, so tapping the right button on row 3 adds words.get(3).
     */
    private View.OnClickListener slideButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag that getView writes on each bind; the button must have been
            // bound before it can be clicked.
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
     * Shared by the slide view of every row; only onTouchDown does anything.
     */
    private HorizontalSlideView.SlideListener slideListener = new HorizontalSlideView.SlideListener() {
        @Override
        public void onTouchDown(View view) {
            // The same view touched again is left where it is; only a different, earlier view is
            // snapped back.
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
     * Resolves the row's word from the icon's position tag and hands it to the inherited listener;
     * nothing happens while that listener is null.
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
        QuickListHolder holder;
        // A new row is inflated and its listeners wired once; a recycled row keeps those listeners
        // and only has its data rebound below.
        if (convertView == null) {
            holder = new QuickListHolder();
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

            // Storing the holder as the row's tag is what lets a recycled convertView hand its
            // cached views back in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (QuickListHolder) convertView.getTag();
        }

        // Tags are rewritten on every bind because a recycled row may now stand for a different
        // position; all listeners read these tags.
        holder.slideLayout.setTag(R.id.tag_second, Integer.valueOf(position));
        holder.frontLayout.setTag(Integer.valueOf(position));
        holder.leftButton.setTag(Integer.valueOf(position));
        holder.rightButton.setTag(Integer.valueOf(position));
        holder.noteIcon.setTag(Integer.valueOf(position));

        NewWord word = getWord(position);
        holder.keywordView.setText(word.getKeyword());
        holder.explanationView.setText(word.getExplanation());
        holder.phoneticView.setText(word.getPs());

        // TextUtils.isEmpty is true for both null and "", and GONE lets the missing icon take no
        // space.
        boolean hasNote = !TextUtils.isEmpty(word.getNote());
        holder.noteIcon.setVisibility(hasNote ? View.VISIBLE : View.GONE);
        holder.noteIcon.setOnClickListener(noteClickListener);

        // A familiar value of 1 strikes through all three texts and turns them light brown; any
        // other value restores the plain theme look.
        if (word.getFamiliar() == 1) {
            holder.keywordView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.keywordView.setTextColor(context.getResources().getColor(R.color.lightbrown));

            holder.explanationView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.explanationView.setTextColor(context.getResources().getColor(R.color.lightbrown));

            holder.phoneticView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.phoneticView.setTextColor(context.getResources().getColor(R.color.lightbrown));
        } else {
            // setFlags(0) clears a strike-through left from a familiar word this recycled row
            // showed before, but it clears anti-aliasing too, which is why the next three lines
            // turn it back on.
            holder.keywordView.getPaint().setFlags(0);
            holder.explanationView.getPaint().setFlags(0);
            holder.phoneticView.getPaint().setFlags(0);

            holder.keywordView.getPaint().setAntiAlias(true);
            holder.explanationView.getPaint().setAntiAlias(true);
            holder.phoneticView.getPaint().setAntiAlias(true);

            // hintColor, primaryColor and accentColor come from ThemeAdapter.
            holder.keywordView.setTextColor(hintColor);
            holder.phoneticView.setTextColor(primaryColor);
            holder.explanationView.setTextColor(accentColor);
        }

        // INVISIBLE rather than GONE keeps the explanation's space, so revealing it does not move
        // the rest of the row.
        if (words.get(position).getClicked() == 1) {
            holder.explanationView.setVisibility(View.VISIBLE);
        } else {
            holder.explanationView.setVisibility(View.INVISIBLE);
        }

        // Rows are striped by position modulo colors.length; with 2 colors rows 0, 2 and 4 take
        // colors[0] and rows 1 and 3 colors[1], and the selected row overrides this while
        // highlighting is on.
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

        // A recycled row may still be swiped aside from its previous word, so it is reset before
        // showing the new one.
        if (holder.slideLayout.isOffCenter()) {
            holder.slideLayout.reset();
        }

        return convertView;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    class QuickListHolder {
        boolean checked;
        TextView keywordView;
        TextView explanationView;
        HorizontalSlideView slideLayout;
        RelativeLayout frontLayout;
        TextView leftButton;
        TextView rightButton;
        TextView phoneticView;
        ImageView noteIcon;
        public QuickListHolder() {
            checked = false;
        }
    }

}
