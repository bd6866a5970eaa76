/*
 * Lets the user browse a tree of AppSettings folders and their network map files in a ListView,
 * and open, download, update or delete maps. showFolder refills the TouchListAdapter with a
 * folder's child entries followed by the MapFileInfo resolved for each file range. folderStack
 * records the folders opened and onBackPressed unwinds it. Tapping a map either opens it through
 * FragmentFrameActivity or asks to download it, which adds a DownloadFileProgressDialogFragment
 * targeting this fragment. onActivityResult then handles request code 16 (open the downloaded map)
 * or 17 (confirm completion) and redraws the current folder. Subclasses supply the title,
 * navigation and empty-state hooks.
 */
package com.miravex.cumo.basislib.networkmaps;

import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.StringIdResources;
import app.ui.adapter.TouchListAdapter;
import app.database.AppSettings;
import app.database.MapDownloadManager;
import app.database.MapFileInfo;
import app.database.Placeholder;
import app.support.MapCategory;
import app.navigation.DialogHelper;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.FragmentFactoryRegistry;

import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.fragments.DownloadFileProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractNetworkMapListFragment extends BasisFragment implements AdapterView.OnItemClickListener,
																					  AdapterView.OnItemLongClickListener,
																					  View.OnClickListener
{
  public ListView listView;
  public View headerView;
  /**
   * Set when a folder row is tapped; while it is null, showFolder skips the title, navigation and
   * entries hooks.
   */
  public AppSettings currentFolder;
  public AppSettings rootFolder;
  /**
   * Holds the folders opened with addToStack true, and its top is the folder being shown.
   * onBackPressed and onActivityResult call peek, which throws EmptyStackException if nothing was
   * pushed, so the root must be pushed first.
   */
  public Stack<AppSettings> folderStack = new Stack<AppSettings>();
  public String locale;
  public MapDownloadManager mapStorage;

  /**
   * Replaces all adapter state, and the resulting count equals the number of items. A folder with
   * 3 children and 4 ranges, of which 2 resolve to a MapFileInfo, gives count 5: the 3 children
   * followed by the 2 file infos. Ranges that storage does not resolve are dropped.
   */
  public final void showFolder(AppSettings entry, boolean addToStack)
  {
    TouchListAdapter adapter = (TouchListAdapter)this.listView.getAdapter();
    if (addToStack)
      this.folderStack.push(entry);

    // Rebuild the adapter items: the folder's entries followed by its resolved map files
    adapter.settings = entry;
    adapter.count = 0;
    List<Object> oldItems = adapter.items;
    // The old list is cleared in place, so anything still holding that list object also sees it
    // emptied.
    if (oldItems != null)
    {
      oldItems.clear();
      adapter.items = null;
    }
    adapter.views = null;
    adapter.items = new LinkedList<Object>();
    AppSettings folder = adapter.settings;
    if (folder != null)
    {
      List entries = folder.children;
      if (entries != null)
      {
        adapter.count += entries.size();
        // folder was just set from entry, so entry.children is the list checked above.
        adapter.items.addAll(entry.children);
      }
      // File ranges are resolved through the adapter's callbacks object, not through the
      // mapStorage field.
      MapDownloadManager storage = adapter.callbacks;
      ArrayList<MapFileInfo> fileInfos = new ArrayList<MapFileInfo>();
      ArrayList<AppSettings.FileEntry> references = folder.ranges;
      if (references != null)
      {
        for (AppSettings.FileEntry reference : references)
        {
          MapFileInfo fileInfo = storage.getDownloadStatus(reference.start, reference.end);
          if (fileInfo != null)
            fileInfos.add(fileInfo);
        }
      }
      adapter.count += fileInfos.size();
      adapter.items.addAll(fileInfos);
    }
    adapter.notifyDataSetChanged();
    adapter.notifyDataSetInvalidated();
    // setHasEntries gets true whenever either list exists, even an empty one. Title and navigation
    // show the back state for any folder other than rootFolder.
    if (this.currentFolder != null)
    {
      this.updateTitle(entry.getTranslation(this.locale), entry != this.rootFolder);
      this.setHasEntries(entry.ranges != null || entry.children != null);
      this.setNavigationVisible(entry != this.rootFolder);
    }
  }

  public abstract void setHasEntries(boolean hasEntries);

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
	// A MapFileInfo that is available and current opens at once. A missing map prompts to download
	// it, and "no" does nothing. An outdated map prompts to update it, where "yes" downloads and
	// "no" opens the existing copy. A folder row becomes currentFolder and is pushed and shown,
	// while a Placeholder row does nothing.
	Object item = parent.getAdapter().getItem(position);
    if (item == null)
      return;

    if (item instanceof MapFileInfo)
    {
      MapFileInfo mapFileInfo = (MapFileInfo)item;
      if (mapFileInfo.isAvailable() && !mapFileInfo.isUpdateAvailable())
      {
        openMapFor(this, mapFileInfo);
        return;
      }
      else
      {
        if (!mapFileInfo.isAvailable())
        {
          // The format receives the localized description first and the size second.
          String text2 = String.format(this.getString(StringIdResources.networkmaps_ask_download), mapFileInfo.getDescription(this.locale), mapFileInfo.size);
          DialogHelper.getInstance().showAskDialog(this.getActivity(), text2, this.getString(StringIdResources.yes), this.getString(StringIdResources.no), new DownloadConfirmListener(mapFileInfo), null);
        }
        else if (mapFileInfo.isUpdateAvailable())
        {
          String text3 = String.format(this.getString(StringIdResources.networkmaps_ask_update), mapFileInfo.getDescription(this.locale), mapFileInfo.size);
          DialogHelper.getInstance().showAskDialog(this.getActivity(), text3, this.getString(StringIdResources.yes), this.getString(StringIdResources.no), new DownloadConfirmListener(mapFileInfo), new OpenMapClickListener(mapFileInfo));
        }
      }
    }

    if (item instanceof AppSettings)
    {
      this.currentFolder = (AppSettings)item;
      this.showFolder(this.currentFolder, true);
    }

    if (item instanceof Placeholder)
    {
      Placeholder placeholder = (Placeholder)item;
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
	  // Only an available map consumes the long press, by asking whether to delete it; every other
	  // row returns false.
	  Object item = parent.getAdapter().getItem(position);
    if (item == null)
      return false;

    if (item instanceof MapFileInfo)
    {
      MapFileInfo mapFileInfo = (MapFileInfo)item;
      if (mapFileInfo.isAvailable())
      {
        String text = String.format(this.getString(StringIdResources.networkmaps_ask_delete), mapFileInfo.getDescription(this.locale), mapFileInfo.size);
        DialogHelper.getInstance().showAskDialog(this.getActivity(), text, this.getString(StringIdResources.yes), this.getString(StringIdResources.no), new DeleteClickListener(mapFileInfo), null);
        return true;
      }
    }

    return false;
  }

  @Override
  public void onClick(View view)
  {
    // Collects the NETWORK_MAPS downloads that are available locally. If there are none, it shows
    // the no-updates alert; otherwise it asks for confirmation with an UpdateAllClickListener
    // holding them.
    List<MapFileInfo> fileInfos = this.mapStorage.listDownloads(MapCategory.NETWORK_MAPS);
    ArrayList<MapFileInfo> downloaded = new ArrayList<MapFileInfo>();
    for (MapFileInfo fileInfo : fileInfos)
    {
      if (fileInfo.isAvailable())
        downloaded.add(fileInfo);
    }

    if (downloaded.size() == 0)
    {
      DialogHelper.getInstance().showAlert(this.getActivity(), this.getString(StringIdResources.networkmaps_no_updates_available));
      return;
    }

    DialogHelper.getInstance().showAskDialog(this.getActivity(), this.getString(StringIdResources.networkmaps_ask_update_all), this.getString(StringIdResources.networkmaps_download), this.getString(StringIdResources.cancel), new UpdateAllClickListener(downloaded), null);
  }
  
  @Override
  public boolean onBackPressed()
  {
	// Pops one level unless the top is rootFolder, then shows the new top without pushing it
	// again. For a stack of [root, A, B], it pops B, shows A and returns true; for [root], it
	// returns false.
	if (this.folderStack.peek() != this.rootFolder)
	{
		this.folderStack.pop();
		this.setNavigationVisible(true);
		this.showFolder(this.folderStack.peek(), false);
		return true;
	} 
	else
		return false;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {	 
    // Request code 16 comes from DownloadConfirmListener and 17 from DownloadClickListener; -1 is
    // Activity.RESULT_OK. For 16, the first MapFileInfo in the returned "DOWNLOAD_FILEINFOS" array
    // is opened. Both branches redraw the top folder without pushing it, so rows reflect the new
    // availability.
    if (requestCode == 16 && resultCode == -1)
    {
      MapFileInfo[] errorInfo = (MapFileInfo[])data.getSerializableExtra("DOWNLOAD_FILEINFOS");
      openMapFor(this, errorInfo[0]);
      this.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
        	AppSettings entry = AbstractNetworkMapListFragment.this.folderStack.peek();
        	AbstractNetworkMapListFragment.this.showFolder(entry, false);
        }
      });
    }
    if (requestCode == 17 && resultCode == -1)
    {
      DialogHelper.getInstance().showAlert(this.getActivity(), this.getString(StringIdResources.networkmaps_download_complete));
      this.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
        	AppSettings entry = AbstractNetworkMapListFragment.this.folderStack.peek();
        	AbstractNetworkMapListFragment.this.showFolder(entry, false);
        }
      });
    }
  }
  
  public abstract void setNavigationVisible(boolean visible);

  public abstract void updateTitle(String title, boolean showBack);


  @Override
  public void onEvent(FragmentEvent content)
  {
  }
  
  /**
   * Resolves the local file through mapStorage and passes its absolute path as "MAP_PATH" with the
   * localized "DESCRIPTION". These are the keys AbstractNetworkMapFragment reads in onViewCreated.
   */
  public final void openMap(MapFileInfo mapInfo)
  {
    Bundle bundle = new Bundle();
    File mapFile = this.mapStorage.getLocalFile(mapInfo);
    bundle.putSerializable("MAP_PATH", mapFile.getAbsolutePath());
    bundle.putString("DESCRIPTION", mapInfo.getDescription(this.locale));
    FragmentFrameActivity.start(this.getActivity(), bundle, 0, FragmentFactoryRegistry.NETWORK_MAP_FRAGMENT_ID);
  }

  /**
   * Shared entry point used by onItemClick, onActivityResult and OpenMapClickListener.
   */
  public static void openMapFor(AbstractNetworkMapListFragment listFragment, MapFileInfo mapinfo)
  {
	listFragment.openMap(mapinfo);
  }
  
  public class UpdateAllClickListener implements View.OnClickListener
  {
    public final List<MapFileInfo> infos;

    public UpdateAllClickListener(List<MapFileInfo> infos)
    {
      this.infos = infos;
    }

    @Override
    public void onClick(View v)
    {
      if (this.infos != null)
      {
    	MapFileInfo[] fileInfos = new MapFileInfo[this.infos.size()];
    	this.infos.toArray(fileInfos);
      }
    }
  }
  
  /**
   * Deletes the map's file from the download directory, ignoring the result, and marks the info
   * unavailable. It then notifies the adapter so the row redraws in its not-downloaded state.
   */
  public class DeleteClickListener implements View.OnClickListener
  {
	public final MapFileInfo mapInfo;
	  
	@Override
	public void onClick(View view)
	{
	  new File(mapStorage.downloadDir, mapInfo.filename).delete();
	  mapInfo.available = Boolean.FALSE;
	  TouchListAdapter adapter = (TouchListAdapter)listView.getAdapter();
	  adapter.notifyDataSetChanged();
      adapter.notifyDataSetInvalidated();
	}

	public DeleteClickListener(MapFileInfo mapInfo)
	{
	  this.mapInfo = mapInfo;
	}
  }
  
  /**
   * Built with either a single map or a list, and each set field starts its own progress dialog
   * from factory 56. Both use request code 17, so completion only shows an alert and refreshes
   * rather than opening a map.
   */
  public class DownloadClickListener implements View.OnClickListener
  {
	public MapFileInfo mapInfo = null;
	public List<MapFileInfo> infos = null;
	  
	@Override
	public void onClick(View view)
	{
	  Fragment fragment;
	  if (this.mapInfo != null)
	  {
	    FragmentFactory factory = FragmentFactoryRegistry.getInstance().getFactory(56);
	    Bundle fragmentArgs = new Bundle();
	    String message = AbstractNetworkMapListFragment.this.getString(StringIdResources.networkmaps_downloading);
	    fragmentArgs.putString("MESSAGE", message);
	    MapFileInfo[] infos = new MapFileInfo[1];
	    infos[0] = this.mapInfo;
	    fragmentArgs.putSerializable("DOWNLOAD_FILEINFOS", infos);
	    fragment = (DownloadFileProgressDialogFragment)factory.createFragment("DownloadFileProgress", fragmentArgs);

	    fragment.setTargetFragment(AbstractNetworkMapListFragment.this, 17);
	    FragmentManager fragmentManager = AbstractNetworkMapListFragment.this.getActivity().getSupportFragmentManager();
	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	    transaction.add(fragment, "DownloadFileProgress");
	    transaction.commit();
	  }

	  if (this.infos != null)
	  {
	    FragmentFactory factory = FragmentFactoryRegistry.getInstance().getFactory(56);
	    Bundle bundle = new Bundle();
	    String message = AbstractNetworkMapListFragment.this.getString(StringIdResources.networkmaps_downloading);
	    bundle.putString("MESSAGE", message);
	    // Passing a zero-length array makes toArray allocate one of the list's exact size.
	    MapFileInfo[] infos = new MapFileInfo[0];
	    bundle.putSerializable("DOWNLOAD_FILEINFOS", (MapFileInfo[])this.infos.toArray(infos));
	    fragment = (DownloadFileProgressDialogFragment)factory.createFragment("DownloadFileProgress", bundle);

	    fragment.setTargetFragment(AbstractNetworkMapListFragment.this, 17);
	    FragmentManager fragmentManager = AbstractNetworkMapListFragment.this.getActivity().getSupportFragmentManager();
	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	    transaction.add(fragment, "DownloadFileProgress");
	    transaction.commit();
	  }
	}

	public DownloadClickListener(MapFileInfo mapInfo)
	{
		this.mapInfo = mapInfo;
	}

    public DownloadClickListener(List<MapFileInfo> infos)
	{
	  this.infos = infos;
	}
  }
  
  /**
   * Opens the map as it is stored now; it is used as the "no" action of the update prompt.
   */
  public class OpenMapClickListener implements View.OnClickListener
  {
	public final MapFileInfo mapInfo;
	  
	public OpenMapClickListener(MapFileInfo mapInfo)
	{
	  this.mapInfo = mapInfo;
	}

	@Override
	public void onClick(View v)
	{
	  AbstractNetworkMapListFragment.openMapFor(AbstractNetworkMapListFragment.this, this.mapInfo);
	}
  }
  
  /**
   * Same single-map download flow as DownloadClickListener, but with request code 16, so
   * onActivityResult opens the map once the download succeeds.
   */
  public class DownloadConfirmListener implements View.OnClickListener
  {
	public final MapFileInfo mapInfo;
	  
	@Override
	public void onClick(View v)
	{
	  FragmentFactory factory = FragmentFactoryRegistry.getInstance().getFactory(56);
	  Bundle fragmentArgs = new Bundle();
	  String message = AbstractNetworkMapListFragment.this.getString(StringIdResources.networkmaps_downloading);
	  fragmentArgs.putString("MESSAGE", message);
	  MapFileInfo[] infos = new MapFileInfo[1];
	  infos[0] = this.mapInfo;
	  fragmentArgs.putSerializable("DOWNLOAD_FILEINFOS", infos);
	  Fragment fragment = (DownloadFileProgressDialogFragment)factory.createFragment("DownloadFileProgress", fragmentArgs);
		
	  fragment.setTargetFragment(AbstractNetworkMapListFragment.this, 16);
	  FragmentManager fragmentManager = AbstractNetworkMapListFragment.this.getActivity().getSupportFragmentManager();
	  FragmentTransaction transaction = fragmentManager.beginTransaction();
	  transaction.add(fragment, "DownloadFileProgress");
	  transaction.commit();
	}
	  
	public DownloadConfirmListener(MapFileInfo mapInfo)
	{
	  this.mapInfo = mapInfo;
	}
  }
}
