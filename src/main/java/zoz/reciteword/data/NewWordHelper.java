/*
 * Declares an empty class with no members of its own.
 */
package zoz.reciteword.data;

public class NewWordHelper {
}
