/*
 * Keeps one process-wide session that bundles the app context, encrypted preferences, the SQLite
 * helper and settings loaded from the assets. getInstance(Context) builds it once: it reads the
 * device ID when permitted, creates EncryptedPrefs, publishes the instance, runs initialize, and
 * only then opens DatabaseHelper. Every DAO getter wraps that shared helper and throws until it is
 * set, so they work only after getInstance(Context) has returned. Account and partner data pass as
 * JSON through the storage's secure strings, while stations, transactions, version and test-server
 * URLs go through plain preferences.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.Marker;
import app.device.AppLanguage;
import app.config.AppConfiguration;
import app.res.plist.PlistException;
import app.support.BackendType;
import app.support.Labels;
import app.support.PlistParser;
import app.support.PurchaseTransaction;
import app.support.StringUtils;
import app.util.Crypto;

public final class AppSession {
    /**
     * Set only by getInstance(Context); the instance savers and the parameterless getInstance read
     * it directly.
     */
    public static AppSession instance;
    public EncryptedPrefs storage;
    public Marker marker;

    /**
     * Three states: null until isInitialized first reads it, false from then on, and true once
     * applyTestServerConfig has stored a configuration.
     */
    public Boolean initialized = null;
    public StopInfo[] fromStations = new StopInfo[2];
    public StopInfo[] toStations = new StopInfo[2];
    public StopInfo[] directionStops = new StopInfo[2];
    public StopInfo[] originOnlyStops = new StopInfo[2];
    public String deviceId;
    public String token;
    public String userAgent;
    public AppConfiguration provider;

    public Context context;
    public DatabaseHelper database;
    public Properties config;

    /**
     * Cache filled by getFileList on its first successful parse.
     */
    public PlistParser fileList;
    /** HTTP basic-auth credentials a page's server asked for, by BackendType key. */
    public final Map<String, String> credentials = new HashMap<String, String>();
    public String resultMessage;

    public static AppSession getInstance(Context ctx) {
        if (instance == null) {
            // Stays null when there is no TelephonyManager or the permission is refused;
            // EncryptedPrefs is then built with a null second value.
            String imeiValue = null;
            AppSession ds = new AppSession(ctx);
            try {
                TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager != null)
                    imeiValue = tManager.getDeviceId();
            }
            catch (SecurityException se) {
                // The SecurityException is only logged, so construction continues without the
                // device ID.
                Log.e("DataStorage", "Could not get device ID / IMEI!", se);
            }
            ds.storage = new EncryptedPrefs(ctx, AppLanguage.getAndroidId(ctx), imeiValue);
            // The instance is published before initialize runs and before database is assigned, so
            // anything that calls getInstance() during initialize gets a session whose DAO getters
            // still throw.
            AppSession.instance = ds;
            AppSession.instance.initialize();
            // The Android ID is passed as both identity strings, from which the helper derives its
            // key.
            AppSession.instance.database = new DatabaseHelper(ctx, AppLanguage.getAndroidId(ctx), AppLanguage.getAndroidId(ctx));
        }
        return AppSession.instance;
    }

    /** The session once getInstance(Context) has built it, else null. */
    public static AppSession getInstance() {
        return AppSession.instance;
    }

    public AppSession(Context ctx) {
        this.context = ctx;
    }

    private void initialize() {
        // The returned directory is discarded; on Android the call creates the app's files
        // directory if it does not exist yet.
        this.context.getFilesDir();
        Properties appConf = new Properties();
        InputStream is = null;
        try {
            is = this.context.getAssets().open("appconfig.properties");
            appConf.load(is);
            is.close();
        } catch (IOException ex) {
            Log.e(AppSession.class.getName(), "Could not load application properties");
        }
        this.config = appConf;
        // The user agent is built with an empty extra string.
        this.userAgent = AppLanguage.buildUserAgent(this.context, "");

        // The Labels object is not kept; only the effects of its constructor remain.
        new Labels(this.context);
    }

    /**
     * Removes stale rows from the external-ticket and last-stop tables, then records the current
     * version code through isFirstInstall, whose result is ignored here; needs the database, so
     * call it only after getInstance(Context).
     */
    public void runMaintenance() {
        getExternalTickets().cleanUp();
        getLastStops().cleanUp();
        isFirstInstall();
    }

    /**
     * Copies an asset byte for byte in 1024-byte chunks and overwrites any existing file; both
     * streams are closed on every path, and an IOException from opening, reading or writing
     * reaches the caller.
     */
    public final void copyAssetToFile(final String filename, final File file) throws IOException {
        final InputStream in;
        in = this.context.getAssets().open(filename);
        try {
            final byte[] buffer = new byte[1024];
            int read;
            OutputStream fos = new FileOutputStream(file);
            try {
                while ((read = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                fos.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Parses the file list lazily from the files directory, copying it from the assets the first
     * time; later calls return the cached parser.
     */
    public PlistParser getFileList() {
        if (fileList == null) {
            final Context context = this.context;
            // A file list that cannot be parsed is deleted and copied again from the assets.
            boolean doCheckAgain = true;
            final File file = new File(context.getFilesDir(), "filelist.plist");
            try {
                if (!file.exists())
                    copyAssetToFile("filelist.plist", file);
                PlistParser parser = new PlistParser(file);
                parser.load();
                fileList = parser;
                doCheckAgain = false;
            } catch (final IOException e) {
                Log.e(AppSession.class.getName(), "IOException.", e);
                // An IOException does not retry: fileList stays null, null is returned, and the
                // next call tries again from the start.
                doCheckAgain = false;
            } catch (final PlistException e) {
                Log.e(AppSession.class.getName(), "Could not parse file list.", e);
            }
            // Only a PlistException reaches here with the flag still set: the file is deleted so
            // the recursive call copies a fresh one from the assets before parsing again.
            if (doCheckAgain) {
                file.delete();
                return getFileList();
            }
        }
        return fileList;
    }

    /**
     * A null flag is stored as false, so the field is never null after the first call.
     */
    public boolean isInitialized() {
        if (this.initialized == null)
            this.initialized = false;
        return this.initialized.booleanValue();
    }

    /**
     * Reads the account JSON from secure storage; if it is absent or fails to parse, the error is
     * logged and a new empty UserSession is returned, which is also saved when createIfMissing is
     * true and so replaces any unreadable stored value.
     */
    public UserSession getAccount(final boolean createIfMissing) {
        final String userDataString = this.storage.getSecure("ACCOUNT");
        if (userDataString != null) {
            try {
                final UserSession userSession = UserSession.fromJson(userDataString);
                return userSession;
            } catch (final JSONException ex) {
                final String origin = AppSession.class.getName();
                Log.e(origin, "Could not load account: " + ex.getMessage(), ex);
            }
        }
        if (createIfMissing) {
            final UserSession userSession = new UserSession();
            saveAccount(userSession);
            return userSession;
        }
        return new UserSession();
    }

    /**
     * If serialising fails, the error is logged and the stored account stays as it was.
     */
    public void saveAccount(final UserSession userSession) {
        try {
            this.storage.putSecure("ACCOUNT", userSession.toJson());
        } catch (final JSONException ex) {
            final String origin = AppSession.class.getName();
            Log.e(origin, "Could not save account: " + ex.getMessage(), ex);
        }
    }

    /**
     * A null value stores null, which SharedPreferences treats as removing the key. commit writes
     * synchronously. These four savers go through the static instance rather than this.
     */
    public void saveDepartureArrival(final StopInfo value) {
        String output = null;
        if (value != null) {
            output = value.toString();
        }
        SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
        editor.putString("DEPARTURE_ARRIVAL", output);
        editor.commit();
    }

    public void saveFromStation(final StopInfo value) {
        String output = null;
        if (value != null) {
            output = value.toString();
        }
        SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
        editor.putString("FROM_STATION", output);
        editor.commit();
    }

    public void saveToStation(final StopInfo value) {
        String output = null;
        if (value != null) {
            output = value.toString();
        }
        SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
        editor.putString("TO_STATION", output);
        editor.commit();
    }

    /** The message the last purchase ended with. */
    public void setResultMessage(final String message) {
        this.resultMessage = message;
    }

    public void setVia(final StopInfo value) {
        String output = null;
        if (value != null) {
            output = value.toString();
        }
        SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
        editor.putString("VIA_STATION", output);
        editor.commit();
    }

    /**
     * The transaction is stored as its toString text under CLIENT_TRANSACTION and written
     * synchronously by commit; a null argument throws a NullPointerException.
     */
    public void saveTransaction(final PurchaseTransaction newTransaction) {
        SharedPreferences.Editor editor = this.storage.prefs.edit();
        editor.putString("CLIENT_TRANSACTION", newTransaction.toString());
        editor.commit();
    }

    /**
     * Puts the session's data back to its first state, for the empty account a logout has just
     * saved: the account's tickets, ticket deliveries, DB tickets, favourites and transactions.
     */
    public void initializeData() {
        // Each DAO getter throws if the database is not open, so a failure part-way leaves the
        // earlier tables cleared and the transactions untouched.
        getTicketDao().clearTable();
        getLocalTicketInfo().clearTable();
        getExternalTickets().clearTable();
        getFavoriteConnections().clearTable();
        clearTransactions();
    }

    /**
     * Removes both the transaction and its UTN entry, each with its own synchronous commit.
     */
    public void clearTransactions() {
        SharedPreferences.Editor editor = this.storage.prefs.edit();
        editor.putString("CLIENT_TRANSACTION", null);
        editor.commit();
        SharedPreferences.Editor editor2 = this.storage.prefs.edit();
        editor2.putString("CLIENT_TRANSACTION_UTN", null);
        editor2.commit();
    }

    /**
     * Parses the secure PARTNER JSON into a TextTriple of partner id, name and URL; optString
     * turns missing keys into "", and absent or malformed content gives an empty TextTriple after
     * logging.
     */
    public TextTriple loadPartner() {
        final String content = this.storage.getSecure("PARTNER");
        if (content != null) {
            try {
                final TextTriple partner = new TextTriple();
                final JSONObject json = new JSONObject(content);
                partner.first = json.optString("rmvpartnerid");
                partner.second = json.optString("rmvpartnername");
                partner.third = json.optString("rmvpartnerurl");
                return partner;
            } catch (final JSONException ex) {
                final String origin = AppSession.class.getName();
                Log.e(origin, "Could not load partner: " + ex.getMessage(), ex);
            }
        }
        return new TextTriple();
    }

    /**
     * True while a test-server configuration is applied (TESTSERVER_LABEL is set): its URLs,
     * stored in plain preferences under each BackendType key, then take the place of the
     * configured ones.
     */
    public boolean isEndpointOverrideEnabled() {
        return !StringUtils.isEmpty(this.storage.prefs.getString("TESTSERVER_LABEL", null));
    }

    public String getAreaId() {
        // Returns "" when no area has been stored.
        return this.storage.prefs.getString("AREA_ID", "");
    }

    /**
     * optString never returns null, so any text that parses as a JSON object is stored and returns
     * true. Keys missing from it are stored as "". Malformed JSON does not return false: it throws
     * the JSONException.
     */
    public boolean applyTestServerConfig(final String text) throws JSONException {
        try {
            JSONObject json = new JSONObject(text);
            final String name = json.optString("label");
            final String gateway = json.optString("gateway");
            final String hafas = json.optString("hafas");
            final String rmv = json.optString("rmv");
            final String openApi = json.optString("openapi");
            final String prepaid = json.optString("prepaid");
            final String spts = json.optString("spts");
            final String infolight = json.optString("infolight");
            final String register = json.optString("register");
            final String mobilpin = json.optString("mobilpin");
            final String account = json.optString("account");
            final String searchticket = json.optString("searchticket");
            final String hafaswebapp = json.optString("hafaswebapp");
            // Read but not kept, so no BackendType value is written for this key.
            json.optString("departurearrival");
            final String surroundings = json.optString("surroundings");
            final String schipdomain = json.optString("schipdomain");
            final String smiles = json.optString("smiles");
            final String eticketvpos = json.optString("eticketvpos");
            final String tripplanner = json.optString("tripplanner");
            final String dbservice = json.optString("dbservice");
            json.optString("connections");
            final String onlineVdlCheck = json.optString("onlineVdlCheck");
            final String onlineVdlMigrate = json.optString("onlineVdlMigrate");
            if (gateway != null && hafas != null && openApi != null) {
                SharedPreferences.Editor editor = this.storage.prefs.edit();
                // The label is committed first; this is the value isEndpointOverrideEnabled tests.
                // For example {"label":"t1","gateway":"g"} stores "t1" as the label, "g" under the
                // GATEWAY key and "" under each of the other keys.
                editor.putString("TESTSERVER_LABEL", name);
                editor.commit();
                this.storage.putPlain(BackendType.GATEWAY.getKey(), gateway);
                this.storage.putPlain(BackendType.HAFAS.getKey(), hafas);
                this.storage.putPlain(BackendType.RMV.getKey(), rmv);
                this.storage.putPlain(BackendType.OPEN_API.getKey(), openApi);
                this.storage.putPlain(BackendType.PREPAID.getKey(), prepaid);
                this.storage.putPlain(BackendType.SPTS.getKey(), spts);
                this.storage.putPlain(BackendType.INFOLIGHT.getKey(), infolight);
                this.storage.putPlain(BackendType.REGISTER.getKey(), register);
                this.storage.putPlain(BackendType.MOBILPIN.getKey(), mobilpin);
                this.storage.putPlain(BackendType.ACCOUNT.getKey(), account);
                this.storage.putPlain(BackendType.SEARCHTICKET.getKey(), searchticket);
                this.storage.putPlain(BackendType.HAFASWEBAPP.getKey(), hafaswebapp);
                this.storage.putPlain(BackendType.SURROUNDINGS.getKey(), surroundings);
                this.storage.putPlain(BackendType.SCHIP_DOMAIN.getKey(), schipdomain);
                this.storage.putPlain(BackendType.SMILES.getKey(), smiles);
                this.storage.putPlain(BackendType.ETICKET_VPOS.getKey(), eticketvpos);
                this.storage.putPlain(BackendType.TRIPPLANNER.getKey(), tripplanner);
                this.storage.putPlain(BackendType.DBSERVICE.getKey(), dbservice);
                this.storage.putPlain(BackendType.ONLINE_VDL_CHECK.getKey(), onlineVdlCheck);
                this.storage.putPlain(BackendType.ONLINE_VDL_MIGRATE.getKey(), onlineVdlMigrate);
                // The only place in this class that sets the flag to true.
                this.initialized = true;
                return true;
            }
        }
        catch (JSONException ex) {
            // The JSONException leaves the method unchanged, exactly as if it had never been
            // caught.
            throw sneakyThrow(ex);
        }
        return false;
    }

    /**
     * Compares the stored version code with the installed one and stores the newer one. Example:
     * stored -1 (nothing yet) and current 42 writes 42 and returns true; stored 41 and current 42
     * writes 42 and returns false; equal or lower current codes write nothing and return false.
     */
    public boolean isFirstInstall() {
        final int savedVersion = this.storage.prefs.getInt("APP_VERSION_INSTALLED", -1);
        final int curVersion = Crypto.getVersionCode(this.context);
        if (curVersion > savedVersion) {
            SharedPreferences.Editor editor = this.storage.prefs.edit();
            editor.putInt("APP_VERSION_INSTALLED", curVersion);
            editor.commit();
            if (savedVersion == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when marketing.txt is missing or cannot be read; otherwise wraps its whole text
     * together with the current language.
     */
    public MarketingMessage loadMarketingInfo() {

        File file = new File(this.context.getFilesDir(), "marketing.txt");
        BufferedReader in = null;
        try {
            String output = null;
            StringBuffer sb = new StringBuffer();
            try {
                if (file.exists()) {
                    in = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // readLine strips line endings, so the lines are joined with nothing
                        // between them: a file holding "a" and "b" on two lines yields "ab".
                        sb.append(line);
                    }
                    output = sb.toString();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (output == null) {
                return null;
            }
            MarketingMessage msg = new MarketingMessage(output, AppLanguage.getLanguage());
            return msg;
        } catch (IOException e) {
            Log.e(AppSession.class.getName(), "Could not load file " + file.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Creates or truncates the file. A failure to open it is rethrown. PrintWriter does
     * not report later write errors.
     */
    public final void writeFile(final String content, final File file) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(file);
            writer.write(content);
        } catch (IOException ex) {
            // The IOException from opening the file reaches the caller unchanged.
            throw sneakyThrow(ex);
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Each DAO getter builds a new DAO object on every call over the one shared helper and throws
     * a RuntimeException while database is still null.
     */
    public ExternalTicketDao getExternalTickets() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new ExternalTicketDao(this.database);
    }

    public RouteDao getLastConnections() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        // The table names passed to the DAOs must match those created in DatabaseHelper.onCreate.
        return new RouteDao(this.database, "lastconnections");
    }

    public RouteDao getFavoriteConnections() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new RouteDao(this.database, "favoriteconnections");
    }

    public LocalTicketInfoDao getLocalTicketInfo() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new LocalTicketInfoDao(this.database);
    }

    public MessageDao getMessages() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new MessageDao(this.database, "messages");
    }

    public StopDao getLastStops() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new StopDao(this.database, "laststops");
    }

    public TicketTable getTicketDao() {
        if (this.database == null)
            throw new RuntimeException("The database is not initialized yet");
        return new TicketTable(this.database);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the unchecked cast to T does nothing at run time and the
        // original exception is thrown as it is; the RuntimeException return type lets callers
        // write "throw sneakyThrow(ex)" so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
