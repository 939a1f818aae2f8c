package zoz.reciteword.ui

import android.view.View

// No-op callbacks, kept as defaults; nothing in this file calls them
private val noOpConsumer: (Any) -> Unit = {}
private val noOpErrorHandler: (Throwable) -> Unit = {}
private val noOpAction: () -> Unit = {}

fun View.setViewHeight(height: Int) {
    // Reassigning layoutParams makes the view lay out again; the view must already have layout
    // params.
    layoutParams = layoutParams.also { it.height = height }
}
