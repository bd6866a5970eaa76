/*
 * Shows alert, yes/no, progress and success dialogs, and toasts, on a FragmentActivity. One shared
 * helper maps each DialogType to a DialogConfig of layout and view ids. Each show method puts its
 * texts into a Bundle, asks the registered alert-dialog factory for an AlertDialogFragment,
 * attaches the matching config and listeners, and adds the fragment by tag in a transaction that
 * allows state loss. The progress dialog is tracked by its "progress" tag, so dismissProgress can
 * find it and showProgress first closes any earlier one.
 */
package app.navigation;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.res.LayoutIds;
import app.res.ViewIdResources;

import androidx.fragment.app.FragmentTransaction;

import com.miravex.cumo.basislib.fragments.AlertDialogFragment;

import java.util.Hashtable;
import java.util.Map;

public class DialogHelper {

    /**
     * Kinds of dialog. The constructor builds one entry in dialogConfigs for each of them.
     */
    public static enum DialogType {
	ALERT_DIALOG,
	ASK_TWO_BUTTON,
	ASK_THREE_BUTTON,
	PROGRESS,
	ALERT_DIALOG_SUCCESS,
    }

    /**
     * Resource ids that a dialog fragment uses to find its layout and views. The constructor
     * passes -1 where a dialog type has no such view.
     */
    public static class DialogConfig {
	public final int layoutId;
	public final int messageId;
	public final int titleId;
	public final int positiveButtonId;
	public final int negativeButtonId;
	public final int cancelButtonId;

	/**
	 * Note the argument order: the title id comes before the message id, although the fields
	 * declare the message first.
	 */
	public DialogConfig(int layoutId, int titleId, int messageId, int positiveButtonId, int negativeButtonId, int cancelButtonId) {
	    this.layoutId = layoutId;
	    this.messageId = messageId;
	    this.titleId = titleId;
	    this.positiveButtonId = positiveButtonId;
	    this.negativeButtonId = negativeButtonId;
	    this.cancelButtonId = cancelButtonId;
	}
    }

    /**
     * Filled once in the constructor and read by the show methods to pick the ids for each dialog.
     */
    public Map<DialogType, DialogConfig> dialogConfigs;
    public static DialogHelper instance;

    /**
     * PROGRESS is the only type given a title view, and the only one given no button ids.
     */
    public DialogHelper() {
	dialogConfigs = new Hashtable<DialogType, DialogConfig> ();
	DialogType dt = DialogType.ALERT_DIALOG;
	DialogConfig dc = new DialogConfig(LayoutIds.fragment_alert_dialog,
		-1, // title
		ViewIdResources.message_text,
		ViewIdResources.okButton,
		-1,
		-1);
	dialogConfigs.put(dt, dc);

	dt = DialogType.ASK_TWO_BUTTON;
	dc = new DialogConfig(LayoutIds.fragment_alert_two_button_dialog,
		-1, // title
		ViewIdResources.message_text,
		ViewIdResources.yesButton,
		ViewIdResources.noButton,
		-1);
	dialogConfigs.put(dt, dc);

	dt = DialogType.ASK_THREE_BUTTON;
	dc = new DialogConfig(LayoutIds.fragment_alert_three_button_dialog,
		-1, // title
		ViewIdResources.message_text,
		ViewIdResources.yesButton,
		ViewIdResources.noButton,
		ViewIdResources.cancelButton);
	dialogConfigs.put(dt, dc);

	dt = DialogType.PROGRESS;
	dc = new DialogConfig(LayoutIds.fragment_progress_dialog,
		ViewIdResources.titleTextView,
		ViewIdResources.message_text,
		-1,
		-1,
		-1);
	dialogConfigs.put(dt, dc);

	dt = DialogType.ALERT_DIALOG_SUCCESS;
	dc = new DialogConfig(LayoutIds.fragment_success_dialog,
		-1,
		ViewIdResources.message_text,
		ViewIdResources.okButton,
		-1,
		-1);
	dialogConfigs.put(dt, dc);
    }

