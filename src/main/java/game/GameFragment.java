/*
 * Gives BaseFragment the sum game layout to inflate, and does no further setup once that layout is
 * inflated.
 */
package game;

import android.os.Bundle;
import android.view.View;

import fragments.BaseFragment;

import bradezo.halloween.parade.R;

/**
 * Shows the sum game's GameView (declared in its layout).
 */
public class GameFragment extends BaseFragment {

    /**
     * With a null bundle the fragment gets no arguments, so getArguments later returns null.
     */
    public static GameFragment newInstance(Bundle arguments) {
        GameFragment fragment = new GameFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sum_game;
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
    }
}
