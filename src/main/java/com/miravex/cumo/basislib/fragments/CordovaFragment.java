/*
 * Hosts a Cordova web view in a fragment and serves as the CordovaInterface for its plugins.
 * onAttach takes the config from the host activity, onCreate reads the start URL from the
 * "loadUrl" argument, onCreateView builds and initializes the web view with that config, and
 * onViewCreated loads the start URL. Later navigation arrives as UrlContent events that load a URL
 * or hand a state to the page, and can schedule clearing the history on a timer. Activity results
 * go to the plugin that asked for them, and plugin "exit" messages finish the activity.
 */
package com.miravex.cumo.basislib.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.res.StringIdResources;

import app.navigation.CordovaConfigContext;
import app.navigation.ConfigProvider;
import app.navigation.CordovaFragmentInterface;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.UrlContent;

import com.miravex.cumo.basislib.BasisFragmentActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

public class  CordovaFragment extends BasisFragment implements CordovaInterface
{
  /**
   * Replaced by a new instance on every onCreateView and destroyed in onDestroy.
   */
  public CordovaWebView 			  webView     = null;
  public CordovaInterfaceImpl 	cordovaInterface = null;
  public CordovaConfigContext config = null;
  /**
   * Set by the first event, which always loads its URL even if it also carries a state.
   */
  public boolean urlLoaded = false;
  /**
   * Runs HistoryClearTask; once onDestroy cancels it, no more tasks can be scheduled on it.
   */
  public Timer timer = new Timer();
  public String startUrl;

  /**
   * Plugin that receives onActivityResult, set by startActivityForResult or
   * setActivityResultCallback.
   */
  public CordovaPlugin activityResultPlugin = null;


  public boolean keepAlive    = true;

  @Override
  public void onEvent(FragmentEvent event)
  {
    try {
      // Any other event type throws here and is caught below, which only logs it and loads
      // nothing.
      UrlContent content = (UrlContent)event;

      if (!urlLoaded) {
        loadUrlIntoView(content.getCurrentUrl());
        urlLoaded = true;
      } else if (content.getState() != null) {
        final String hash = content.getState();
        if (webView != null) {
          // escape the state so it stays inside the JavaScript string literal
          String js = "javascript:changeState('" + hash.replace("\\", "\\\\").replace("'", "\\'") + "');";
          // The state it's becomes javascript:changeState('it\'s');. Backslashes are doubled
          // before quotes are escaped; the other way round, the backslash added before the quote
          // would be doubled too and the quote would end the literal.
          webView.loadUrlIntoView(js, false);
        }
      } else {
        loadUrlIntoView(content.getCurrentUrl());
      }

      int timeout;

      // Timeout in milliseconds; each event with a positive value schedules its own clear, while
      // zero or a negative value schedules none.
      if ((timeout = content.historyTimeout) > 0) {
        timer.schedule(new HistoryClearTask(), timeout);
      }

    }
    catch (ClassCastException e) {
      Log.e(CordovaFragment.class.getName(), "UiContentUrl required!");
    }
  }

