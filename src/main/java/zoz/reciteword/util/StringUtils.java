/*
 * Two string checks: null-or-empty, and whether the string's byte length in the platform charset
 * differs from its char count.
 */
package zoz.reciteword.util;

public class StringUtils {
  public static boolean isEmpty(String value) {
    if(value == null || value.equals("")){
      return true;
    }
    return false;
  }
  /**
   * Throws on null; under UTF-8, "abc" gives 3 bytes and false, while "é" gives 2 bytes for 1 char
   * and true.
   */
  public static boolean hasMultiByteChars(String value){
    if(value.getBytes().length != value.length()){
      return true;
    }
    return false;
  }
}
