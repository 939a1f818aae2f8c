/*
 * Holds one word row and fills in its keyword and explanation text.
 */
package zoz.reciteword.frame.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import zoz.reciteword.R
import zoz.reciteword.model.NewWord
import zoz.reciteword.widget.HorizontalSlideView

class WordViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Snaps the row to center first, so a recycled view does not keep the slid-open state from its
     * earlier word.
     */
    fun bind(word: NewWord) {
        (itemView as HorizontalSlideView).snapToCenter()
        val keyword = itemView.findViewById<TextView>(R.id.wordbook_item_keyword)
        keyword.text = word.keyword

        val explain = itemView.findViewById<TextView>(R.id.wordbook_item_explain)
        explain.text = word.explanation
    }

}
