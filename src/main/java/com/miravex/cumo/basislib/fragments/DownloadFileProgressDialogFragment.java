/*
 * Downloads a list of files one after another, showing a progress bar and a cancel button, and
 * reports the outcome to the target fragment through onActivityResult. onViewCreated takes or
 * creates the activity's shared MapDownloadManager and starts the first file. The manager calls
 * updateProgress with percent values and finishCurrent when a file ends, which either starts the
 * next file or delivers the final result. Cancel stops the running worker and sets cancelled, so
 * further progress returns false and a later finishCurrent is ignored. The host must be a
 * BasisFragmentActivity and a target fragment must be set.
 */
package com.miravex.cumo.basislib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.StringIdResources;
import app.res.ViewIdResources;
import app.database.MapDownloadManager;
import app.database.MapFileInfo;
import app.net.Downloader;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

import com.miravex.cumo.basislib.BasisFragmentActivity;

/**
 * Dialog that downloads the files given under DOWNLOAD_FILEINFOS through the activity's shared
 * MapDownloadManager, starting with the file at currentIndex, and offers a cancel button.
 */
public class DownloadFileProgressDialogFragment extends BasisFragment  implements MapDownloadManager.DownloadCallback, OnClickListener
{

  /**
   * Kept in the activity's ticketStore, so later dialogs on the same activity reuse the same
   * manager.
   */
  public MapDownloadManager downloader;
  public ProgressBar progressBar;
  /**
   * Read on the download thread by updateProgress and finishCurrent; once true, only the cancel
   * result from onClick reaches the target.
   */
  public boolean cancelled;
  public MapFileInfo[] fileInfos;
  public TextView messageView;
  public TextView titleView;
  public int fileCount = 0;
  /**
   * Index of the file in progress; it is also the file reported on cancel.
   */
  public int currentIndex = 0;

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState)
  {
    // The cast requires a BasisFragmentActivity host.
    BasisFragmentActivity activity = (BasisFragmentActivity)getActivity();
    if (activity.ticketStore == null) {
      activity.ticketStore = new MapDownloadManager(activity);
    }
    downloader = activity.ticketStore;

    Bundle args = getArguments();
    // Must hold at least one file, since index currentIndex is used before the length is read.
    fileInfos = (MapFileInfo[])args.getSerializable("DOWNLOAD_FILEINFOS");
    String title = args.getString("TITLE");
    String message = args.getString("MESSAGE");

    titleView = (TextView)v.findViewById(ViewIdResources.downloadTitleTextView);
    titleView.setText(title);

    messageView = (TextView)v.findViewById(ViewIdResources.downloadMessageTextView);
    messageView.setText(message);

    // add cancel button click handler
    Button button = (Button)v.findViewById(ViewIdResources.CancelButton);
    button.setOnClickListener(this);

    progressBar = (ProgressBar)v.findViewById(ViewIdResources.downloadProgressBar);
    progressBar.setMax(100);
    progressBar.setProgress(0);

    cancelled = false;

    // start downloader
    downloader.startDownload(fileInfos[currentIndex], this);

    fileCount = fileInfos.length;
    // With three files the text is built from 1 and 3; with a single file the MESSAGE text stays.
    if (fileCount > 1) {
      updateProgressText();
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(LayoutIds.fragment_downloadfile_dialog, null);
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onClick(View v)
  {
    // cancel a running download
    Downloader activeDownloader = downloader.downloader;
    // The worker is stopped by its flag and detached from the Downloader.
    if (activeDownloader != null) {
      Downloader.DownloadThread task = activeDownloader.worker;
      if (task != null) {
        task.cancelled = true;
        activeDownloader.worker = null;
      }
    }

    // signal that the transmission was cancelled
    cancelled = true;

    // let the target fragment know that the user pressed cancel
    Intent i = new Intent();
    // A cancel sends only the current file under the singular key DOWNLOAD_FILEINFO, while a
    // finished run sends all files under DOWNLOAD_FILEINFOS.
    i.putExtra("DOWNLOAD_FILEINFO", fileInfos[currentIndex]);
    i.putExtra("DOWNLOAD_SUCCESS", Boolean.valueOf(false));
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, i);

    dismiss();
  }

  @Override
  public void onEvent(FragmentEvent event) {

  }

  /**
   * Progress of the current file in percent, from the download thread; false once cancelled, which
   * stops the download.
   */
  @Override
  public boolean updateProgress(final int value)
  {
    // Called on the download thread: the bar is updated on the UI thread only while attached, but
    // the return value tells the download whether to go on even when detached.
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          progressBar.setProgress(value);
        }
      });
    }
    return !cancelled;
  }

  /**
   * The current file has ended: the next one starts, or the target fragment gets the result with
   * all files and closes the dialog.
   */
  @Override
  public void finishCurrent(final boolean status)
  {
    // A cancel has already reported to the target and dismissed, so the end of the file is
    // ignored.
    if (cancelled) {
      return;
    }
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        // With three files, success at index 0 moves to index 1 and starts it; success at index 2
        // fails 3 < 3 and delivers RESULT_OK. A failure on any file stops at once with
        // RESULT_CANCELED and DOWNLOAD_SUCCESS false.
        if (status && currentIndex + 1 < fileCount) {
          currentIndex++;
          progressBar.setProgress(0);
          updateProgressText();
          // This fragment, not the Runnable, stays the callback for the next file.
          downloader.startDownload(fileInfos[currentIndex], DownloadFileProgressDialogFragment.this);
          return;
        }
        Intent i = new Intent();
        i.putExtra("DOWNLOAD_FILEINFOS", fileInfos);
        i.putExtra("DOWNLOAD_SUCCESS", Boolean.valueOf(status));
        getTargetFragment().onActivityResult(getTargetRequestCode(), status ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i);
        dismiss();
      }
    });
  }

  /**
   * Static form of updateProgressText, distinct from updateProgress(int) by its parameter type.
   */
  public static void updateProgress(DownloadFileProgressDialogFragment dlg)
  {
    dlg.updateProgressText();
  }

  public final void updateProgressText()
  {
    Context context = getActivity();
    // Needs an attached activity; the format gets the 1-based file number and the total.
    String message = context.getString(StringIdResources.networkmaps_files_completed, currentIndex+1, fileCount);

    messageView.setVisibility(View.VISIBLE);
    messageView.setText(message);
  }

  public static class DownloadProgressFactory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle bundle)
    {
      DownloadFileProgressDialogFragment result = new DownloadFileProgressDialogFragment();
      result.setArguments(bundle);
      return result;
    }
  }

  @Override
  public boolean handleBackPress() {
    // Not consumed, so a host that forwards back presses runs its default handling; this method
    // does not stop the download.
    return false;
  }

}
