/*
 * Hosts the forum browser for one module: it reads the module id from its arguments and shows a
 * single child content fragment inside its own layout. onCreateView must run before the posted
 * task so that moduleId is set when the child's arguments are built. On each resume it registers a
 * ForumFragmentCallback with the hosting MainActivity.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.full.excel.course.R;

import callback.ForumFragmentCallback;
import util.Logger;

public class ForumBrowseFragment extends Fragment {
	public long moduleId;
	public ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Posting the transaction, even with a zero delay, defers it until this lifecycle call
			// has returned.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been removed before the posted task runs, and its
					// child manager is then unusable.
					if (!isAdded()) return;

					Fragment frag = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					// A child already tagged this way is reused, so a second content fragment is
					// never stacked on the first.
					if (frag == null) {
						frag = new ForumBrowseContentFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						frag.setArguments(args);
						frag.setRetainInstance(true);
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, frag,
								"ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0L);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes the application object is an ApplicationContext; a different
		// application class throws here.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// The key here is "ModuleId", not the "ARG_MODULE_ID" key used elsewhere in the forum.
		this.moduleId = bundle.getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// Any failure, including a host that is not a MainActivity, is only logged, and no
			// callback is registered.
			activity.setFragmentCallback(new ForumFragmentCallback(activity, this));
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}
}
