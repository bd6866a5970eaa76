package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.util.Crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLanguage {

	public static AppLanguage instance;
	public final Context context;

	private AppLanguage(Context context) {
		this.context = context;
	}

	/** The one instance, created with the application context on the first call. */
	public static AppLanguage getInstance(Context context) {
		if (instance == null) {
			instance = new AppLanguage(context.getApplicationContext());
		}
		return instance;
	}

	/** Makes the app's language, German or else English, the default locale. */
	public static void initLanguage(Activity activity) {
		Locale.setDefault(new Locale(getLanguageOrDefault()));
	}

	/** Applies the default locale to the activity's resources. */
	public static void applyLanguage(Activity activity) {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(Locale.getDefault());
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}

	/**
	 * The language and device facts that a page asks for, as JSON: language, app version, model,
	 * Android release, user agent (with browserName) and the device's open UDID.
	 */
	public static String getLanguageInfo(Context context, String browserName) {
		JSONObject info = new JSONObject();
		try {
			info.put("language", getLanguageOrDefault());
			info.put("appVersion", Crypto.getAppVersion(context));
			info.put("model", Build.MODEL);
			info.put("osVersion", Build.VERSION.RELEASE);
			info.put("userAgent", buildUserAgent(context, browserName));
			info.put("deviceId", getOpenUdid(context));
		} catch (JSONException e) {
			Log.e(AppLanguage.class.getName(), "Could not create language info: " + e.getMessage());
		}
		return info.toString();
	}

	public static String openUdid;
	/**
	 * Returns the raw device id: the Android ID when usable, otherwise a value stored once in
	 * openudid_prefs and reused on later calls.
	 */
	public static String loadOpenUdid(Context context) {

		String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
		// An Android ID is not used if it is null, equals this fixed value, or is shorter than 15
		// characters.
		if (id == null || id.equals("9774d56d682e549c") || id.length() < 15) {
			// We read from the app preferences if it exists otherwise from the IMEI. If that
			// also fails, we generate a "random" number
			SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
			id = prefs.getString("openudid", null);

			if (id == null) {
				try {
					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						id = telephonyManager.getDeviceId();
					}
				} catch (SecurityException e) {
					Log.e("DeviceInformation", "Could not get IMEI!", e);
				}
				if (id == null) {
					SecureRandom random;
					random = new SecureRandom();
					// 64 random bits written in hex, so up to 16 digits; leading zeros are
					// dropped, so it can be shorter.
					id = new BigInteger(64, random).toString(16);
				}

				// Stored so later calls return the same id instead of reading the IMEI again or
				// drawing a new random value.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("openudid", id);
				editor.commit();
			}
		}
		return id;
	}

	/**
	 * Returns the two character ISO 639-1 language code of the current selected language
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	/**
	 * Returns the two character ISO 639-1 language code of the current selected language
	 * or defaults to English (en)
	 */
	public static String getLanguageOrDefault() {
		String lang = Locale.getDefault().getLanguage().toLowerCase();

		// Only German is kept; any other code, for example "fr", becomes "en".
		if (lang.compareTo("de")!=0 ) lang ="en";

		return lang;
	}

	public static String buildUserAgent(Context context, String browserName) {
		// Parts are joined with '+' instead of spaces:
		// Device+<model>+Android+<release>+<browser>+Version+<app version>.
		return "Device+" + Build.MODEL + "+Android+" + Build.VERSION.RELEASE + "+" +browserName+ "+Version+" + Crypto.getAppVersion(context);
	}
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId==null) androidId = "androidemu";
		return androidId ;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	/**
	 * Double-checked lazy init; the raw id is loaded and hashed only on the first call, then
	 * cached.
	 */
	public static String getOpenUdid(Context context) {
		if (openUdid == null) {
			synchronized (AppLanguage.class) {
				if (openUdid == null) {
					openUdid = Crypto.hash(loadOpenUdid(context));
				}
			}
		}
		return openUdid;
	}

}
