/*
 * Navigation event that forwards itself to the fragment tagged "eticket_fragment". show() looks
 * the fragment up, hands it this event and displays it. refresh() sends the same event again with
 * refreshing set, so the fragment can tell a refresh from a plain show. Back presses and readiness
 * are delegated to that fragment.
 */
package rmv.eticket.ticketing;

import android.app.Activity;

import app.navigation.FragmentEvent;
import app.navigation.FragmentNavigator;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public class EticketRefreshTask extends FragmentEvent {

    /**
     * True only while refresh() is inside fragment.onEvent; reset to false right after.
     */
    public boolean refreshing = false;

    public EticketRefreshTask(FragmentNavigator adParentFragment, Activity activity, int aiPositionIndex) {
        super(adParentFragment, aiPositionIndex);
    }

    @Override
    public void show() {
        this.fragment = (BasisFragment) navigator.activity.getSupportFragmentManager().findFragmentByTag("eticket_fragment");
        if (fragment != null) {
            fragment.onEvent(this);
            navigator.showFragment(fragment);
        }
    }

    @Override
    public void hide() {

    }

    /** show() looks the fragment up itself. */
    @Override
    public void findFragment() {
    }

    @Override
    public boolean isReady() {
        // False until show() has found the fragment.
        return fragment != null && fragment.isReady();
    }

    public boolean onBackPressed() {
        if (fragment != null) {
            return fragment.onBackPressed();
        }
        return false;
    }

    public void refresh() {
        if (fragment != null) {
            refreshing = true;
            fragment.onEvent(this);
            refreshing = false;
        }
    }
}
