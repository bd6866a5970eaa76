package app.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.action.ActivityHandler;
import app.navigation.FragmentFactoryRegistry;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.NativeUIDto;
import com.miravex.cumo.cordova.plugins.NativeUIPluginResultListener;

import org.json.JSONObject;

/**
 * Opens the web page screen (screen 52) with a URL and a title and answers the listener with the
 * page's result when it closes.
 */
public class WebViewAction extends ActivityHandler {

    public final NativeUIPluginResultListener listener;
    public final String url;
    public final String title;
    public final String buttonText;

    public WebViewAction(BasisFragmentActivity activity, NativeUIPluginResultListener listener, String url, String title, String buttonText) {
	super(activity, 2002);
	this.listener = listener;
	this.url = url;
	this.title = title;
	this.buttonText = buttonText;
    }

    @Override
    public void start() {
	Bundle bundle = new Bundle();
	bundle.putString("URL", url);
	bundle.putString("TITLE", title);
	bundle.putString("BUTTON_TEXT", buttonText);
	bundle.putBoolean("SHOW_TITLEBAR", true);
	FragmentFrameActivity.start(activity, bundle, requestCode, FragmentFactoryRegistry.WEB_FRAGMENT_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// RESULT_OK carries the page's NativeUIDto under "DATA"; anything else closes without one.
	if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
		&& data.getExtras().getSerializable("DATA") instanceof NativeUIDto) {
	    NativeUIDto dto = (NativeUIDto) data.getExtras().getSerializable("DATA");
	    listener.onWebViewClosed(true, dto.toJSONObject());
	} else {
	    listener.onWebViewClosed(false, new JSONObject());
	}
    }
}
