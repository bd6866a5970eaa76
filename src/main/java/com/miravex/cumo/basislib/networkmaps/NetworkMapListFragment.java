/*
 * Concrete folder list whose title, navigation and entries hooks are empty, so showFolder changes
 * only the list contents. It overrides onBackPressed to return false, which bypasses the base
 * class's folder-stack unwinding and leaves every back press to the host. Its Factory creates
 * instances with the supplied arguments.
 */
package com.miravex.cumo.basislib.networkmaps;

import android.os.Bundle;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public class NetworkMapListFragment extends AbstractNetworkMapListFragment
{
  @Override
  public void setNavigationVisible(boolean visible)
  {
	  
  }

  @Override
  public void updateTitle(String title, boolean showBack)
  {
	  
  }

  @Override
  public void setHasEntries(boolean hasEntries)
  {
	  
  }

  @Override
  public boolean onBackPressed()
  {
	return false;
  }

  @Override
  public void onEvent(FragmentEvent content) {}
  
  /**
   * Creates a NetworkMapListFragment with the given bundle as its arguments; the tag is not used.
   */
  public static class Factory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle args)
    {
      NetworkMapListFragment fragment = new NetworkMapListFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
