package eticket.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/** Provides access to the locally stored list of eTicket operators.
 *  The list is kept in a file in the application's private storage directory.
 */
public class OperatorStore {

	
	/** Operator information as loaded from the file.
	 */
	public JSONArray operators;
	
	public final Context context;
	
	public OperatorStore(Context context) {
		this.context = context;
	}
	
	/** Write the given raw data string to a file in the private storage directory 
	 * 
	 * @param data Operator list in raw form (as JSON string)
	 */
	public boolean saveOperators(String data) {
		
		// Same file name that loadOperators reads. Change both together.
		final File file = new File(this.context.getFilesDir(), "operators");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// getBytes() uses the platform default charset, and loadOperators decodes with the
			// same default.
			out.write(data.getBytes());
		} catch (IOException io) {
			Log.e(getClass().getName(), "Error writing operator list: " + io.getMessage());
			return false;
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException ignored) {}
			}
		}
		return true;
		
	}

	/** Loads the stored eTicket operator information.
	 * 
	 */
	public boolean loadOperators() {
		
		FileInputStream in = null;
		final File file = new File(this.context.getFilesDir(), "operators");
		try {
			in = new FileInputStream(file);
			// available() is taken as the whole file size and one read() fills the buffer. An
			// empty file gives an empty string, which JSONArray rejects.
			int numBytes = in.available();
			byte[] bytes = new byte[numBytes];
			in.read(bytes);
			final String inData = new String(bytes);
			// operators is replaced only on success. On any failure it keeps its previous value.
			this.operators = new JSONArray(inData);
		} catch (FileNotFoundException notFound) {
			Log.e(this.getClass().getName(), "Operator list not found: " + notFound.getMessage());
			return false;
		} catch (IOException io) {
			Log.e(this.getClass().getName(), "Operator list not found: " + io.getMessage());
			return false;
		} catch (JSONException fail) {
			Log.e(this.getClass().getName(), "Wrong oparator list data format: " + fail.getMessage());
			// Unparseable content is deleted, so the next load takes the not-found path instead of
			// failing to parse again.
			file.delete();
			return false;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) {}
			}
		}
		return true;
		
	}

    /**
     * Has no methods. OperatorListWriter only stores it.
     */
    public static interface Callback {
    }
	
}
