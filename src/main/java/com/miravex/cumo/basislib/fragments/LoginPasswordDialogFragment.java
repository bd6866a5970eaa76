/*
 * Asks for a user name and password to answer a pending web view HTTP authentication request. The
 * caller has to set authHolder to an AbstractWebFragment.AuthHolder; OK passes the typed values to
 * its HttpAuthHandler, and Cancel clears stored credentials for two backends and cancels the
 * request. The holder's handler is cleared after use so the request is answered only once, and the
 * dialog removes itself after either button.
 */
package com.miravex.cumo.basislib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.LayoutIds;
import app.res.ViewIdResources;
import app.support.BackendType;
import app.database.AppSession;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

public class LoginPasswordDialogFragment extends BasisFragment implements OnClickListener
{
  /**
   * Empty type; onClick casts it to AbstractWebFragment.AuthHolder, so any other implementation
   * fails there.
   */
  public interface AuthHandlerHolder
  {
  }

  public EditText usernameField;
  public EditText passwordField;
  public Button okButton;
  public Button cancelButton;
  public LoginPasswordDialogFragment.AuthHandlerHolder authHolder;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    usernameField = (EditText)view.findViewById(ViewIdResources.usernameEditText);
    passwordField = (EditText)view.findViewById(ViewIdResources.passwordEditText);

    okButton = (Button)view.findViewById(ViewIdResources.OkButton);
    cancelButton = (Button)view.findViewById(ViewIdResources.CancelButton);
    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    // Both fields start empty each time the view is created.
    usernameField.setText("");
    passwordField.setText("");
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(LayoutIds.loginpassword_dialog, container, false);
    return v;
  }

  @Override
  public void onClick(View v)
  {
    if (v == okButton) {
      String username = usernameField.getText().toString();
      String password = passwordField.getText().toString();
      AbstractWebFragment.AuthHolder holder = (AbstractWebFragment.AuthHolder)authHolder;
      HttpAuthHandler handler = holder.authHandler;
      // A null handler means the request has already been answered; then nothing is sent, but the
      // dialog still closes.
      if (handler != null) {
        handler.proceed(username, password);
        holder.authHandler = null;
      }
    }

    if (v == cancelButton) {
      // The stored credentials for both backends are set to null, even when there is no pending
      // handler.
      AppSession.instance.credentials.put(BackendType.GATEWAY.getKey(), null);
      AppSession.instance.credentials.put(BackendType.HAFAS.getKey(), null);
      AbstractWebFragment.AuthHolder holder = (AbstractWebFragment.AuthHolder)authHolder;
      HttpAuthHandler handler = holder.authHandler;
      if (handler != null) {
        handler.cancel();
        holder.authHandler = null;
      }
    }

    // Close dialog
    FragmentManager fm = getParentFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.remove(this);
    transaction.commit();
  }

  @Override
  public void onEvent(FragmentEvent event) {

  }

  @Override
  public boolean handleBackPress() {
    return false;
  }

  public static class LoginPasswordFactory extends FragmentFactory
  {
    @Override
    public BasisFragment createFragment(String tag, Bundle args)
    {
      LoginPasswordDialogFragment result = new LoginPasswordDialogFragment();
      result.setArguments(args);
      return result;
    }
  }
}
