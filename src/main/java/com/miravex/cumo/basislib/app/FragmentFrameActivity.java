package com.miravex.cumo.basislib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.LayoutIds;
import app.res.ViewIdResources;
import app.navigation.FragmentFactoryRegistry;

import com.miravex.cumo.basislib.fragments.BasisFragment;

/**
 * small activity that hosts a specific fragment
 * used for specific scenarios where this has to happen
 */
public class FragmentFrameActivity extends FragmentActivity
{
  public BasisFragment fragment;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_fragment_frame);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // A missing FRAGMENT_ID extra yields -1, and that value is passed on to the registry as is.
    int id = intent.getIntExtra("FRAGMENT_ID", -1);
    FragmentManager fm = getSupportFragmentManager();
    // Kept in a field because onBackPressed forwards every back press to this fragment. After a
    // restore it is the screen, the first fragment added, not one that was added over it.
    fragment = fm.getFragments().isEmpty() ? null : (BasisFragment) fm.getFragments().get(0);
    if (fragment != null) {
      return;
    }
    fragment = FragmentFactoryRegistry.getInstance().getFactory(id).createFragment("BasisFragment", extras);
    fragment.prepare();

    FragmentTransaction fragmentTransaction = fm.beginTransaction();
    fragmentTransaction.replace(ViewIdResources.container, fragment, null);
    fragmentTransaction.commit();
  }

  @Override
  public void onBackPressed() {
    // The fragment decides first. The default back behavior runs only when it reports the press as
    // unhandled.
    if (!fragment.handleBackPress()) {
      super.onBackPressed();
    }
  }

  /**
   * Start this activity
   *
   * @param activity the activity that wants to start this activity
   * @param requestCode the request code for gettings results back
   */
  public static void start(final Activity activity, final Bundle extras, final int requestCode, final int fragmentId)
  {
    Intent intent = new Intent(activity, FragmentFrameActivity.class);
    // The id is written into the caller's own bundle, so extras must not be null and is changed
    // for the caller too.
    extras.putInt("FRAGMENT_ID", fragmentId);
    intent.putExtras(extras);
    activity.startActivityForResult(intent, requestCode);
  }

  public void finishWithResult(int resultCode, Bundle extras)
  {
    setResult(resultCode, new Intent().putExtras(extras));
    finish();
  }
}
