/*
 * Keeps map files under the app's files/downloads folder in step with the catalog AppSession
 * supplies. Per-map records with availability, version and update flag live in the downloads list
 * and persist to downloads.dat through Java serialization. The constructor clears temporary files,
 * loads catalog and records, and queues missing thumbnail files; startDownload fetches a map's
 * main file, and its listener then marks the record available and saves it. listDownloads and
 * getDownloadStatus merge catalog entries with records and files on disk.
 */
package app.database;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import app.net.ApiManager;
import app.net.Downloader;
import app.net.Downloader.DownloadItem;
import app.net.Downloader.DownloadListener;
import app.support.BackendType;
import app.support.PlistParser;
import app.support.StringUtils;

public class MapDownloadManager {

	
	public final Context context;
	
	public final File downloadDir; 
	public PlistParser catalog;
	public ArrayList<MapFileInfo> downloads;
	/**
	 * Created on first use and shared by startDownload and queueMissingDownloads.
	 */
	public Downloader downloader;
	public String gateway;
	
	public MapDownloadManager(Context context) {
		this.context = context;
		downloadDir = new File(this.context.getFilesDir(), "downloads");
		downloadDir.mkdirs();
		gateway = ApiManager.instance.getUrl(BackendType.GATEWAY);
		// Files the TmpFileFilter accepts are deleted at start; listFiles gives null if the folder
		// cannot be read.
		File[] files = downloadDir.listFiles(new TmpFileFilter(this));
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		
		// The catalog must be set before loadDownloads, which compares records with it.
		catalog = AppSession.instance.getFileList();
		loadDownloads();
		queueMissingDownloads();
	}
	
	
	/**
	 * Returns false without starting anything when gateway, url or filename is empty or the
	 * filename resolves outside the download folder; otherwise one item goes to the shared
	 * Downloader.
	 */
	public boolean startDownload(MapFileInfo mapFileInfo, DownloadCallback progressListener) {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		File localFile = getLocalFile(mapFileInfo);
		String src = null;
		if (!StringUtils.isEmpty(gateway) && !StringUtils.isEmpty(mapFileInfo.url) && !StringUtils.isEmpty(mapFileInfo.filename)) {
			src = buildUrl(gateway, mapFileInfo.url, mapFileInfo.filename);
		}
		if (localFile != null && src != null) {
			list.add(new DownloadItem(src, localFile));
		}
		boolean isStarted = false;
		if (list.size() > 0) {
			if (downloader == null) {
				downloader = new Downloader();
			}
			downloader.start(list, new DownloadProgressListener(mapFileInfo, progressListener));
			isStarted = true;
		}
		return isStarted;
	}
	
	/**
	 * Queues the thumbnail of each catalog entry whose file is not yet on disk and returns whether
	 * any was queued; the Downloader is started even with an empty list.
	 */
	public boolean queueMissingDownloads() {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		for (MapFileInfo mapFileInfo : catalog.getFiles()) {
			File local = getAuxFile(mapFileInfo);
			String src = null;
			if (!StringUtils.isEmpty(gateway) && !StringUtils.isEmpty(mapFileInfo.url) && !StringUtils.isEmpty(mapFileInfo.thumbnail)) {
				src = buildUrl(gateway, mapFileInfo.url, mapFileInfo.thumbnail);
			}
			if (local != null && src != null && ! local.exists()) {
				list.add(new DownloadItem(src, local));
			}
		}
		if (downloader == null) {
			downloader = new Downloader();
		}
		downloader.start(list, new SilentDownloadListener());
		return list.size() > 0;
	}
		
	/**
	 * Reloads records on each call and returns copies of the matching catalog entries, so the
	 * flags set here leave the catalog untouched; catalogId must not be null.
	 */
	public List<MapFileInfo> listDownloads(Integer catalogId) {
		ArrayList<MapFileInfo> fileList = new ArrayList<MapFileInfo>();
		loadDownloads();
		for (MapFileInfo mapFileInfo : catalog.getFiles()) {
			if (catalogId.equals(mapFileInfo.categoryId)) {
				MapFileInfo other = new MapFileInfo(mapFileInfo);
				MapFileInfo local = findEntry(downloads, other.categoryId, other.resourceId);
				File file = getLocalFile(local);
				if (file != null && file.exists()) {
					other.available = true;
					other.updateAvailable = other.version.compareTo(local.version) > 0;
				}
				fileList.add(other);
			}
		}
		return fileList;
	}

