package zoz.reciteword.data;

import zoz.reciteword.model.NewWord;

/**
 * A word of the dictionary database (table star_pwq); it has the fields of a NewWord.
 */
public class DictWord extends NewWord {
}
