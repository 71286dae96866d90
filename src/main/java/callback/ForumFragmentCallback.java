package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets Back walk back through the screens opened inside the forum module before it leaves the
 * module: MainActivity asks it first on every back press.
 */
public class ForumFragmentCallback {
	public final MainActivity activity;
	/** The module's outermost fragment: the screens opened inside it sit in its child back stacks. */
	private final Fragment root;

	public ForumFragmentCallback(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		Fragment root = fragment;
		while (root.getParentFragment() != null) {
			root = root.getParentFragment();
		}
		this.root = root;
	}

	/** Pops the innermost screen opened inside the module; false when none is left. */
	public boolean onBackPressed() {
		return root.isAdded() && pop(root.getChildFragmentManager());
	}

	private static boolean pop(FragmentManager manager) {
		for (Fragment child : manager.getFragments()) {
			if (child.isAdded() && pop(child.getChildFragmentManager())) return true;
		}
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
			return true;
		}
		return false;
	}
}