	/**
	 * Unlike listDownloads, sets the flags on the catalog entry itself and returns it; null when
	 * nothing matches, and flags stay as they were if the file is missing.
	 */
	public MapFileInfo getDownloadStatus(Integer catalogId, Integer mapId) {
		if (downloads == null) {
			loadDownloads();
		}
		for (MapFileInfo mapFileInfo : catalog.getFiles()) {
			if (catalogId.equals(mapFileInfo.categoryId) && mapId.equals(mapFileInfo.resourceId)) {
				MapFileInfo local =  findEntry(downloads, mapFileInfo.categoryId, mapFileInfo.resourceId);
				File file = getLocalFile(local);
				if (file != null && file.exists()) {
					mapFileInfo.available = true;
					mapFileInfo.updateAvailable = mapFileInfo.version.compareTo(local.version) > 0;
				}
				return mapFileInfo;
			}
		}
		return null;
		
	}

	/**
	 * Returns true only when downloads.dat was read, and then uses the records as stored. On any
	 * read failure the list restarts empty, is filled from the catalog and saved, and false is
	 * returned even when saving succeeds.
	 */
	public final boolean loadDownloads() {
		File file = new File(context.getFilesDir(), "downloads.dat");
		try {
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
			downloads = (ArrayList<MapFileInfo>) input.readObject();
			input.close();
			return true;
		}
		catch (StreamCorruptedException streamException) {
			Log.e(MapDownloadManager.class.getName(), "StreamCorruptedException: " + streamException.getLocalizedMessage());
			// A corrupted file is deleted so the next load starts without it.
			file.delete();
		} catch (FileNotFoundException e) {
			Log.e(MapDownloadManager.class.getName(), "File not found: " + file.getAbsolutePath());
		} catch (IOException e) {
			Log.e(MapDownloadManager.class.getName(), "IOException: " + e.getLocalizedMessage());
		} catch (ClassNotFoundException e) {
			Log.e(MapDownloadManager.class.getName(), "Class not found: " + e.getLocalizedMessage());
		}
		downloads = new ArrayList<MapFileInfo>();
		
		// Remove outdated
		ArrayList<MapFileInfo> outdated = new ArrayList<MapFileInfo>();
		for (MapFileInfo mapFileInfo : downloads) {
			if (findEntry(catalog.getFiles(), mapFileInfo.categoryId, mapFileInfo.resourceId) == null) {
				outdated.add(mapFileInfo);
				File main = getLocalFile(mapFileInfo);
				if (main != null) {
					main.delete();
				}
				File aux = getAuxFile(mapFileInfo);
				if (aux != null) {
					aux.delete();
				}
			}
		}
		for (MapFileInfo mapFileInfo : outdated) {
			File local = getLocalFile(mapFileInfo);
			if (local != null) {
				local.delete();
			}
			downloads.remove(mapFileInfo);
		}
		// Add new
		outdated.clear();
		// Catalog entries lacking a record are added as the same objects, so setting available to
		// false also changes the catalog entry.
		for (MapFileInfo mapFileInfo : catalog.getFiles()) {
			if (findEntry(downloads, mapFileInfo.categoryId, mapFileInfo.resourceId) == null) {
				mapFileInfo.available = false;
				downloads.add(mapFileInfo);
			}
		}
		
		for (MapFileInfo mapFileInfo : downloads) {
			MapFileInfo up = findEntry(catalog.getFiles(), mapFileInfo.categoryId, mapFileInfo.resourceId);
			if (up.version.compareTo(mapFileInfo.version) > 0) {
				mapFileInfo.updateAvailable = true;
			}
		}
		
		if (!saveDownloads()) {
			Log.e(MapDownloadManager.class.getName(), "Download file info not saved!!");
		}
		return false;
	}

	/**
	 * Returns the first entry with both ids equal, or null when any argument is null or nothing
	 * matches; equals compares Integer values, not references.
	 */
	public final MapFileInfo findEntry(List<MapFileInfo> list, Integer catalogId, Integer mapId) {
		MapFileInfo entry = null;
		
		if (list != null && catalogId != null && mapId != null) {
			for (MapFileInfo mapFileInfo : list) {
				if (catalogId.equals(mapFileInfo.categoryId) && mapId.equals(mapFileInfo.resourceId)) {
					entry = mapFileInfo;
					break;
				}
			}
		}
		return entry;
	}


