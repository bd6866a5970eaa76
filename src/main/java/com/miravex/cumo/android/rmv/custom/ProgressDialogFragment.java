/*
 * Shows a title, a message and an optional 0–100 progress bar as a dialog. Callers set title,
 * message, showProgress and cancelListener before creation. The view references are captured in
 * onCreateView, so callers can update them while the dialog is shown.
 */
package com.miravex.cumo.android.rmv.custom;

import com.miravex.cumo.basislib.fragments.BasisFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

/**
 * Dialog fragment showing a title, a message and an optional progress bar.
 */
@Deprecated
public class ProgressDialogFragment extends BasisFragment {
    /**
     * These fields are null until onCreateView has run.
     */
    public ProgressBar percentProgressBar;
    public TextView messageTextView;
    public TextView titleTextView;
    public String title;
    public String message;
    public DialogInterface.OnCancelListener cancelListener;
    public boolean showProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.progress_dialog, container, false);
        this.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        this.messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        this.percentProgressBar = (ProgressBar) view.findViewById(R.id.percentProgressBar);
        // Progress runs from 0 to 100. showProgress is read only here, so changing it after
        // creation does not show or hide the bar.
        this.percentProgressBar.setMax(100);
        this.percentProgressBar.setProgress(0);
        this.percentProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(message != null) {
            this.messageTextView.setText(message);
        } else {
            // A null message shows empty text.
            this.messageTextView.setText("");
        }
        if(title != null) {
            this.titleTextView.setText(title);
        } else {
            // With no title set, the please_wait string is shown instead.
            this.titleTextView.setText(R.string.please_wait);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(this.cancelListener != null) {
            // Calls to the listener are serialized on the listener object itself.
            synchronized (this.cancelListener) {
                this.cancelListener.onCancel(dialog);
            }
        }
    }

    public void dismissDialog() {
       super.dismiss();
    }
}
