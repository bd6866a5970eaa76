/*
 * Base for factories that create a BasisFragment from a tag and a Bundle of arguments.
 */
package app.navigation;

import android.os.Bundle;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public abstract class FragmentFactory {
	public abstract BasisFragment createFragment(String mTag, Bundle args);
}
