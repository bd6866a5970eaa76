/*
 * Shows the image given under RESOURCE in a full-screen, non-cancellable dialog and dismisses it
 * after TIMEOUT milliseconds, 2000 by default. onCreateDialog builds the window, onCreateView
 * loads the image and timeout, onViewCreated starts the delay, and onDestroyView removes it.
 */
package com.miravex.cumo.basislib.fragments;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.LayoutIds;
import app.res.ViewIdResources;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

/**
 * Shows the image given under RESOURCE and dismisses itself after timeoutMillis.
 */
public class SplashFragment extends BasisFragment
{
  // delay after that the splash screen is removed
  public long timeoutMillis = 2000L;
  /**
   * Created with the looper of the thread that constructs the fragment, so the dismiss runs on
   * that thread.
   */
  public final Handler timeoutHandler = new Handler();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(LayoutIds.fragment_splashscreen, container, false);
    // Relies on the dialog from onCreateDialog already existing; the transparent background set
    // here replaces the yellow one set there.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().setCancelable(false);

    // get timeout and image resource from the arguments
    Bundle args = getArguments();
    try {
      // A missing TIMEOUT gives 2000. With no arguments at all, the call throws and the catch
      // below keeps the field value of 2000.
      timeoutMillis = (long)args.getLong("TIMEOUT", 2000);
      int id = args.getInt("RESOURCE");

      Resources homeResources = getActivity().getApplicationContext().getResources();
      Bitmap bmp = BitmapFactory.decodeResource(homeResources, id);
      ImageView view = (ImageView)v.findViewById(ViewIdResources.SplashImageView);
      view.setImageBitmap(bmp);
    } catch (Exception e) {
      // Any failure leaves the dialog without an image, but it is still shown and dismissed after
      // the timeout.
      Log.e(getClass().getName(), "Could not load splash screen image: " + e.getMessage());
    }
    return(v);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstance)
  {
    RelativeLayout layout = new RelativeLayout(getActivity());
    LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    layout.setLayoutParams(params);

    Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
    // Stretches the window over the whole screen, matching the full-size root layout.
    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    return(dialog);
  }

  @Override
  public void onEvent(FragmentEvent event)
  {

  }

  @Override
  public boolean handleBackPress()
  {
    // Not consumed; the dialog itself ignores the back key because it is not cancelable.
    return false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    // immediately after we made the view hierarchy visible, we can start the timer
    timeoutHandler.postDelayed(new Runnable() {
      
      @Override
      public void run()
      {
        // Allows state loss, so a timeout that fires after the activity has saved its state does
        // not throw.
        dismissAllowingStateLoss();
      }
    }, timeoutMillis);
  }

  @Override
  public void onDestroyView()
  {
    // a splash without its view is not dismissed any more; a new view starts the timer again
    timeoutHandler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  /**
   * Arguments should carry RESOURCE and may carry TIMEOUT.
   */
  public static class SplashFactory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle bundle)
    {
      SplashFragment result = new SplashFragment();
      result.setArguments(bundle);
      return result;
    }
  }

}
