// Stand-in for the maker's framework library (com.bradezo.framework_library), which can't be had: a small working replacement.
package com.bradezo.framework_library.activity.core;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Activity that hosts fragments in one container; subclasses name the container and set their
 * own content view.
 */
public class BaseActivity extends AppCompatActivity {

    protected int getContainerId() {
        return getFragmentContainerId();
    }

    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    /**
     * Puts the first fragment into the container, with no back-stack entry.
     */
    protected void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(getContainerId(), fragment).commit();
    }

    protected void showFragment(Fragment fragment) {
        addFragment(fragment);
    }
}
