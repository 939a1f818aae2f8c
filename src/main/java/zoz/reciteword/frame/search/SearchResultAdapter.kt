/*
 * Shows search results as a list where word rows are mixed with header rows that carry a book
 * name. setWords copies the words, rebuilds the section map and then notifies, and every
 * position-based method goes through that map. getItemCount and getItemViewType use it to tell
 * headers from words, and onBindViewHolder and the row buttons use toDataPosition to index the
 * word list. Each word row can slide sideways to play the word's sound, add it, or delete it.
 * Deleting animates the row's height to zero before the word is removed from the list and the
 * database. openSlideView is shared by all rows, so touching one row snaps the previously touched
 * row back.
 */
package zoz.reciteword.frame.search

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter
import com.nineoldandroids.animation.ValueAnimator
import zoz.reciteword.R
import zoz.reciteword.animation.HeightEvaluator
import zoz.reciteword.data.DataManager
import zoz.reciteword.data.TableWord
import zoz.reciteword.data.WordUtil
import zoz.reciteword.model.BookManager
import zoz.reciteword.model.WordDatabase
import zoz.reciteword.ui.setViewHeight
import zoz.reciteword.widget.HorizontalSlideView
import zoz.reciteword.widget.section.AdapterSection
import zoz.reciteword.widget.section.SectionedAdapter
import zoz.reciteword.widget.section.SectionedAdapter.SectionHelper

/**
 * Lists words with a header row before each run of words that share a book, so the adapter
 * positions mix headers and words.
 */
class SearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionedAdapter {
    /**
     * Keyed by each header's adapter position, which is its sectionedPosition. buildSections fills
     * it through SectionHelper.setSections.
     */
    private val sections: SparseArray<AdapterSection> = SparseArray()
    private val words = ArrayList<TableWord>()
    /**
     * The row touched last. It is replaced when another row is touched, and that earlier row is
     * snapped back to center first.
     */
    private var openSlideView: HorizontalSlideView? = null
    private var longClickListener: View.OnLongClickListener? = null
    /**
     * The view type returned by getItemViewType for header positions; normalViewType is used for
     * word rows.
     */
    private val headerViewType = 0
    private val normalViewType = 1

    fun setSections(newSections: Array<AdapterSection>) {
        SectionHelper.setSections(this, newSections)
    }

    override fun isSection(position: Int): Boolean {
        return SectionHelper.hasSectionAt(this, position)
    }

    fun toDataPosition(position: Int): Int {
        return SectionHelper.toDataPosition(this, position)
    }

    override fun getSections(): SparseArray<AdapterSection> {
        return sections
    }

    /**
     * The words are copied into the adapter's own list. Sections must be rebuilt before notifying,
     * because the item count and every position mapping depend on them.
     */
    fun setWords(words: List<TableWord>) {
        this.words.clear()
        this.words.addAll(words)
        buildSections(words)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's live backing list, not a copy. Changes made through it do not rebuild
     * the sections.
     */
    fun getWords(): ArrayList<TableWord> {
        return words
    }

    /**
     * A header starts wherever the book changes from the previous word, so words must arrive
     * grouped by book. Otherwise one book gets several headers. Books A, A, B give headers at
     * data indices 0 and 2.
     */
    private fun buildSections(list: List<TableWord>) {
        val sectionList = ArrayList<AdapterSection>()
        var bookName = ""
        for ((i, word) in list.withIndex()) {
            if (word.bookName != bookName) {
                bookName = word.bookName
                sectionList.add(AdapterSection(i, bookName))
            }
        }
        // setSections turns data indices into adapter positions. For example, data indices 0 and 2
        // become header positions 0 and 3.
        setSections(sectionList.toTypedArray())
    }

    /**
     * The listener is read only when a word row is created in onCreateViewHolder. Rows that
     * already exist keep the listener they were given at that point.
     */
    fun setLongClickListener(longClickListener: View.OnLongClickListener) {
        this.longClickListener = longClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            TitleViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.wordbook_slide_listview_item, parent, false)
            // This cast requires the root of the row layout to be a HorizontalSlideView.
            val slide = view as HorizontalSlideView
            val holder = WordViewHolder(slide)
            val content = slide.findViewById<RelativeLayout>(R.id.wordbook_item_content)
            content.setOnLongClickListener(longClickListener)
            slide.findViewById<TextView>(R.id.slide_left_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The position is read when the click happens, not when the row is created, so
                    // it stays correct after rows move. With headers at positions 0 and 3, adapter
                    // position 4 maps to data index 2.
                    val position = toDataPosition(holder.adapterPosition)
                    WordUtil.playSound(parent.context, words[position].word.keyword)
                }
            })
            slide.findViewById<TextView>(R.id.slideAdd).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val position = toDataPosition(holder.adapterPosition)
                    WordUtil.addWord(parent.context, words[position].word)
                }
            })
            slide.findViewById<TextView>(R.id.slide_right_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val position = toDataPosition(holder.adapterPosition)
                    val word = words[position]
                    // The table is resolved from the word's book before the animation starts,
                    // while the word is still in the list.
                    val table = BookManager.getInstance(parent.context).getTableNameByBook(word.bookName)
                    slide.snapToCenter()
                    // The full height is kept so the view can be restored after it collapses,
                    // because the same view is recycled for other rows.
                    val height = slide.height
                    // Collapse the row, then remove the word and restore the recycled view's height
                    val animator = ValueAnimator.ofObject(HeightEvaluator(slide), height, 0).setDuration(300L)
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The word is removed by equality rather than by index, so the removal
                            // still works if positions shift during the 300 ms animation.
                            words.remove(word)
                            // Removing a word shifts data indices and may empty a book's group,
                            // so headers are rebuilt before notifying.
                            buildSections(words)
                            this@SearchResultAdapter.notifyDataSetChanged()
                            // The collapsed view would otherwise come back at zero height when it
                            // is rebound to another word.
                            slide.setViewHeight(height)
                            // The database row is deleted only after the list has been updated,
                            // using the table resolved before the animation.
                            WordDatabase.getInstance(parent.context).deleteWordByKeyword(table, word.word)
                            DataManager.getInstance(parent.context).setWordChangedEdit(true)
                        }
                    })
                    animator.start()
                }
            })
            slide.setSlideListener(object : HorizontalSlideView.SlideListener {
                override fun onTouchDown(view: View) {
                    if (openSlideView != null && openSlideView !== view) openSlideView!!.snapToCenter()
                    openSlideView = view as HorizontalSlideView
                }
            })
            holder
        }
    }

    override fun getItemCount(): Int {
        // Headers take adapter positions too, so the count is the number of words plus the number
        // of headers.
        return words.size + sections.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder) {
            // Sections are keyed by adapter position, so the header is looked up directly without
            // any conversion.
            val section = sections.get(position)
            holder.bindTitle(section.title)
        } else if (holder is WordViewHolder) {
            val dataPosition = toDataPosition(position)
            holder.bind(words[dataPosition].word)
            // The content view's tag holds the data index and is refreshed on every bind. The
            // long-click listener receives this content view.
            holder.itemView.findViewById<RelativeLayout>(R.id.wordbook_item_content).tag = dataPosition
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A position is a header exactly when the section map has an entry at that position.
        return if (isSection(position)) headerViewType else normalViewType
    }
}
