/*
 * Memberless marker interface, covariant in its result type R.
 */
package app.function

interface Producer<out R>
