/*
 * Shows web content in a WebView, loading the "URL" argument once the view exists and the URL
 * carried by each UrlContent event after that. The webView field is not declared here; it is set
 * in onResume, and handleBackPress reads it. A back press goes first to a stored backUrl, then to
 * the WebView's own history, and otherwise is left to the host. The nested Factory builds
 * instances with their arguments attached.
 */
package com.miravex.cumo.basislib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.res.LayoutIds;
import app.res.ViewIdResources;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.UrlContent;

public class WebFragment
  extends AbstractWebFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
	  return inflater.inflate(LayoutIds.webcontent_fragment, null);
  }

  @Override
  public boolean onBackPressed()
  {
    return handleBackPress();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    // Assigned before super.onResume so the field already points at this view's WebView when the
    // superclass's onResume runs.
    webView = (WebView)getView().findViewById(ViewIdResources.WebContentWebView);
    super.onResume();
  }

  @Override
  public void onEvent(FragmentEvent content)
  {
    try
    {
      // Content that is not a UrlContent is only logged. event keeps its old value because it
      // is assigned after the load.
      this.loadUrlInternal(((UrlContent)content).getCurrentUrl(), true);
      this.event = content;
    }
    catch (ClassCastException e)
    {
      Log.e(this.getClass().getName(), "UiContentUrl required!");
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    if (args != null)
    {
      String url = args.getString("URL");
      if (url != null)
        this.loadUrlInternal(url, true);

      args.getString("URL_REGEXP");
    }
  }

  /**
   * Returns true when the press was consumed. A pending backUrl takes priority: it is loaded and
   * cleared, and if the WebView then has no history the activity finishes with RESULT_CANCELED and
   * an intent holding an empty extras bundle. Otherwise the WebView steps back through its
   * history, and false lets the caller handle the press.
   */
  public boolean handleBackPress()
  {
    if (this.backUrl != null)
    {
      this.loadUrlInternal(this.backUrl, true);
      // Cleared so the next back press falls through to WebView history instead of reloading the
      // same URL.
      this.backUrl = null;
      if (this.webView.canGoBack())
      {
        updateBackNavigation(this.webView.canGoBack());
      }
      else
      {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        this.getActivity().setResult(Activity.RESULT_CANCELED, intent);
        this.getActivity().finish();
      }

      return true;
    }

    if (this.webView.canGoBack())
    {
      this.webView.goBack();
      return true;
    }

    return false;
  }

  /**
   * No-op, so the back-button state reported from handleBackPress has no visible effect in this
   * class.
   */
  @Override
  public void updateBackNavigation(boolean showBackButton)
  {
	  
  }
  
  /**
   * Creates a WebFragment carrying the given bundle as its arguments; the tag is not used.
   */
  public static class Factory extends FragmentFactory
  {
	@Override
	  public BasisFragment createFragment(String tag, Bundle args)
	  {
	    WebFragment fragment = new WebFragment();
	    fragment.setArguments(args);
	    return fragment;
	  }
  }
}
