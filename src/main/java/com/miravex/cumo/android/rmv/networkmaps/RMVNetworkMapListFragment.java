/*
 * Shows the network map folders held by mapStorage in a list and lets the user check downloaded
 * maps for updates. onViewCreated takes the MapDownloadManager from the hosting
 * BasisFragmentActivity, creating it only if it is absent. It then wires the list and titlebar
 * buttons, queues missing downloads and shows the root folder. onClick routes the menu, reload and
 * remaining buttons. The reload path collects the current folder's files, filters them and asks
 * through DialogHelper before handing them to DownloadClickListener. applyViewMode and
 * setHasEntries both rely on views that onViewCreated finds first.
 */
package com.miravex.cumo.android.rmv.networkmaps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.res.StringIdResources;
import app.database.AppSettings;
import app.database.MapDownloadManager;
import app.database.MapFileInfo;
import app.device.AppLanguage;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactory;
import app.support.MapCategory;
import app.support.StringUtils;
import networkmap.list.NetworkMapsAdapter;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.networkmaps.AbstractNetworkMapListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of (configured) network maps.
 *
 */
public class RMVNetworkMapListFragment extends AbstractNetworkMapListFragment implements OnClickListener,
		OnItemLongClickListener
{
	public TextView networkMapsText;

	public View titlebarBackButton;
	public View titlebarCloseButton;
	public View titlebarButton1;

	public View titlebarLayout1, titlebarLayout2;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The manager is kept on the activity, so a later instance of this fragment on the same
		// activity picks up the existing one instead of creating another.
		final BasisFragmentActivity basisFragmentActivity = (BasisFragmentActivity) getActivity();
		if (basisFragmentActivity.ticketStore == null)
		{
			basisFragmentActivity.ticketStore = new MapDownloadManager(basisFragmentActivity);
		}
		mapStorage = basisFragmentActivity.ticketStore;

		listView = (ListView) view.findViewById(R.id.NetworkMapsListView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDividerHeight(0);

		titlebarBackButton = view.findViewById(R.id.titlebar_back_button);
		titlebarBackButton.setOnClickListener(this);

		titlebarButton1 = (ImageButton) getView().findViewById(R.id.titlebar_button1);
		titlebarButton1.setOnClickListener(this);

		titlebarCloseButton = (ImageButton) getView().findViewById(R.id.titlebar_close_button);
		titlebarCloseButton.setVisibility(View.GONE);

		// headerView is the reload button, and its clicks start the update check in onClick.
		headerView = (ImageButton) getView().findViewById(R.id.titlebar_reload_button);
		headerView.setVisibility(View.VISIBLE);
		headerView.setOnClickListener(this);

		networkMapsText = (TextView) getView().findViewById(R.id.NetworkMaps);
		networkMapsText.setVisibility(View.VISIBLE);
		networkMapsText.setText(getResources().getText(R.string.networkmaps_title));

		titlebarLayout1 = getView().findViewById(R.id.titlebarLayout1);
		titlebarLayout2 = getView().findViewById(R.id.titlebarLayout2);

		// setNavigationVisible(false) selects mode 1 in applyViewMode. That mode uses
		// titlebarLayout1, titlebarLayout2 and networkMapsText, so those must be found above
		// before this call.
		setNavigationVisible(false);
		locale = AppLanguage.getLanguageOrDefault();

		// fill content
		final NetworkMapsAdapter adapter = new NetworkMapsAdapter(getActivity(), mapStorage, rootFolder);
		// The catalog's groups become the root folder that showFolder displays first.
		rootFolder = mapStorage.catalog.groups;
		listView.setAdapter(adapter);
		mapStorage.queueMissingDownloads();

		// Show the root folder
		showFolder(rootFolder, true);

		setNavigationVisible(false);
		updateTitle(getString(R.string.networkmaps_label), true);

		// The reload button ends up hidden here even though it was made visible above;
		// setHasEntries can show it again.
		headerView.setVisibility(View.GONE);

		// The logo button is optional in the layout; when present it selects the first navigator
		// item of MainActivity.
		Button logo = (Button) view.findViewById(R.id.buttonLogo);
		if (logo != null)
		{
			logo.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					((MainActivity) getActivity()).navigator.selectItem(0);
				}
			});
		}
	}

	@Override
	public void updateTitle(String title, boolean home)
	{
		// An empty title falls back to the network maps label, so the titlebar is not left blank.
		if (StringUtils.isEmpty(title))
		{
			title = getString(R.string.networkmaps_label);
		}

		// The view is looked up on each call rather than cached; a layout without titlebar_text
		// just skips the update.
		TextView titlebarText = (TextView) getView().findViewById(R.id.titlebar_text);
		if (titlebarText != null)
		{
			titlebarText.setText(title);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == titlebarButton1)
		{
			// The cast fails when the host is not MainActivity, and the click is then dropped.
			try
			{
				((MainActivity) getActivity()).onShowSideMenu();
			}
			catch (final ClassCastException e1)
			{
				// ignored
			}
		}
		else if (v == headerView)
		{
			List<MapFileInfo> folderDownloads = new ArrayList<MapFileInfo>();

			List<MapFileInfo> downloadsPresent = new ArrayList<MapFileInfo>();
			ArrayList<MapFileInfo> matchesfilter = new ArrayList<MapFileInfo>();
			// With no current folder the list stays empty, so the user gets the not-downloaded
			// alert.
			if (currentFolder != null)
			{
				// A folder with ranges resolves each start/end pair to its download status and
				// drops pairs that have no status. A folder without ranges lists all network map
				// downloads instead.
				if (currentFolder.ranges != null)
				{
					List<MapFileInfo> folderFiles = new ArrayList<MapFileInfo>();
					for (AppSettings.FileEntry entry : currentFolder.ranges)
					{
						MapFileInfo info = mapStorage.getDownloadStatus(entry.start, entry.end);
						if (info != null)
						{
							folderFiles.add(info);
						}
					}
					folderDownloads = folderFiles;
				}
				else
				{
					folderDownloads = mapStorage.listDownloads(MapCategory.NETWORK_MAPS);
				}
			}

			// Select only the existing files
			for (int i = 0; i < folderDownloads.size(); i++)
			{
				if (folderDownloads.get(i).isAvailable())
				{
					downloadsPresent.add(folderDownloads.get(i));
				}
			}

			// Example: with three files and none available, the not-downloaded alert is shown.
			// With one available and two reporting an update, the user is asked with a list
			// listener.
			if (downloadsPresent.isEmpty())
			{
				// There are no downloaded maps to update
				DialogHelper.getInstance().showAlert(getActivity(),
						getString(StringIdResources.networkmaps_not_downloaded));
			}
			else
			{
				// Select only the files with an update
				for (int i = 0; i < folderDownloads.size(); i++)
				{
					// isUpdateAvailable is checked on every listed file, not only on those in
					// downloadsPresent.
					if (folderDownloads.get(i).isUpdateAvailable())
					{
						matchesfilter.add(folderDownloads.get(i));
					}
				}
				// If there are no updates
				if (matchesfilter.size() == 0)
				{
					DialogHelper.getInstance().showAlert(getActivity(),
							getString(StringIdResources.networkmaps_no_updates_available));
				}
				else
				{
					// With a single match the loop runs once and the listener gets that one
					// MapFileInfo; with more, it gets the whole list. Both cases use the same
					// question text.
					if (matchesfilter.size() == 1)
					{
						for (final MapFileInfo info : matchesfilter)
						{
							DialogHelper.getInstance().showAskDialog(getActivity(),
									getString(StringIdResources.networkmaps_ask_update_all),
									getString(StringIdResources.networkmaps_download),
									getString(StringIdResources.cancel),
									new DownloadClickListener(info), null);
						}
					}
					else
					{
						DialogHelper.getInstance().showAskDialog(getActivity(),
								getString(StringIdResources.networkmaps_ask_update_all),
								getString(StringIdResources.networkmaps_download),
								getString(StringIdResources.cancel),
								new DownloadClickListener(matchesfilter), null);

					}
				}
			}
		}
		else
		{
			// Reached by the back button and by any other view that reports clicks to this
			// listener.
			super.onBackPressed();
			return;
		}
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.rmv_networkmap_list_fragment, null);

		return v;
	}

	@Override
	public void setHasEntries(boolean hasEntries)
	{
		// headerView is assigned in onViewCreated, so this must not run before onViewCreated.
		headerView.setVisibility(hasEntries ? View.VISIBLE : View.GONE);
	}

	/**
	 * set the views of the navigation-bar and in which way you navigate. If true the the navigation bar is at the top
	 * with the back and up functionalities.
	 *
	 * @param fAktiv true to show the navigation bar
	 */
	@Override
	public void setNavigationVisible(boolean fAktiv)
	{
		// true gives mode 2, the back-navigation layout with networkMapsText hidden; false gives
		// mode 1, the title layout with networkMapsText shown.
		applyViewMode(fAktiv ? 2 : 1);
	}

	/**
	 * Both layouts are hidden first, so exactly one is visible afterwards for modes 1 and 2; any
	 * other mode leaves both hidden.
	 */
	public final void applyViewMode(int mode)
	{
		titlebarLayout1.setVisibility(View.GONE);
		titlebarLayout2.setVisibility(View.GONE);

		switch (mode)
		{
			// Title with the network maps text
			case 1:
				titlebarLayout1.setVisibility(View.VISIBLE);
				networkMapsText.setVisibility(View.VISIBLE);
				break;

			// Title with back navigation
			case 2:
				titlebarLayout2.setVisibility(View.VISIBLE);
				networkMapsText.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	/**
	 * Each call creates a fresh fragment and passes args to it through setArguments.
	 */
	public static class MapListFactory extends FragmentFactory
	{

		@Override
		public BasisFragment createFragment(String tag, Bundle args)
		{

			RMVNetworkMapListFragment fragment = new RMVNetworkMapListFragment();
			fragment.setArguments(args);
			return fragment;
		}

	}
}
