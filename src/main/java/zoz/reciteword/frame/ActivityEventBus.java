package zoz.reciteword.frame;

import android.content.Intent;

/**
 * Tells the one registered screen of changes to the book list: type 1 a book was imported, type 2
 * books were deleted. Delivered at once on the poster's thread.
 */
public class ActivityEventBus {
    private static final ActivityEventBus instance = new ActivityEventBus();
    private TableChangeListener listener;

    public interface TableChangeListener {
        void onTableChanged(int type, Intent extras);
    }

    public static ActivityEventBus getInstance() {
        return instance;
    }

    public void register(TableChangeListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        listener = null;
    }

    public void post(int type, Intent extras) {
        if (listener != null) {
            listener.onTableChanged(type, extras);
        }
    }
}
