/*
 * Navigation entry for the fragment tagged "networkmaps_fragment". findFragment looks the fragment
 * up, passes this entry to its onEvent and shows it, while show and hide do nothing.
 */
package app.navigation;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public class NetworkMapNavItem extends FragmentEvent {

    public BasisFragment f;

    @Override
    public void show() {
    }

    public NetworkMapNavItem(FragmentNavigator nav, int index) {
	super(nav, index);
    }

    @Override
    public void findFragment() {
	fragment = f = (BasisFragment) navigator.activity.getSupportFragmentManager().findFragmentByTag("networkmaps_fragment");
	
	if (f!= null)  {
	    f.onEvent(NetworkMapNavItem.this);
	    navigator.showFragment(f);
	}     
    }

    /**
     * Stays false until findFragment has found the fragment.
     */
    @Override
    public boolean isReady() {
	if (f!=null)
	    return f.isReady();
	else
	    return false;
    }

    @Override
    public void hide() {
    }

}
