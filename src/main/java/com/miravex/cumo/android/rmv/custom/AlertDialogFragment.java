/*
 * Shows a message and one button as a dialog. The button text and callbacks come from the public
 * fields, which must be set before the view is created. onViewCreated wires the button found in
 * the layout to oneButtonListener and then dismisses the dialog. twoButton and threeButton are
 * never looked up in the layout, so they get a handler only if a caller assigns them beforehand.
 */
package com.miravex.cumo.android.rmv.custom;

import com.miravex.cumo.basislib.fragments.BasisFragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

/**
 * Dialog fragment showing a message with a single button.
 */
@Deprecated
public class AlertDialogFragment extends BasisFragment implements DialogInterface.OnKeyListener {

    /**
     * Each listener is called with a null dialog and the matching AlertDialog button constant, so
     * it must not use the dialog argument.
     */
    public DialogInterface.OnClickListener oneButtonListener;
    public DialogInterface.OnClickListener twoButtonListener;
    public DialogInterface.OnClickListener threeButtonListener;
    public String message;
    public String oneButtonText;
    public Button oneButton;
    public Button twoButton;
    public Button threeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.alert_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If message is null, the text already in the layout stays.
        if (message != null) {
            TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
            messageTextView.setText(message);
        }

        {
            ViewGroup parent = (ViewGroup) view.findViewById(R.id.oneButtonLayout);
            // The one-button row is always made visible, whatever the state of the other buttons.
            parent.setVisibility(View.VISIBLE);
            oneButton = (Button) view.findViewById(R.id.one1Button);
            if (oneButton != null) {
                oneButton.setText(oneButtonText);
                oneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneButtonListener != null) {
                            oneButtonListener.onClick(null, AlertDialog.BUTTON1);
                        }
                        // The dialog is dismissed after a click even when no listener is set.
                        dismiss();
                    }
                });
            }
        }
        if (twoButton != null) {
            // Setting the text to null clears any label the caller gave these buttons.
            twoButton.setText(null);
            twoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (twoButtonListener != null) {
                        twoButtonListener.onClick(null, AlertDialog.BUTTON2);
                    }
                    dismiss();
                }
            });
        }
        if (threeButton != null) {
            threeButton.setText(null);
            threeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threeButtonListener != null) {
                        threeButtonListener.onClick(null, AlertDialog.BUTTON3);
                    }
                    dismiss();
                }
            });
        }
        // Routes the dialog's key events to onKey below.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getRepeatCount();
        }
        // Returning false never consumes a key, so back and every other key keep their default
        // handling.
        return false;
    }
}
