/*
 * A navigation entry tied to a FragmentNavigator. Subclasses locate, show and hide their fragment,
 * and a click on the entry's view routes it according to the isRoot and pushesOnClick flags.
 */
package app.navigation;

import android.view.View;

import app.plugin.action.ActivityHandler;

import com.miravex.cumo.basislib.fragments.BasisFragment;

import java.io.Serializable;

public abstract class FragmentEvent implements Serializable, View.OnClickListener {
    
	public final int index;
	public final FragmentNavigator navigator;
	public BasisFragment fragment;
	public ActivityHandler backStackEntry; 
	public boolean isRoot;
	public boolean pushesOnClick;
	
	public FragmentEvent(FragmentNavigator navigator, int index) {
		this.navigator = navigator;
		this.index = index;
	}

	public abstract boolean isReady();
	public abstract void show();
	public abstract void findFragment();
	public abstract void hide();

	/**
	 * A root entry just refreshes itself. A pushing entry pushes the navigator's current entry
	 * onto history and becomes current directly, which skips switchTo's hide and snapshot. Any
	 * other entry goes through switchTo.
	 */
	@Override
	public void onClick(View v) {
		if (isRoot) {
			findFragment();
			show();
		} else if (pushesOnClick) {
			navigator.history.push(navigator.current);
			navigator.current = this;
			findFragment();
			navigator.current.show();
		} else
			navigator.switchTo(this);
	}
}
