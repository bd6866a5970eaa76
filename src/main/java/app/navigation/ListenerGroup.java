/*
 * Passes one click to every listener in the list, in the order they were added.
 */
package app.navigation;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ListenerGroup implements View.OnClickListener {

        public List<View.OnClickListener> listeners= new ArrayList<View.OnClickListener>();

        @Override
        public void onClick(View v) {
    	for (View.OnClickListener listener:listeners)
    	    listener.onClick(v);
        }

}
