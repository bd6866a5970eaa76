/*
 * Keeps a set of fragments in one container of a FragmentActivity and switches which one is
 * visible. Fragments are added hidden through addFragment. FragmentEvent entries, looked up by id
 * in itemsById, decide which fragment to show; current holds the active entry, and history is a
 * stack that FragmentEvent pushes onto. Before moving to another entry, switchTo captures a bitmap
 * snapshot of rootView.
 */
package app.navigation;

import androidx.fragment.app.FragmentTransaction;

import app.res.ViewIdResources;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miravex.cumo.basislib.fragments.BasisFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FragmentNavigator {

    public View rootView;
    public Bitmap snapshot;
    public FragmentEvent current = null;
    public int currentIndex = -1;
    public FragmentActivity activity;
    public List<BasisFragment> fragments;
    public Map<Integer, FragmentEvent> itemsById;
    public String baseUrl = "";

    public Stack<FragmentEvent> history;

    public FragmentNavigator(FragmentActivity activity) {
	this.activity = activity;
	this.itemsById = new HashMap<Integer, FragmentEvent>();
	this.fragments = new ArrayList<BasisFragment>();
	this.history = new Stack<FragmentEvent>();
	// the view is created and discarded
	new ImageView(this.activity.getBaseContext());

    }

    /**
     * Adds the fragment to the container hidden and records it in fragments, the list that
     * showFragment walks to hide the others. The plain commit throws if the activity has already
     * saved its state.
     */
    public void addFragment(BasisFragment fragment, String tag) {
	fragments.add(fragment);

	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.add(ViewIdResources.container, fragment, tag);
	ft.hide(fragment);

	ft.commit();
    }

    public BasisFragment findFragmentByTag(String tag) {
	return (BasisFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * An id with no entry yields null, and switchTo then fails with a NullPointerException.
     */
    public FragmentEvent selectItem(int id) {
	FragmentEvent newEvent = itemsById.get(id);
	switchTo(newEvent);
	return current;
    }

    /**
     * Selecting the current entry again just shows it. Otherwise the root view's drawing cache is
     * copied into snapshot (or snapshot is cleared when there is no root view), the old entry is
     * hidden, and the new entry finds and shows its fragment.
     */
    public FragmentEvent switchTo(FragmentEvent newEvent) {

	if (this.current == newEvent) {
	    newEvent.show();
	} else {
	    if (rootView!=null) {
		rootView.setDrawingCacheEnabled(true);
		rootView.buildDrawingCache();
		Bitmap b = rootView.getDrawingCache();
		if (b!=null) {
		    // Copying the cache keeps the snapshot valid after the drawing cache is disabled
		    // below.
		    snapshot = Bitmap.createBitmap(b);
		    snapshot.setHasAlpha(false);
		}
		rootView.setDrawingCacheEnabled(false);
	    } else
		snapshot = null;

	    if (current!=null)
		current.hide();
	    current = newEvent;
	    current.findFragment();
	    current.show();
	}

	return current;
    }

    /**
     * Hides every tracked fragment that is really on screen and shows the given one, all in one
     * transaction. A null fragment does nothing, and a fragment missing from the fragments list is
     * never shown. If the target is itself visible, its hide and show in the same transaction
     * leave it shown.
     */
    public void showFragment(BasisFragment fragment) {
	

	if (fragment != null) {
	    FragmentManager fm = activity.getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    for (BasisFragment f : fragments) {
		View view;
		boolean visible = f.isAdded() && !f.isHidden() && (view = f.getView()) != null
			&& view.getWindowToken() != null && f.getView().getVisibility() == View.VISIBLE;

		if (visible) {
		    ft.hide(f);
		}
		if (f == fragment) {
		    // queue a show operation; it throws for a fragment owned by a different manager
		    ft.show(f);
		}
	    }
	   
	    ft.commitAllowingStateLoss();
	} 
    }

    public String resolveUrl(String url) {
	if (url==null)
	    return baseUrl;
	else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"))
	    return url;
	else
	    return baseUrl + url;
    }

}
