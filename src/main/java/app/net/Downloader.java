package app.net;

import app.error.CommunicationError;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

public class Downloader {
	public interface DownloadListener {
		void onFinished(File file, int responseCode, boolean success);

		boolean onProgress(File file, float progress);
	}

	public static class DownloadItem {
		public final String url;
		public final File target;
		public int responseCode;
		public boolean success;

		public DownloadItem(String url, File saveTo) {
			this.url = url;
			this.target = saveTo;
		}
	}

	public DownloadThread worker;

	/**
	 * Does nothing while a worker exists, so the items of a second call are ignored until the
	 * running thread clears worker. An earlier thread may clear worker meanwhile, so the new
	 * thread is started through its own reference.
	 */
	public void start(List<DownloadItem> items, DownloadListener listener) {
		if (worker == null) {
			DownloadThread thread = new DownloadThread(items, listener);
			worker = thread;
			thread.setName("Download Thread");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public class DownloadThread extends Thread implements
			ServerConnector.ProgressListener {
		public final List<DownloadItem> items;
		public final DownloadListener listener;
		public ServerConnector connector;
		public DownloadItem current;
		public boolean cancelled;

		public DownloadThread(List<DownloadItem> items,
				DownloadListener listener) {
			this.items = items;
			this.listener = listener;
			connector = new ServerConnector("", new RequestParams());
		}

		@Override
		public void run() {
			for (Iterator<DownloadItem> iterator = items.iterator(); iterator
					.hasNext() && !cancelled;) {
				current = iterator.next();

				File tmpFile = null;
				try {
					// The temp file sits beside the target so the later rename stays on one
					// filesystem. createTempFile requires a name of at least three characters.
					tmpFile = File.createTempFile(current.target.getName(),
							".tmp", current.target.getParentFile());
					connector.downloadToFile(current.url, tmpFile, this);
					current.responseCode = connector.responseCode;
					current.success = current.responseCode == HttpURLConnection.HTTP_OK;

					// A 200 with no positive Content-Length leaves the temp file empty, and it
					// still replaces the target. A cancelled download keeps the target as it was.
					if (current.responseCode == HttpURLConnection.HTTP_OK && !cancelled) {
						current.target.delete();
						tmpFile.renameTo(current.target);
					} else {
						tmpFile.delete();
					}
				} catch (CommunicationError e) {
					current.responseCode = connector.responseCode;
					current.success = false;
					if (tmpFile != null) {
						tmpFile.delete();
					}
				} catch (IOException e) {
					current.responseCode = connector.responseCode;
					current.success = false;
					if (tmpFile != null) {
						tmpFile.delete();
					}
				}

				// worker is cleared before each callback so onFinished can call start() again. A
				// cancelled run reports nothing.
				if (listener != null && !cancelled) {
					worker = null;
					listener.onFinished(current.target, current.responseCode,
							current.success);
				}
			}
			worker = null;
		}

		/**
		 * A false from here or from onProgress stops only the current file; the cancelled field
		 * also skips the remaining items.
		 */
		public boolean reportProgress(float progress) {
			if (cancelled) {
				return false;
			} else {
				if (listener != null) {
					return listener.onProgress(current.target, progress);
				} else {
					return true;
				}
			}
		}
	}
}
