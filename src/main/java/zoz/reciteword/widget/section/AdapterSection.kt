/*
 * Holds a header's data index and title, plus the adapter position that setSections assigns.
 */
package zoz.reciteword.widget.section

data class AdapterSection(val firstPosition: Int, val title: String, var sectionedPosition: Int = 0)