  /**
   * Runs on the timer thread, so it hands the clear to the UI thread, and it does nothing once the
   * fragment is no longer attached to an activity.
   */
  public class HistoryClearTask extends TimerTask
  {
    @Override
    public void run() {
      FragmentActivity activity = getActivity();
      if (activity == null) {
        return;
      }
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          if (webView != null) {
            webView.clearHistory();
          }
        }
      });
    }
  }

  /**
   * Needs config and webView set. onCreateView calls it both before and after plugin init; the
   * background color is applied only when the preference exists.
   */
  public void configureWebView()
  {
    webView.getView().setId(100);

    webView.getView().setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

    if (config.preferences.contains("BackgroundColor")) {
      int bkgColor = config.preferences.getInteger("BackgroundColor", 0xFF000000);
      webView.getView().setBackgroundColor(bkgColor);
    }

    webView.getView().requestFocusFromTouch();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    if (bundle != null) {
      startUrl = bundle.getString("loadUrl");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // config must already come from onAttach. An old web view from an earlier view is destroyed
    // before the new one replaces it.
    cordovaInterface = new CordovaFragmentInterface(this, getActivity());

    if (webView != null) {
      webView.handleDestroy();
    }
    webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), config.preferences));

    configureWebView();

    if (!webView.isInitialized())
    {
      // init binds this interface, the plugin entries and the preferences to the freshly built
      // view.
      webView.init(cordovaInterface, config.pluginEntries, config.preferences);
    }

    // The plugin manager exists only after init, so this has to follow it.
    cordovaInterface.onCordovaInit(webView.getPluginManager());

    // Compared in lower case, so "Media" or "MEDIA" also makes the volume keys control the music
    // stream.
    String volume = config.preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
    if ("media".equals(volume)) {
      getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    configureWebView();
    return webView.getView();
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
    // Remembered so onActivityResult can pass the result back to this plugin.
    this.activityResultPlugin = command;
    this.keepAlive = false;

    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin)
  {
    this.activityResultPlugin = plugin;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Cancelling the timer drops pending history clears before the web view is destroyed.
    timer.cancel();
    if (webView != null)
    {
      webView.handleDestroy();
    }
  }

  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);

    try {
      // The host activity must implement ConfigProvider. If it doesn't, the failure is
      // rethrown with a message naming the activity.
      config = ((ConfigProvider) activity).getConfig();
    } catch (ClassCastException e) {
      // The host activity has to implement ConfigProvider; otherwise attaching fails with this
      // message.
      throw new ClassCastException(activity.toString()
              + " must implement ConfigProvider");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // onCreateView needs a new onAttach before it can build a view again.
    config = null;
  }

  @Override
  public boolean hasPermission(String permission)
  {
    // To be done
    return false;
  }

  @Override
  public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
  {
    // To be done
  }

  @Override
  public void requestPermissions(CordovaPlugin plugin, int requestCode, String permissions[])
  {
    // To be done
  }

  /**
   * Override to handle messages from a plugin
   *
   * This method is from implementation of CordovaInterface.
   *
   * @param id		The id of the plugin message
   * @param data data associated with the message
   */
  @Override
  public Object onMessage(String id, Object data) {

    // Only "exit" is handled, and every call returns null. Exit at 10000 ms sets the deadline to
    // 12000 ms and shows a toast; a second exit at 11500 ms is before it and finishes; one at
    // 12500 ms only moves the deadline to 14500 ms and shows the toast again.
    if("exit".equals(id)) {

      FragmentActivity activity = getActivity();
      if(activity instanceof BasisFragmentActivity) {
        BasisFragmentActivity basisActivity = (BasisFragmentActivity)activity;
        long now = System.currentTimeMillis();
        // a second exit request before the deadline finishes the activity
        if (now < basisActivity.exitDeadline) {
          basisActivity.finish();
        }
        basisActivity.exitDeadline = now + 2000L;
        Toast.makeText(basisActivity, basisActivity.getString(StringIdResources.back_again_to_exit), Toast.LENGTH_SHORT).show();
      }
      else {
        // Hosts other than BasisFragmentActivity are finished on the first exit request.
        getActivity().finish();
      }
    }
    return(null);
  }

  @Override
  public boolean handleBackPress() {

    // Consumes every back press, so a host that forwards presses to this fragment skips its
    // default back handling.
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Without a registered plugin the result is dropped.
    CordovaPlugin callback = activityResultPlugin;
    if (callback != null) {
      callback.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Does nothing until onCreateView has created the web view.
   */
  public void loadUrlIntoView(String url) {
    if (webView != null) {
      webView.loadUrlIntoView(url, false);
    }
  }

  public static class CordovaFactory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle bundle) {
      CordovaFragment result = new CordovaFragment();
      result.setArguments(bundle);
      return result;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // webView exists here because onCreateView ran first; without a "loadUrl" argument nothing
    // loads until the first event.
    if (startUrl != null) {
      webView.loadUrl(startUrl);
    }
  }

  @Override
  public ExecutorService getThreadPool()
  {
    return threadPool;
  }

  /**
   * Cached pool handed to plugins by getThreadPool; created together with the fragment.
   */
  public final ExecutorService threadPool = Executors.newCachedThreadPool();
}
