/*
 * Two NetWord fields with no accessors, reachable only through reflection such as Gson's.
 */
package zoz.reciteword.network.pojo;

/**
 * qq词典英汉词典.
 */

public class QQWord {  // gson处理
        private NetWord netWord;
        private NetWord relatedNetWord;
}
