/*
 * Callback that receives a request code together with a Bundle of result extras.
 */
package app.navigation;

import android.os.Bundle;

public interface ResultListener {

	public void onResult(int requestCode, Bundle extras);

}
