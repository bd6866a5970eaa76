/*
 * Navigation entry for a page fragment found by tag, supplying the URL and label to display. The
 * URL comes from urlProvider if one is set, otherwise from urls at the index given by
 * indexSupplier, otherwise from urls[0]; relative URLs are resolved against the navigator's
 * baseUrl. Labels follow the same index. findFragment looks the fragment up by fragmentTag, and
 * show passes this entry to the fragment's onEvent and has the navigator display it.
 */
package app.navigation;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public class UrlContent extends FragmentEvent {

    public interface UrlProvider {
        public String getUrl();
    }

    public interface IndexSupplier {
        public int getIndex();
    }

    public UrlProvider urlProvider;
    public IndexSupplier indexSupplier;
    public final String [] urls;
    public final String[] labels;
    public final String fragmentTag;

    public String tag;

    /** A page state; once the page is loaded, a later show changes to it instead of reloading. */
    public String state;

    /** Milliseconds after which the page's history is cleared once shown; 0 for never. */
    public int historyTimeout;

    /**
     * Provider form: urls and labels are null, so getCurrentUrl must use urlProvider and
     * getCurrentLabel returns null.
     */
    public UrlContent(FragmentNavigator navigator, int index, String fragmentTag, UrlProvider urlProvider) {
        super(navigator, index);
        this.fragmentTag = fragmentTag;
        this.urls = null;
        this.urlProvider = urlProvider;
        this.indexSupplier = null;
        this.labels = null;
    }
    /**
     * Single-page form holding one URL and one label. urlProvider and indexSupplier stay null
     * unless they are set later.
     */
    public UrlContent(FragmentNavigator navigator, int index, String fragmentTag, String url, String label) {
        super(navigator, index);
        this.fragmentTag = fragmentTag;
        this.urls = new String [] {url};
        this.labels = new String [] {label};
    }

    public int selectedIndex = 0;

    @Override
    public void show() {
        // Does nothing until findFragment has found the fragment.
        if (fragment!=null) {
            fragment.onEvent(this);
            navigator.showFragment(fragment);
        }
    }


    public String getCurrentLabel() {
        if (labels == null)
            return null;
        // indexSupplier must return an index within labels, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        if (indexSupplier != null)
            return labels[indexSupplier.getIndex()];
        else
            return labels[0];
    }


    @Override
    public boolean isReady() {
	// Looks the fragment up again rather than using the field, so readiness can be checked before
	// findFragment has run.
	BasisFragment f = navigator.findFragmentByTag(fragmentTag);
	if (f!=null)
	    return f.isReady();
	else
	    return false;
    }

    public String getState() {
        return state;
    }

    public String getCurrentUrl() {
        if (urlProvider!=null)
            return urlProvider.getUrl();
        else if (indexSupplier!=null)
            return navigator.resolveUrl(urls[indexSupplier.getIndex()]);
        else
            return navigator.resolveUrl(urls[0]);
    }


    @Override
    public void findFragment() {
	fragment = navigator.findFragmentByTag(fragmentTag);
    }

    @Override
    public void hide() {
    }

}
