package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import common.util.Crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

public final class AppLanguage {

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
	public static String getLanguage2() {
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
