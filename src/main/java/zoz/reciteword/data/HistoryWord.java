package zoz.reciteword.data;

/**
 * A dictionary lookup kept in the History table; shown among the DictWord suggestions.
 */
public class HistoryWord extends DictWord {
}
