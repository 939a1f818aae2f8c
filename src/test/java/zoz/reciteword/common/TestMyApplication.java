package zoz.reciteword.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric runs the app in this subclass (Test + the manifest's application name). Each test
 * gets a fresh data folder but keeps the app's static singletons, which would still point at the
 * last test's folder: they are dropped before the app starts.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        for (String name : new String[]{"zoz.reciteword.model.WordDatabase", "zoz.reciteword.model.BookManager",
                "zoz.reciteword.data.DataManager", "zoz.reciteword.frame.ThemeManager"}) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