    /**
     * The yes and no labels go into the Bundle, while the listeners are set directly on the
     * fragment and the neutral listener is cleared. Unlike showAlert, this method needs a non-null
     * activity.
     */
    public void showAskDialog(FragmentActivity activity, String askText, String yes, String no, View.OnClickListener yesListener, View.OnClickListener noListener) {
	Bundle b = new Bundle();
	b.putString(FragmentFactoryRegistry.EXTRA_MESSAGE, askText);
	b.putString(FragmentFactoryRegistry.EXTRA_POSITIVE, yes);
	b.putString(FragmentFactoryRegistry.EXTRA_NEGATIVE, no);

	AlertDialogFragment newDialog = createDialogFragment(b);
	newDialog.viewIds = dialogConfigs.get(DialogType.ASK_TWO_BUTTON);
	newDialog.positiveListener = yesListener;
	newDialog.negativeListener = noListener;
	newDialog.neutralListener = null;

	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.add(newDialog, "askUser");
	// Allowing state loss lets the dialog be added even after the activity has saved its state,
	// though it may then not be restored.
	ft.commitAllowingStateLoss();
    }

    /**
     * With a null activity the fragment is still built but never added.
     */
    public void showAlert(FragmentActivity activity, String msg) {
	Bundle b = new Bundle();
	b.putString(FragmentFactoryRegistry.EXTRA_MESSAGE, msg);

	AlertDialogFragment newDialog = createDialogFragment(b);
	newDialog.viewIds = dialogConfigs.get(DialogType.ALERT_DIALOG);

	if (activity != null) {
	    FragmentManager fm = activity.getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    ft.add(newDialog, "alert");
	    ft.commitAllowingStateLoss();
	}
    }

    /**
     * Replaces any existing progress dialog: the old fragment tagged "progress" is dismissed
     * before the new one is added under the same tag.
     */
    public void showProgress(final FragmentActivity activity, String title, String msg, View.OnClickListener cancelListener) {
	dismissProgress(activity);
	Bundle b = new Bundle();
	b.putString(FragmentFactoryRegistry.EXTRA_TITLE, title);
	b.putString(FragmentFactoryRegistry.EXTRA_MESSAGE, msg);

	AlertDialogFragment newDialog = createDialogFragment(b);
	newDialog.viewIds = dialogConfigs.get(DialogType.PROGRESS);
	newDialog.setListeners(null, cancelListener, null);

	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.add(newDialog, "progress");
	ft.commitAllowingStateLoss();

	// Runs the pending add on the UI thread so that the fragment is attached, and can be found by
	// its tag, before later UI work such as dismissProgress runs.
	activity.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.executePendingTransactions();
	    }
	});

    }

    /**
     * Works like showAlert but uses the success layout. It reuses the "alert" tag.
     */
    public void showSuccess(final FragmentActivity activity, String msg) {
	Bundle b = new Bundle();
	b.putString(FragmentFactoryRegistry.EXTRA_MESSAGE, msg);

	AlertDialogFragment newDialog = createDialogFragment(b);
	newDialog.viewIds = dialogConfigs.get(DialogType.ALERT_DIALOG_SUCCESS);

	if (activity != null) {
	    FragmentManager fm = activity.getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    ft.add(newDialog, "alert");
	    ft.commitAllowingStateLoss();
	}
    }

    /**
     * Every dialog is built through the factory registered under ALERT_DIALOG_FACTORY_ID. If a
     * different factory is registered there the cast fails, and if none is registered the call
     * fails with a NullPointerException.
     */
    public static AlertDialogFragment createDialogFragment(Bundle b) {
	return (AlertDialogFragment) FragmentFactoryRegistry.getInstance().getFactory(FragmentFactoryRegistry.ALERT_DIALOG_FACTORY_ID).createFragment("alert", b);
    }

    /**
     * Creates the shared helper, and with it all dialog configs, on first use.
     */
    public static DialogHelper getInstance() {
	if (DialogHelper.instance == null) {
	    DialogHelper.instance = new DialogHelper();
	}

	return DialogHelper.instance;
    }

    /**
     * Does nothing for a null activity or when no fragment is tagged "progress".
     */
    public void dismissProgress(FragmentActivity activity) {
	if (activity!= null) {
	FragmentManager fm = activity.getSupportFragmentManager();
	AlertDialogFragment b = (AlertDialogFragment) fm.findFragmentByTag("progress");

	if (b != null) b.dismiss();
	}
    }

    /**
     * bLong selects Toast.LENGTH_LONG; otherwise LENGTH_SHORT is used.
     */
    public void showToast(FragmentActivity activity, String text, boolean bLong) {
	Toast tst = Toast.makeText(activity, text, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	tst.show();
    }

}
