/*
 * Wraps HttpURLConnection for three request styles: a GET that reads text, a GET that streams into
 * a file, and a form POST that merges connector-wide and per-call parameters, with sendWithRetry
 * looping over post. All three reset and then fill the shared responseCode and responseBody
 * fields, so callers read the outcome from the connector after the call returns or throws.
 * Failures of any kind become a CommunicationError; only post and sendWithRetry synchronize on the
 * connector. downloadToFile casts its listener to Downloader.DownloadThread, so that is the only
 * listener type it accepts.
 */
package app.net;

import android.util.Log;

import app.database.AppSession;
import app.error.CommunicationError;
import app.support.Labels;
import app.support.StringUtils;
import app.support.Stopwatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class ServerConnector {
	/**
	 * Sent as the X-VER header on every request.
	 */
	public final String clientVersion;

	/**
	 * -1 means no status was read; each request resets it first, so after an exception it is still
	 * -1 when the connection failed before a status arrived, and Downloader copies it either way.
	 */
	public int responseCode = -1;
	public StringBuffer responseBody;
	/**
	 * Connector-wide parameters that post puts in front of the per-call parameters in every
	 * request body.
	 */
	public RequestParams params;
	public final String userAgent;

	public ServerConnector(String clientVersion, RequestParams params) {
		this.clientVersion = clientVersion;
		this.params = params;
		// A JVM-wide system property, so it turns off connection reuse for every HttpURLConnection
		// in the process, not just this connector's.
		System.setProperty("http.keepAlive", "false");
		// Read once here, so a later change to the session's user agent does not reach an existing
		// connector.
		this.userAgent = AppSession.instance.userAgent;
	}

	/**
	 * Posts once. With retryLong it keeps retrying for up to 30 seconds, but only while each
	 * failure has showDetails set (false only for an unknown host); any other failure ends the loop after that attempt. Returns 0
	 * on success, otherwise throws the last CommunicationError.
	 */
	public int sendWithRetry(String prefix, String path, RequestParams embeddedParams, int retryCount, boolean retryLong) {
		CommunicationError lastException = null;

		// With retryLong false the deadline is 0, so the loop condition fails after the first
		// attempt. With it true and failures that return at once, each pass costs about 2 seconds
		// of sleep, giving roughly 15 attempts before 30 seconds run out.
		long retryEnd = retryLong ? System.currentTimeMillis() + 30 * 1000
				: 0;
		boolean failed;
		boolean interrupted = false;
		do {
			// Set before each attempt so an exception from post leaves it true for the loop test.
			failed = true;
			try {
				post(prefix, path, embeddedParams);
				failed = false;
			} catch (CommunicationError e) {
				lastException = e;
				Log.e(ServerConnector.class.getName(),
						"Exception: " + lastException.getLocalizedMessage());

				try {
					// The pause also follows the final failed attempt, so a failing call takes at
					// least 2 seconds.
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					Log.e(ServerConnector.class.getName(),
							Labels.interruptedError);
					interrupted = true;
				}

				if (!lastException.showDetails) {
					retryEnd = 0;
				}
			}
		} while (failed && System.currentTimeMillis() < retryEnd
				&& !interrupted);

		// An interrupt takes precedence over the last network error and is reported as its own
		// CommunicationError.
		if (interrupted) {
			Log.w(ServerConnector.class.getName(), "Interrupted");
			throw new CommunicationError(Labels.interruptedError);
		}
		if (failed) {
			if (lastException != null) {
				throw lastException;
			}
			throw new CommunicationError(Labels.networkError);
		}
		return 0;
	}

	/**
	 * Reads the body as UTF-8 and drops the line breaks. For error statuses getInputStream throws,
	 * so the call ends in an CommunicationError while responseCode still holds the status.
	 */
	public int get(String path) {
		final Stopwatch w = Stopwatch.start();
		responseBody = null;
		responseCode = -1;
		StringBuffer sb = new StringBuffer(80);
		sb.append(path);

		HttpURLConnection httpConnection = null;
		try {
			// The path alone forms the URL, so it must be absolute, including scheme and host.
			URL url = new URL(sb.toString());
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection
					.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setDoOutput(false);
			httpConnection.setDoInput(true);
			httpConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("Accept-Language", "de,en;q=0.5");
			httpConnection.setRequestProperty("X-VER", clientVersion);
			httpConnection.setRequestProperty("User-Agent", userAgent);

			// Get Response
			httpConnection.connect();
			// The status is stored before the body is read, so it survives when getInputStream
			// throws for an error status.
			responseCode = httpConnection.getResponseCode();
			httpConnection.getResponseMessage();

			responseBody = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpConnection.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				responseBody.append(line);
			}
			in.close();
			StringUtils.normalize(responseBody);
		} catch (MalformedURLException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnknownHostException e) {
			Log.e(getClass().getName(), "Unknown Host: " + e.getMessage());
			throw new  CommunicationError(Labels.noInternetError);
		} catch (IOException e) {
			// The message is cut at its first colon, so "Connection refused: connect" becomes
			// "Connection refused"; a null message becomes "" and the error text is just the
			// network label.
			String message = e.getMessage();
			if (message != null) {
				int pos = message.indexOf(':');
				if (pos != -1) {
					message = message.substring(0, pos);
				}
			} else {
				message = "";
			}
			Log.e(getClass().getName(),
					Labels.networkError + message);
			throw new CommunicationError(Labels.networkError
					+ message, e);
		} finally {
			// Runs on success and on every thrown error, so the connection is released in both
			// cases.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}

			w.stop();
			w.log("ServerConnector.send()");
		}
		return 0;
	}

	/**
	 * Returns "" both before any request and after a request that failed before the body was read.
	 */
	public String getResponseBody() {
		if (responseBody != null) {
			return responseBody.toString();
		} else {
			return "";
		}
	}

	// Marker type; progress is reported through Downloader.DownloadThread.
	public interface ProgressListener {
	}

	/**
	 * Writes the file only for status 200 with a positive Content-Length; otherwise it returns 0
	 * without touching the file, and the caller must check responseCode.
	 */
	public int downloadToFile(String path, File outputFile,
			ProgressListener listener) {
		final Stopwatch w = Stopwatch.start();
		responseBody = null;
		responseCode = -1;
		StringBuffer sb = new StringBuffer(80);
		sb.append(path);

		HttpURLConnection httpConnection = null;
		InputStream httpIn = null;
		FileOutputStream out = null;
		boolean cancelled = false;
		try {
			URL url = new URL(sb.toString());
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection
					.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setDoOutput(false);
			httpConnection.setDoInput(true);
			httpConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("Accept-Language", "de,en;q=0.5");
			httpConnection.setRequestProperty("X-VER", clientVersion);
			httpConnection.setRequestProperty("User-Agent", userAgent);

			// Get Response
			httpConnection.connect();
			responseCode = httpConnection.getResponseCode();
			httpConnection.getResponseMessage();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				int contentLength = httpConnection.getContentLength();
				// getContentLength returns -1 when the header is missing, which skips the copy.
				if (contentLength > 0) {
					byte[] data = new byte[1024];
					int total = 0;
					int count;

					httpIn = httpConnection.getInputStream();
					out = new FileOutputStream(outputFile);
					// The read happens before the cancel test, so after cancellation one more
					// chunk is read and dropped without being written.
					while ((count = httpIn.read(data)) != -1 && !cancelled) {
						out.write(data, 0, count);
						total += count;
						// Percent of the declared length: 512 of 2048 bytes gives (int)(512 * 100
						// / 2048) = 25.
						final int progress = (int) (total * 100d / contentLength);
						// reportProgress returns false once the thread is cancelled or its
						// listener's onProgress returns false, and that ends the copy.
						cancelled = !((Downloader.DownloadThread) listener)
								.reportProgress(progress);
					}
				}
			}
		} catch (MalformedURLException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnknownHostException e) {
			Log.e(getClass().getName(), "Unknown Host: " + e.getMessage());
			throw new CommunicationError(Labels.noInternetError);
		} catch (IOException e) {
			String message = e.getMessage();
			if (message != null) {
				int pos = message.indexOf(':');
				if (pos != -1) {
					message = message.substring(0, pos);
				}
			} else {
				message = "";
			}
			Log.e(getClass().getName(),
					Labels.networkError + message);
			throw new CommunicationError(Labels.networkError
					+ message, e);
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}

			if (httpIn != null) {
				try {
					httpIn.close();
				} catch (IOException ignore) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}

			// Runs after the stream is closed, so the partial file is deleted; no exception is
			// thrown, and responseCode stays 200.
			if (cancelled) {
				outputFile.delete();
			}

			w.stop();
			w.log("ServerConnector.getToFile()");
		}
		return 0;
	}

	/**
	 * The URL is prefix + "/" + subpath. The body joins the two query strings with "&", so "a=1"
	 * and "b=2" give "a=1&b=2".
	 */
	public final synchronized int post(String prefix, String subpath, RequestParams params) {
		final Stopwatch w = Stopwatch.start();
		responseBody = null;
		responseCode = -1;
		StringBuffer sb = new StringBuffer(80);
		sb.append(prefix).append("/").append(subpath);

		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(sb.toString());

			sb = new StringBuffer(2048);
			sb.append(this.params.toQueryString()).append("&")
					.append(params.toQueryString());

			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection
					.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("Accept-Language", "de,en;q=0.5");
			httpConnection.setRequestProperty("X-VER", clientVersion);
			httpConnection.setRequestProperty("User-Agent", userAgent);

			// Write Request
			httpConnection.connect();

			OutputStream os = httpConnection.getOutputStream();
			// getBytes without a charset encodes with the platform default.
			os.write(sb.toString().getBytes());
			os.flush();
			os.close();

			// Get Response
			httpConnection.getResponseMessage();
			responseCode = httpConnection.getResponseCode();
			responseBody = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpConnection.getInputStream(), "ISO-8859-1"));
			String line;
			while ((line = in.readLine()) != null) {
				responseBody.append(line).append("\n");
			}
			in.close();
			StringUtils.normalize(responseBody);
		} catch (MalformedURLException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationError(Labels.internalError, e);
		} catch (UnknownHostException e) {
			Log.e(getClass().getName(), "Unknown Host: " + e.getMessage());
			// showDetails false makes sendWithRetry stop retrying after this attempt.
			throw new CommunicationError(Labels.noInternetError, false);
		} catch (IOException e) {
			String message = e.getMessage();
			if (message != null) {
				int pos = message.indexOf(':');
				if (pos != -1) {
					message = message.substring(0, pos);
				}
			} else {
				message = "";
			}
			Log.e(getClass().getName(), Labels.networkError
					+ message);
			throw new CommunicationError(Labels.networkError + message, e);
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}

			w.stop();
			w.log("ServerConnector.sendInternal()");
		}
		return 0;
	}
}