	public File getLocalFile(MapFileInfo mapFileInfo) {
		File local = null;
		if (mapFileInfo != null) {
			if (! StringUtils.isEmpty(mapFileInfo.filename)) {
				local = resolveInDownloads(mapFileInfo.filename);
			}
		}
		return local;
	}

	/**
	 * mapFileInfo must not be null here, unlike in getLocalFile.
	 */
	public File getAuxFile(MapFileInfo mapFileInfo) {
		File aux = null;
		if (! StringUtils.isEmpty(mapFileInfo.thumbnail)) {
			aux = resolveInDownloads(mapFileInfo.thumbnail);
		}
		return aux;
	}

	private File resolveInDownloads(String name) {
		File base = new File(context.getFilesDir() + "/downloads");
		File target = new File(base, name);
		try {
			// Appending the separator before comparing canonical paths rejects names like "../x"
			// and sibling folders such as downloads2; such names, and paths that cannot be
			// resolved, log and yield null.
			String basePath = base.getCanonicalPath() + File.separator;
			if (target.getCanonicalPath().startsWith(basePath)) {
				return target;
			}
			Log.e(MapDownloadManager.class.getName(), "File name outside download folder: " + name);
		} catch (IOException e) {
			Log.e(MapDownloadManager.class.getName(), "IOException: " + e.getLocalizedMessage());
		}
		return null;
	}
	
	/**
	 * Overwrites downloads.dat with the whole list; returns false and logs on an I/O error.
	 */
	public final boolean saveDownloads() {
		boolean status = true;
		File file = new File(context.getFilesDir(), "downloads.dat");
		try {
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeObject(downloads);
			output.close();
		}
		catch (FileNotFoundException e) {
			status = false;
			Log.e(MapDownloadManager.class.getName(), "File not found: " + file.getAbsolutePath());
		} catch (IOException e) {
			status = false;
			Log.e(MapDownloadManager.class.getName(), "IOException: " + e.getLocalizedMessage());
		}
		return status;
	}
	
	/**
	 * A path starting with "http:" or "https" is used without the host; otherwise one slash joins
	 * them, e.g. host h, path maps, file a.zip give h/maps/a.zip. host and path must be non-empty,
	 * since charAt(length - 1) throws on an empty string.
	 */
	public final String buildUrl(String host, String path, String fileName) {
		StringBuffer url = new StringBuffer();
		
		if (!path.startsWith("http:") && !path.startsWith("https")) {
			url.append(host);
			if (host.charAt(host.length()-1) != '/') {
				url.append("/");
			}
		}
		url.append(path);
		if(path.charAt(path.length()-1) != '/') {
			url.append("/");
		}
		url.append(fileName);
		return url.toString();
	}


	
	
	public class DownloadProgressListener implements DownloadListener {

		public final MapFileInfo info;
		public final DownloadCallback callback;
		
		public DownloadProgressListener(MapFileInfo info, DownloadCallback callback) {
			super();
			this.info = info;
			this.callback = callback;
		}



		@Override
		public void onFinished(File file, int responseCode, boolean status) {
			if (status) {
				ArrayList<MapFileInfo> files = catalog.getFiles();
				MapFileInfo mi = findEntry(files, info.categoryId, info.resourceId);
				loadDownloads();
				MapFileInfo entry = findEntry(downloads, info.categoryId, info.resourceId);
				if (entry != null) {
					entry.available = Boolean.TRUE;
					entry.updateAvailable = Boolean.FALSE;
					entry.version = mi.version;
				}
				else {
					downloads.add(mi);
				}
				saveDownloads();
			}
			callback.finishCurrent(status);
		}

		@Override
		public boolean onProgress(File file, float percent) {
			// Percent is truncated, e.g. 57.9 becomes 57, and the callback's answer goes back to
			// the Downloader.
			return callback.updateProgress(Float.valueOf(percent).intValue());
		}
		
	}
	
	
	/**
	 * Used for thumbnail downloads: progress always returns true and the finish result is ignored.
	 */
	public class SilentDownloadListener implements DownloadListener {

		@Override
		public boolean onProgress(File file, float percent) {
			return true;
		}

		@Override
		public void onFinished(File file, int responseCode, boolean status) {
			file.getAbsolutePath();
		}
		
	}
	

	/**
	 * Receives whole-number progress and the final success flag of a startDownload call.
	 */
	public interface DownloadCallback {
		boolean updateProgress(int value);
		void finishCurrent(boolean status);
	}
}
