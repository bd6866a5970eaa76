/*
 * Concrete map viewer that inflates the fragment_network_map layout without a parent and leaves
 * loading and display to AbstractNetworkMapFragment. Its Factory creates instances with the
 * supplied arguments.
 */
package com.miravex.cumo.basislib.networkmaps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.navigation.FragmentFactory;

import com.miravex.cumo.basislib.fragments.BasisFragment;

public class NetworkMapFragment extends AbstractNetworkMapFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(LayoutIds.fragment_network_map, null);
  }

  /**
   * Creates a NetworkMapFragment with the given bundle as its arguments; the tag is not used.
   */
  public static class Factory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle args)
    {
      NetworkMapFragment fragment = new NetworkMapFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
