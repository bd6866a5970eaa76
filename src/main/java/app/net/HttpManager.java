/*
 * Runs HTTP requests on background threads and reports each outcome to a listener. get,
 * getWithHeaders, post and put take the next id from requestCounter, register a Request in the
 * shared requests map and start a thread for it; Request.run calls the blocking execute and
 * dispatches on the status code to the ResponseListener. When the run ends, the request removes
 * itself from the map. cancel only flags a registered request, and the counter and the map are
 * both guarded by the lock on the requests map.
 */
package app.net;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.res.StringIdResources;
import app.error.CommunicationError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    public Context context;
    public String notAuthMessage;
    public int requestCounter;
    /**
     * In-flight requests keyed by id; entries are added before their thread starts and removed in
     * Request.run's finally block, both under this map's lock.
     */
    public Map<Integer, Request> requests = new Hashtable();

    /**
     * Every callback is invoked on the request's worker thread, not the thread that started the
     * request.
     */
    public interface ResponseListener {
        void onError(int i, CommunicationError communicationError);

        void onFailure(int i, int i2, String str, StringBuilder sb);

        void onRedirect(int i, String str);

        void onSuccess(int i, StringBuilder sb);

        /**
         * Consulted only when the first attempt of a request returns 401; returning true runs the
         * request once more.
         */
        boolean shouldRetry(Request request);
    }

    /**
     * Carries only the status code and reason phrase; the body is written into the caller's
     * StringBuilder instead.
     */
    public class Response {
        public String message;
        public int code;

        private Response(int resultCode, String resultMessage) {
            this.message = resultMessage;
            this.code = resultCode;
        }
    }

    /**
     * The not-authorized text is loaded once here and reused for every 401 failure.
     */
    public HttpManager(Context context) {
        Resources resources = context.getResources();
        this.context = context;
        this.notAuthMessage = resources.getString(StringIdResources.notauth);
    }

    /**
     * Checks sources in order: a matching error.code string is returned as is; then the "message"
     * array entry whose lang matches the device language; then a plain "message" string; then
     * "reason" when an "error" object exists; otherwise the default purchase error text.
     */
    public static String parseErrorMessage(HttpManager httpManager, JSONObject error) {
        String message = httpManager.context.getString(StringIdResources.err_default_purchase);
        try {
            String code = error.getJSONObject("error").getString("code");
            if (code.equals("ONLINE_VDL_AGREEMENT_MISSING")) {
                return code;
            }
        } catch (JSONException e) {
            Log.e(HttpManager.class.getName(), "Could not parse response buffer: " + e.getLocalizedMessage(), e);
        }
        try {
            JSONArray optJSONArray = error.getJSONArray("message");
            // A device language of "de" becomes "DE", so entries must use upper-case language
            // codes to match.
            String upperCase = Locale.getDefault().getLanguage().toUpperCase();
            for (int i = 0; i < optJSONArray.length(); i++) {
                JSONObject jSONObject = optJSONArray.getJSONObject(i);
                if (jSONObject.getString("lang").equals(upperCase)) {
                    return jSONObject.getString("text");
                }
            }
        } catch (JSONException e2) {
            // Reached when "message" is missing, is not an array, or an entry lacks lang or text;
            // an array with no matching language skips this and falls through to "reason".
            try {
                return error.getString("message");
            } catch (JSONException e3) {
                Log.e(HttpManager.class.getName(), "Could not parse response buffer: " + e3.getLocalizedMessage(), e3);
            }
        }
        try {
            // Throws when there is no "error" object, so "reason" is only used alongside one and
            // the default message is kept otherwise.
            error.getJSONObject("error");
            message = error.getString("reason");
        } catch (JSONException e4) {
            Log.e(HttpManager.class.getName(), "Could not parse response buffer: " + e4.getLocalizedMessage(), e4);
        }
        return message;
    }

    /**
     * Returns null when no proxy host property is set, which makes execute open a direct
     * connection.
     */
    public final Proxy getProxy() {
        String property = System.getProperty("http.proxyHost");
        String property2 = System.getProperty("http.proxyPort");
        if (property2 == null) {
            property2 = "-1";
        }
        int parseInt = Integer.parseInt(property2);
        if (property != null) {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(property, parseInt));
        }
        return null;
    }

    /**
     * Does not interrupt a running HTTP call; Request.run checks the flag after execute returns
     * and then skips all result callbacks. Unknown or finished ids are ignored.
     */
    public void cancel(int requestId) {
        synchronized (this.requests) {
            Request request = this.requests.get(Integer.valueOf(requestId));
            if (request != null) {
                request.cancelled = true;
            }
        }
    }

    /**
     * Blocking call that must run off the main thread. The body is appended to bodyBuffer only for
     * 200 and 4xx responses; other codes leave it untouched. Network and URL failures surface as
     * CommunicationError.
     */
    public Response execute(String method, String url, Map<String, String> headers, String bodyString, StringBuilder bodyBuffer) throws CommunicationError {
        HttpURLConnection conn = null;
        try {
            URL link = new URL(url);
            Proxy proxy = getProxy();
            conn = (HttpURLConnection) (proxy != null ? link.openConnection(proxy) : link.openConnection());
            // Without this, HttpURLConnection would follow the redirect itself and the 302 branch
            // below would never run.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            // Up to 90 seconds to connect and 30 seconds of silence allowed between reads.
            conn.setConnectTimeout(90000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            if (bodyString != null) {
                // Output must be enabled before connect; it cannot be switched on once the
                // connection is open.
                conn.setDoOutput(true);
            }
            conn.connect();
            if (bodyString != null) {
                OutputStream outStream = conn.getOutputStream();
                // The body is encoded with the platform default charset, while responses are
                // decoded as UTF-8.
                outStream.write(bodyString.getBytes());
                outStream.flush();
                outStream.close();
            }
            int code = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (code == 200 || (code > 399 && code < 500)) {
                // For 4xx codes getInputStream throws, so the body is read from getErrorStream,
                // which can return null when the server sent no body.
                InputStream inStream = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                if (inStream == null) {
                    return new Response(code, responseMessage);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine drops line terminators, so a multi-line body is concatenated
                    // without newlines.
                    bodyBuffer.append(line);
                }
                reader.close();
            }
            // Redirects are not followed; the target location is handed back in the buffer
            if (code == 302) {
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                Log.e(getClass().getName(), "Headers: " + headerFields.keySet());
                // If the Location header is absent, getHeaderField returns null and StringBuilder
                // appends the text "null".
                bodyBuffer.append(conn.getHeaderField("Location"));
            }
            return new Response(code, responseMessage);
        } catch (MalformedURLException e3) {
            throw new CommunicationError("Internal error (Malformed URL). Please contact the app developers.", e3);
        } catch (UnsupportedEncodingException e4) {
            throw new CommunicationError("Internal error (Unsupported encoding). Please contact the app developers.", e4);
        } catch (UnknownHostException e2) {
            Log.e(getClass().getName(), "Unknown Host: " + e2.getMessage());
            Thread.currentThread().getStackTrace();
            e2.printStackTrace();
            throw new CommunicationError("Please check your internet connection.", e2);
        } catch (IOException e) {
            Log.e(getClass().getName(), "IOException: " + e.getMessage());
            throw new CommunicationError("Please check your internet connection.", e);
        } finally {
            if (conn != null) {
                // Runs on every path, including thrown CommunicationError, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }

    /**
     * The counter is pre-incremented, so the first id is 1. The request is put into the map before
     * its thread starts so the thread's final removal always finds its own entry, and returning
     * requestCounter under the lock equals the new id.
     */
    public Integer get(String url, ResponseListener callback) {
        synchronized (this.requests) {
            Request newRequest = new Request(++this.requestCounter, url, null, callback);
            Thread requestThread = new Thread(newRequest);
            this.requests.put(Integer.valueOf(newRequest.id), newRequest);
            requestThread.start();
            return Integer.valueOf(this.requestCounter);
        }
    }

    /**
     * Same registration sequence as get, with caller-supplied request headers.
     */
    public Integer getWithHeaders(String url, Map<String, String> headers, ResponseListener callback) {
        synchronized (this.requests) {
            Request newRequest = new Request(++this.requestCounter, url, headers, callback);
            Thread requestThread = new Thread(newRequest);
            this.requests.put(Integer.valueOf(newRequest.id), newRequest);
            requestThread.start();
            return Integer.valueOf(this.requestCounter);
        }
    }

    /**
     * The JSON body is serialized with toString only when the worker thread calls execute.
     */
    public Integer post(String url, Map<String, String> headers, JSONObject bodyJson, ResponseListener callback) {
        synchronized (this.requests) {
            Request newRequest = new Request(++this.requestCounter, "POST", url, headers, bodyJson, callback);
            Thread requestThread = new Thread(newRequest);
            this.requests.put(Integer.valueOf(newRequest.id), newRequest);
            requestThread.start();
            return Integer.valueOf(this.requestCounter);
        }
    }

    public Integer put(String url, Map<String, String> headers, JSONObject bodyJson, ResponseListener callback) {
        synchronized (this.requests) {
            Request newRequest = new Request(++this.requestCounter, "PUT", url, headers, bodyJson, callback);
            Thread requestThread = new Thread(newRequest);
            this.requests.put(Integer.valueOf(newRequest.id), newRequest);
            requestThread.start();
            return Integer.valueOf(this.requestCounter);
        }
    }

    /**
     * One instance per call, run on its own thread; the id links it to the requests map and to
     * listener callbacks.
     */
    public class Request implements Runnable {
        /**
         * Volatile because cancel writes it from another thread while run reads it in its loop.
         */
        public volatile boolean cancelled;
        public final ResponseListener callback;
        public final JSONObject body;
        public final Map<String, String> headers;
        public int id;
        public final String method;
        public final String url;

        public Request(int id, String getUrl, Map<String, String> headers, ResponseListener callback) {
            this.cancelled = false;
            this.id = id;
            this.method = "GET";
            this.url = getUrl;
            this.callback = callback;
            this.body = null;
            this.headers = headers;
        }

        public Request(int id, String method, String url, Map<String, String> headers, JSONObject body, ResponseListener callback) {
            this.cancelled = false;
            this.id = id;
            this.method = method;
            this.url = url;
            this.callback = callback;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public void run() {
            try {
                // Allows at most two executions. Example: the first 401 with shouldRetry true
                // drops attempt to 1 and loops; a second 401 fails the attempt > 1 test and goes
                // to onFailure.
                int attempt = 2;
                while (!this.cancelled && attempt > 0) {
                    StringBuilder response = new StringBuilder();
                    Response res = HttpManager.this.execute(this.method, this.url, this.headers, this.body != null ? this.body.toString() : null, response);
                    // A request cancelled while execute was running gets no result callback but is
                    // still removed in finally.
                    if (!this.cancelled) {
                        if (res.code == 200) {
                            this.callback.onSuccess(this.id, response);
                        } else if (res.code == 401) {
                            // The listener may renew the authorization and ask for another attempt
                            if (attempt > 1 && this.callback.shouldRetry(this)) {
                                attempt--;
                                continue;
                            }
                            this.callback.onFailure(this.id, res.code, HttpManager.this.notAuthMessage, response);
                        } else if (res.code == 302) {
                            this.callback.onRedirect(this.id, response.toString());
                        } else if (res.code == 403) {
                            try {
                                JSONObject error = new JSONObject(response.toString());
                                String message = HttpManager.parseErrorMessage(HttpManager.this, error);
                                // 403 failures report code 0 and a null buffer, with the text
                                // taken from the parsed error body.
                                this.callback.onFailure(this.id, 0, message, null);
                            } catch (JSONException e) {
                                Log.e(getClass().getName(), "Could not parse response buffer: " + e.getMessage());
                            }
                        } else {
                            this.callback.onFailure(this.id, res.code, res.message, response);
                        }
                    }
                    // Every outcome except the 401 retry ends the loop after one pass.
                    attempt = 0;
                }
            } catch (CommunicationError e2) {
                Log.e(getClass().getName(), "Communication error. Please check your internet connection");
                // This path does not check cancelled, so a network failure is reported even for a
                // cancelled request.
                this.callback.onError(this.id, e2);
            } finally {
                synchronized (HttpManager.this.requests) {
                    HttpManager.this.requests.remove(Integer.valueOf(this.id));
                }
            }
        }
    }
}
