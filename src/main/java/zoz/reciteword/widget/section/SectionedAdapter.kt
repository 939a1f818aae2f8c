/*
 * Adapters keep their headers in a SparseArray keyed by adapter position. SectionHelper fills that
 * map from the sections' data indices and converts adapter positions back to data indices.
 * Positions only line up after setSections has run on the current data.
 */
package zoz.reciteword.widget.section

import android.util.SparseArray
import java.util.Arrays

interface SectionedAdapter {

    fun isSection(position: Int): Boolean
    fun getSections(): SparseArray<AdapterSection>


    class SectionHelper {
        companion object {
            fun hasSectionAt(adapter: SectionedAdapter, i: Int): Boolean {
                return adapter.getSections().get(i) != null
            }

            // Maps an adapter position to a data index by subtracting the headers at or before it; -1 for a header
            fun toDataPosition(adapter: SectionedAdapter, i: Int): Int {
                if (adapter.isSection(i)) {
                    return -1
                }
                // offset ends up as minus the number of headers whose sectionedPosition is at or
                // before i. The loop walks the headers in ascending key order and stops at the
                // first header past i.
                var offset = 0
                var j = 0
                val lastIndex = adapter.getSections().size() - 1
                // With no headers, offset stays 0 and i is returned unchanged.
                if (lastIndex >= 0) {
                    while (true) {
                        if (adapter.getSections().valueAt(j).sectionedPosition > i) {
                            break
                        }
                        offset--
                        if (j == lastIndex) {
                            break
                        }
                        j++
                    }
                }
                // With headers at positions 0 and 3, i = 4 gives an offset of -2, so the result is
                // data index 2.
                return i + offset
            }

            fun setSections(adapter: SectionedAdapter, newSections: Array<AdapterSection>) {
                adapter.getSections().clear()
                // Sorting a copy leaves the caller's array order alone. The elements themselves
                // are shared, so their sectionedPosition is still changed here.
                val sorted = newSections.clone()
                Arrays.sort(sorted, SectionComparator)
                var offset = 0
                for (section in sorted) {
                    // Each earlier header pushes later positions down by one. First positions 0
                    // and 2 become sectionedPositions 0 and 3.
                    section.sectionedPosition = section.firstPosition + offset
                    // Sections are added in ascending key order, which is what append expects.
                    adapter.getSections().append(section.sectionedPosition, section)
                    offset++
                }
            }

            /**
             * Sorts sections by firstPosition in ascending order. Arrays.sort is stable for
             * objects, so sections that tie keep their input order.
             */
            object SectionComparator : Comparator<AdapterSection> {
                override fun compare(section: AdapterSection, other: AdapterSection): Int {
                    return compareByFirstPosition(section, other)
                }

                private fun compareByFirstPosition(section: AdapterSection, other: AdapterSection): Int {
                    return if (section.firstPosition == other.firstPosition) {
                        0
                    } else if (section.firstPosition < other.firstPosition) {
                        -1
                    } else 1
                }
            }
        }
    }


}
