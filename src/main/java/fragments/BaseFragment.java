package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradezo.framework_library.activity.core.BaseActivity;

/**
 * A screen of a BaseActivity: inflates its layout, then lets the subclass bind its views.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

    protected abstract void initViews(View parentView, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, inflate returns the layout's own root. The fragment manager
        // adds it to the container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        // initViews runs before onCreateView returns, when getView() is still null. Find views
        // through parentView.
        initViews(view, savedInstanceState);
        return view;
    }

    public BaseActivity getBaseActivity() {
        // Returns null while the fragment is detached. It fails with a cast error if the host is
        // not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    /**
     * Replaces this screen with the given one in the same container; Back returns here.
     */
    public void showFragment(BaseFragment fragment) {
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns to the previous screen, or closes the activity when there is none.
     */
    public void goBack() {
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            getActivity().finish();
        }
    }
}
