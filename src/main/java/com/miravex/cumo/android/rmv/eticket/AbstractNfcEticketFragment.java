/*
 * Common dialog-fragment base for BetaInfoFragment and EmptyFragment, adding no members.
 */
package com.miravex.cumo.android.rmv.eticket;

import androidx.fragment.app.DialogFragment;

public abstract class AbstractNfcEticketFragment extends DialogFragment {

}
