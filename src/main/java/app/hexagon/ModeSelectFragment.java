/*
 * Shows three buttons that each open a HexagonFragment in mode 5, 6 or 7. That mode becomes the
 * game's level and the suffix of the key its best score is saved under.
 */
package app.hexagon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradezo.framework_library.activity.core.BaseActivity;

import fragments.BaseFragment;
import bradezo.halloween.parade.R;

public class ModeSelectFragment extends BaseFragment implements View.OnClickListener {
    public static ModeSelectFragment newInstance(Bundle arguments) {
        ModeSelectFragment fragment = new ModeSelectFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_snake;
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
        Button r5Btn = parentView.findViewById(R.id.btn_r5);
        Button r6Btn = parentView.findViewById(R.id.btn_r6);
        Button r7Btn = parentView.findViewById(R.id.btn_r7);

        // All three buttons share this fragment as their click listener; onClick tells them apart
        // by view id.
        r5Btn.setOnClickListener(this);
        r6Btn.setOnClickListener(this);
        r7Btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        BaseActivity activity = getBaseActivity();
        int id = view.getId();
        // Each branch builds the arguments through createArguments, so the mode reaches the game
        // under the key its initViews reads. An unmatched id does nothing.
        if (id == R.id.btn_r5) {
            showFragment(HexagonFragment.newInstance(HexagonFragment.createArguments(activity, 5)));
        } else if (id == R.id.btn_r6) {
            showFragment(HexagonFragment.newInstance(HexagonFragment.createArguments(activity, 6)));
        } else if (id == R.id.btn_r7) {
            showFragment(HexagonFragment.newInstance(HexagonFragment.createArguments(activity, 7)));
        }
    }
}
