/*
 * Memberless interface, contravariant in parameter P1 and covariant in result R.
 */
package app.function

interface TwoArgFunction<in P1, out R>
