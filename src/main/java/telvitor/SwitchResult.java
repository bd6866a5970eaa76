package telvitor;

import org.json.JSONObject;

/**
 * Result of a web browser switch.
 */
public class SwitchResult {

    /**
     * Contains the result of the web browser switch.
     */
    public final int resultCode;

    /**
     * Contains an optional message describing the status of the web browser switch.
     */
    public final String message;

    /**
     * The message is kept as given, and null means no status text.
     */
    public SwitchResult(int resultCode, String msg) {
        this.resultCode = resultCode;
        this.message = msg;
    }

    public SwitchResult(int resultCode, String msg, JSONObject metadata){
        this.resultCode = resultCode;
        this.message = msg;
    }
}
