package zoz.reciteword.frame;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import zoz.reciteword.R;

/**
 * Shows an activity's fragments in its container R.id.simple_fragment.
 */
public class ActivityHelper {
    private final AppCompatActivity activity;

    public ActivityHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void replaceFragment(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.simple_fragment, fragment).commit();
    }

    /**
     * Shows the fragment in place of the current one, which Back brings again.
     */
    public void addFragment(Fragment fragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        boolean hasCurrent = manager.findFragmentById(R.id.simple_fragment) != null;
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.simple_fragment, fragment);
        if (hasCurrent) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Builds the current fragment's view again, e.g. after a theme change.
     */
    public void refresh() {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        if (current != null) {
            activity.getSupportFragmentManager().beginTransaction().detach(current).attach(current).commit();
        }
    }
}
