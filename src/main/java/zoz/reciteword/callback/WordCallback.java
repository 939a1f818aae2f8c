/*
 * Callback interface that hands a single NewWord to its implementer.
 */
package zoz.reciteword.callback;

import zoz.reciteword.model.NewWord;

public interface WordCallback {

    void accept(NewWord word);
}
