/*
 * Click handler that ignores every click; the activity given to its constructor is not stored.
 */
package app.rmv.controls;

import android.view.View;

import com.miravex.cumo.android.rmv.MainActivity;

public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(View v) {
    }
}
