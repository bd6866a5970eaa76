/*
 * Receives sync results and turns them into messages for its own Handler: what 1 shows the text as
 * an alert on the activity, and what 2 dismisses the progress dialog. Result type 10 stores the
 * server's file list in filelist.plist and clears the cached list. Type 8 stores marketing data in
 * marketing.txt, and type 6 only reports the server message; each of these shows the "RM" text
 * when present. Types 6 and 10 return without posting what 2, so this handler does not dismiss the
 * progress dialog for them. The activity field must be set before any message is handled.
 */
package app.rmv.controls.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.database.AppSession;
import app.database.MarketingMessage;
import app.error.CommunicationError;
import app.net.RequestParams;
import app.net.ResultCallback;
import app.navigation.DialogHelper;

import app.util.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SyncHandler extends Handler implements ResultCallback {
    public FragmentActivity activity;
    public SyncCallback listener;
    public MarketingMessage settings;

    public interface SyncCallback {
    }

    @Override
    public boolean onResult(int syncType, boolean success, RequestParams data, String message, CommunicationError error) {
        // Type 6 posts only the server message and only on success; a failure is silent but still
        // returns true.
        if (syncType == 6) {
            if (success) {
                if (data.getInt("RC", -1) == 0) {
                    String server = data.get("DATA");
                }
                String serverMessage = data.get("RM");
                if (serverMessage != null) {
                    postMessage(serverMessage);
                }
            }
            return true;
        }
        if (syncType == 10) {
            if (success) {
                // An "RC" of 0 means the "DATA" payload is used; a missing code reads as -1 and
                // skips it, while "RM" is still shown.
                if (data.getInt("RC", -1) == 0) {
                    String jsonString = data.get("DATA");
                    if (jsonString != null) {
                        try {
                            AppSession.instance.writeFile(jsonString, new File(AppSession.instance.context.getFilesDir(), "filelist.plist"));
                            // This line is skipped when writeFile throws, so on a write error the
                            // previously cached list stays in place.
                            AppSession.instance.fileList = null;
                        } catch (FileNotFoundException e) {
                            Log.e(AppSession.class.getName(),
                                    LogHelper.startMessage("File not found: ").append(e.getLocalizedMessage()).toString());
                        } catch (IOException e) {
                            Log.e(AppSession.class.getName(),
                                    LogHelper.startMessage("IO Exception: ").append(e.getLocalizedMessage()).toString());
                        }
                    }
                }
                String serverMessage2 = data.get("RM");
                if (serverMessage2 != null) {
                    postMessage(serverMessage2);
                }
            }
            return true;
        } else {
            // Type 8 and every unrecognised type fall through to this branch, and all of them end
            // by posting what 2.
            if (syncType == 8) {
                if (success) {
                    if (data.getInt("RC", -1) == 0) {
                        String jsonString2 = data.get("DATA");
                        if (jsonString2 != null) {
                            File file = new File(AppSession.instance.context.getFilesDir(), "marketing.txt");

                            try {
                                AppSession.instance.writeFile(jsonString2, new File(AppSession.instance.context.getFilesDir(), "marketing.txt"));
                            } catch (IOException e) {
                                Log.e(AppSession.class.getName(),
                                        LogHelper.startMessage("Could not save file ").append(file.getAbsolutePath()).toString(), e);
                            }
                        }
                    }
                    String serverMessage3 = data.get("RM");
                    if (serverMessage3 != null) {
                        postMessage(serverMessage3);
                    }
                } else {
                    // On a failed type 8 sync, the caller's message is shown; postMessage turns
                    // null into an empty alert.
                    postMessage(message);
                }
            }
            // Queued after any alert from above, and the Handler delivers messages in order, so
            // the alert is shown before the progress dialog is dismissed.
            sendMessage(Message.obtain(this, 2, Boolean.FALSE));
            return true;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The two checks are independent; values of what other than 1 and 2 are ignored.
        if (msg.what == 1) {
            DialogHelper.getInstance().showAlert(this.activity, (String) msg.obj);
        }
        if (msg.what == 2) {
            DialogHelper.getInstance().dismissProgress(this.activity);
            // obj must be a Boolean here, because sendMessage above always posts Boolean.FALSE
            // with what 2.
            Boolean finished = (Boolean) msg.obj;
            if (this.listener != null) {
                // The listener takes no further action on the result.
                finished.booleanValue();
            }
        }
    }

    public void postMessage(String msg) {
        // Null is replaced by an empty string, so alerts posted here never carry null.
        sendMessage(Message.obtain(this, 1, msg == null ? "" : msg));
    }
}
