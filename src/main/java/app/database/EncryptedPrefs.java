/*
 * Stores string preferences in the app's default SharedPreferences, either as plain text or
 * encrypted through Crypto and kept as uppercase hex. The constructor derives two byte arrays from
 * the password once; putSecure and getSecure use the one derived from the password alone, and
 * getSecureSalted decrypts with the one derived from password and salt. Readers return null
 * instead of throwing when a value is absent or cannot be decoded.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.util.Crypto;

public class EncryptedPrefs {
    public Context context;
    public SharedPreferences prefs;
    public final byte [] iv;
    public final byte [] key;

    public EncryptedPrefs(Context context, String pass, String salt) {
        super();
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Derived from pass and salt; only getSecureSalted decrypts with it.
        iv = Crypto.deriveKey(pass, salt);
        key = Crypto.deriveKey(pass, pass);
    }

    /**
     * Reads two hex digits per byte, e.g. "0AFF" gives {0x0A, 0xFF}; an odd trailing digit is
     * ignored and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer
                    .parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String getSecure(String name) {
        try {
            String value = prefs.getString(name, "");
            // An unset name returns null here, as does a value that putSecure stored after
            // encryption returned null.
            if (value != null && value.length() > 0) {
                byte[] yval = hexToBytes(value);
                String sval = Crypto.decrypt(yval, key);
                return sval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSecureSalted(String name) {
        try {
            String value = prefs.getString(name, "");
            if (value != null && value.length() > 0) {
                byte[] yval = hexToBytes(value);
                String sval = Crypto.decrypt(yval, iv);
                return sval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPlain(String name) {
        return prefs.getString(name, "");
    }

    public void putPlain(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public void putSecure(String name, String value) {
        try {
            byte[] yval = Crypto.encrypt(value, key);
            String yvalStr = "";
            if (yval != null) {
                final String DIGITS = "0123456789ABCDEF";
                StringBuffer buf = new StringBuffer(yval.length * 2);
                for (int i = 0; i < yval.length; i++) {
                    // The mask drops the sign bits the shift copies in for negative bytes: 0xFF is
                    // -1, -1 >> 4 is -1, and & 0x0f gives 15, so 'F'.
                    int high_nibble = (yval[i] >> 4) & 0x0f;
                    int low_nibble = yval[i] & 0x0f;
                    buf.append(DIGITS.charAt(high_nibble));
                    buf.append(DIGITS.charAt(low_nibble));
                }
                yvalStr = buf.toString();
            }
            // commit writes synchronously; if encrypt throws, the catch skips this and the old
            // value stays.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, yvalStr);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
