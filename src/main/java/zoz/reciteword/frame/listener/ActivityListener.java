package zoz.reciteword.frame.listener;

/**
 * Callbacks from an activity to the fragments it hosts.
 */
public interface ActivityListener {
}
