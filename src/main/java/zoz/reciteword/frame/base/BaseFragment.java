/*
 * Empty common parent for the app's fragments; it adds nothing to Fragment.
 */
package zoz.reciteword.frame.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
