package de.sydetra.view.widget;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll position to its callbacks.
 */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        void onOverlayScrolled(int y);
    }

    private Callbacks callbacks;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) callbacks.onOverlayScrolled(t);
    }
}
