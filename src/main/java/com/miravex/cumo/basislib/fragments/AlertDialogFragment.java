/*
 * Shows a dialog whose layout comes from viewIds, or a default layout when viewIds is null, and
 * fills its title, message and button labels from the argument keys TITLE, MESSAGE, POSITIVE,
 * NEGATIVE and NEUTRAL. Each button found in the layout calls the caller's listener, if one was
 * given, and this fragment's onClick, which dismisses the dialog. viewIds and the listeners have
 * to be set before the view is created, because onViewCreated reads them only once. The nested
 * factory creates instances with the given bundle as their arguments.
 */
package com.miravex.cumo.basislib.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.res.LayoutIds;

import app.navigation.DialogHelper;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.ListenerGroup;

/**
 * generic alert dialog, which gets its title and message text
 * from the supplied argument bundle.
 * Style of the alert dialog can be configured by an instance
 * of DialogHelper.DialogConfig.
 *
 */
public class AlertDialogFragment extends BasisFragment implements OnClickListener
{
  public OnClickListener positiveListener;
  public OnClickListener negativeListener;
  public OnClickListener neutralListener;
  /**
   * Layout and view ids for the dialog; while null, the default layout is used and onViewCreated
   * fills no text and wires no buttons.
   */
  public DialogHelper.DialogConfig viewIds;

  /**
   * when pressing the back button, we use the
   * negative listener to dismiss the dialog
   */
  @Override
  public boolean handleBackPress()
  {
    // Back acts like the negative button: its listener gets the negative button looked up in the
    // current view, so viewIds must be set whenever a negative listener is. Returning true tells
    // the host that the press was consumed.
    if (negativeListener != null) {
      negativeListener.onClick(getView().findViewById(viewIds.negativeButtonId));
    }
    dismiss();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle has to run here, before onCreateDialog builds the dialog with getTheme().
    setStyle(STYLE_NO_TITLE, getTheme());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(requireContext(), getTheme());
    if (getDialog() != null) {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().setCancelable(false);

    }
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // No root is passed, so the layout's own root parameters are not applied against a parent.
    View v = inflater.inflate(viewIds == null ? LayoutIds.fragment_alert_dialog : viewIds.layoutId, null);
    return v;
  }

  /**
   * A button id missing from the layout is ignored, and a null title keeps the label from the
   * layout. With a listener, a ListenerGroup holds both the caller's listener and this fragment;
   * without one, a click only dismisses.
   */
  public final void setupButton(View parent, int id, String title, OnClickListener listener) {
    Button b = (Button)parent.findViewById(id);
    if (b != null) {
      if (title != null) {
        b.setText(title);
      }
      if (listener != null) {
        ListenerGroup l = new ListenerGroup();
        l.listeners.add(listener);
        l.listeners.add(this);
        b.setOnClickListener(l);
      } else {
        b.setOnClickListener(this);
      }
    }
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    // Transparent window that neither a touch outside nor the back key cancels, so back reaches
    // the dialog only through handleBackPress.
    if (getDialog() != null) {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().setCancelable(false);
    } else {
      Log.e(getClass().getName(), "AAAHRGH! getDialog() returned null");
    }

    Bundle args = getArguments();

    if (viewIds != null) {
      // A missing MESSAGE or TITLE key yields the default "", so the view is set to empty text.
      String message = args.getString("MESSAGE", "");
      TextView t = (TextView) v.findViewById(viewIds.messageId);

      if (message != null && t != null) {
        t.setText(message);
      }

      String title = args.getString("TITLE", "");
      t = (TextView) v.findViewById(viewIds.titleId);
      if (title != null && t != null) {
        t.setText(title);
      }

      // Labels have no default: a missing key gives null, which keeps the layout's label. NEUTRAL
      // is applied to the button at cancelButtonId.
      setupButton(v, viewIds.positiveButtonId, args.getString("POSITIVE"), positiveListener);
      setupButton(v, viewIds.negativeButtonId, args.getString("NEGATIVE"), negativeListener);
      setupButton(v, viewIds.cancelButtonId, args.getString("NEUTRAL"), neutralListener);
    }
  }

  /**
   * Set the listeners for the positive, negative and neutral buttons.
   *
   * @param positiveListener
   * @param negativeListener
   * @param neutralListener
   */
  public void setListeners(OnClickListener positiveListener, OnClickListener negativeListener, OnClickListener neutralListener) {
    // Takes effect on the buttons only if called before onViewCreated; handleBackPress reads
    // negativeListener at the time of the press.
    this.positiveListener = positiveListener;
    this.negativeListener = negativeListener;
    this.neutralListener = neutralListener;
  }

  @Override
  public void onClick(View v) {
    // Every wired button ends here, after any caller listener in its group.
    dismiss();
  }

  @Override
  public void onEvent(FragmentEvent event) {

  }

  public static class AlertDialogFactory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle bundle)
    {
        AlertDialogFragment result = new AlertDialogFragment();
        result.setArguments(bundle);
        return result;
    }
  }

}
