/*
 * Pairs a NewWord with the name of its book.
 */
package zoz.reciteword.data

import zoz.reciteword.model.NewWord

/**
 * word can be reassigned; bookName stays fixed after construction.
 */
data class TableWord(val bookName: String, var word: NewWord)
