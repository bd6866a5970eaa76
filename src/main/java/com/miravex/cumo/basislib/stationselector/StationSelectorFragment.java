/*
 * Lets the user confirm or cancel a station selection and returns the result to the caller that
 * opened it. onCreateView reads a StationSelectorDto from the arguments under "DATA" and wires the
 * OK and Cancel buttons. Those two handlers and onBackPressed each fill in the dto, set its
 * response status and pass it back under the same "DATA" key through
 * FragmentFrameActivity.finishWithResult. onCreateView must run before any of them, because they
 * all use the dto it stores. The nested factory is how navigation creates the fragment with its
 * argument bundle.
 */
package com.miravex.cumo.basislib.stationselector;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.res.LayoutIds;
import app.res.ViewIdResources;
import app.ui.stations.ListEntryAdapter;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;

import java.io.Serializable;
import java.util.ArrayList;

public class StationSelectorFragment extends AbstractStationSelectorFragment {
	/**
	 * Null until onCreateView runs; the button handlers and onBackPressed dereference it, so they
	 * rely on the view having been created first.
	 */
	public StationSelectorDto selectorDto;
	public StationSelectorFragment() {
		super();
		new ArrayList<>();
	}

	/**
	 * Creates the fragment for navigation. The bundle is passed to setArguments before the fragment is
	 * returned, and fragmentName is ignored.
	 */
	public static class StationSelectorFactory extends FragmentFactory{
		@Override
		public BasisFragment createFragment(String fragmentName, Bundle bundle) {
			BasisFragment f = new StationSelectorFragment();
			f.setArguments(bundle);
			return f;
		}
	}
	
	@Override
	public ListEntryAdapter getAdapter() {
		return null;
	}
	
	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	public View getResultsView() {
		return null;
	}

	@Override
	public EditText getSearchEditText() {
		return null;
	}

	@Override
	public View getSearchButton() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate(LayoutIds.fragment_station_selection, container, false);

		// Store the dataDto
		Serializable s = getArguments().getSerializable("DATA");
		// The argument under "DATA" must be a StationSelectorDto, otherwise this cast throws
		// ClassCastException.
		selectorDto = (StationSelectorDto)s;

		View OkButton = rootView.findViewById(ViewIdResources.OkButton);
		OkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The host activity must be a FragmentFrameActivity, since finishWithResult is
				// only reachable through that type.
				FragmentFrameActivity activity = (FragmentFrameActivity) getActivity();
				selectorDto.setName("Frankfurt (Main) Hbf");
				selectorDto.setAreaId("6");
				selectorDto.setId("123456");
				selectorDto.clearLocationTypes();
				selectorDto.setType("STATION");
				// AbstractDto stores the status as the enum's ordinal, so the receiver reads OK
				// back through getResponseStatus.
				selectorDto.setResponseStatus(AbstractDto.ResponseStatus.OK);
				Bundle result = new Bundle();
				// Written under the same "DATA" key the dto arrived under, so the caller reads its
				// own dto back.
				result.putSerializable("DATA", selectorDto);
				activity.finishWithResult(Activity.RESULT_OK, result);
			}
		});

		View CancelButton = rootView.findViewById(ViewIdResources.CancelButton);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentFrameActivity activity = (FragmentFrameActivity) getActivity();
				selectorDto.clearLocationTypes();
				// Cancel returns the dto with status CANCELED and RESULT_CANCELED, the same result
				// onBackPressed produces.
				selectorDto.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
				Bundle result = new Bundle();
				result.putSerializable("DATA", selectorDto);
				activity.finishWithResult(Activity.RESULT_CANCELED, result);
			}
		});
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onEvent(FragmentEvent event) {
	}

	@Override
	public void startRequestType(StationSelectorDto.RequestType type) {
	}

	@Override
	public void setLoading(boolean loading) {
	}

	@Override
	public void showProgress(boolean show) {
	}

	@Override
	public boolean onBackPressed() {
		// Repeats the Cancel button's steps so that pressing back and pressing Cancel give the
		// caller an identical result.
		FragmentFrameActivity activity = (FragmentFrameActivity) getActivity();
		selectorDto.clearLocationTypes();
		selectorDto.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
		Bundle result = new Bundle();
		result.putSerializable("DATA", selectorDto);
		activity.finishWithResult(Activity.RESULT_CANCELED, result);
		return true;
	}

}
