/*
 * Holds a list row whose titleTv text view shows a heading string set through bindTitle.
 */
package zoz.reciteword.frame.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import zoz.reciteword.R

class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindTitle(title: String) {
        itemView.findViewById<TextView>(R.id.titleTv).text = title
    }

}
