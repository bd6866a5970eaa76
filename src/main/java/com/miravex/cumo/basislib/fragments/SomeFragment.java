/*
 * Displays the text passed under the argument "param1" in the layout's text view. onCreate stores
 * the text, and onViewCreated puts it on screen; back presses are consumed.
 */
package com.miravex.cumo.basislib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIdResources;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

public class SomeFragment extends BasisFragment
{

  public String text;

  public SomeFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without arguments, text stays null.
    if (getArguments() != null)
    {
      text = getArguments().getString("param1");
      String mParam2 = getArguments().getString("param2");


    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    return inflater.inflate(LayoutIds.fragment_some, container, false);
  }

  @Override
  public void onEvent(FragmentEvent event)
  {

  }

  @Override
  public void onDetach()
  {
    super.onDetach();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    TextView v = (TextView)view.findViewById(ViewIdResources.some_text);
    // A layout without this view is ignored; a null text leaves the view empty.
    if (v!= null) {
      v.setText(text);
    }
  }

  @Override
  public boolean handleBackPress()
  {
    // Returns true, so a host that forwards back presses skips its default handling.
    return true;
  }

  public static class SomeFragmentFactory extends FragmentFactory
  {

    @Override
    public BasisFragment createFragment(String tag, Bundle bundle)
    {
      SomeFragment result = new SomeFragment();
      result.setArguments(bundle);
      return result;
    }
  }
}
