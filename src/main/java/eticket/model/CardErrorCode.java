/*
 * Maps status words returned by the ticket card to Android string resources for user-facing
 * messages. Each constant carries only the id of its message text. The enum stores no numeric
 * status-word value, so converting card bytes to a constant is done outside this enum.
 */
package eticket.model;

import com.miravex.cumo.android.rmv.R;

/**
 * Status word codes returned by cards.
 */
public enum CardErrorCode {

	OK(R.string.eticket_card_ok),

	WRONGPARAM(R.string.eticket_card_wrongparam),

	REFDATANOTFOUND(R.string.eticket_card_refdata),

	WRONGINSTRUCTIONCODE(R.string.eticket_card_wronginst),

	AUTHFAILED(R.string.eticket_card_authfailed),

	PINPUCINCORRECT(R.string.eticket_card_pinpuk),

	EXECUTIONERROR(R.string.eticket_card_execerror),

	MEMORYFAILURE(R.string.eticket_card_memfailure),

	OUTOFSEQUENCE(R.string.eticket_card_outofseq),

	WRONGLENGTH(R.string.eticket_card_wronglen),

	SECUREMESSAGINGNOTSUPPORTED(R.string.eticket_card_secmsgnotsupp),

	SECURITYSTATUSNOTSATISFIED(R.string.eticket_card_secstatus),

	AUTHENTICATIONMETHODBLOCKED(R.string.eticket_card_authmethodblocked),

	EXPECTEDSMDATAOBJECTMISSING(R.string.eticket_card_smdatamissing),

	SMDATAOBJECTSINCORRECT(R.string.eticket_card_smdataincorrect),

	/**
	 * AUTHENTICATIONERROR reuses the AUTHFAILED message resource, so both codes show identical
	 * text.
	 */
	AUTHENTICATIONERROR(R.string.eticket_card_authfailed),

	INCORRECTPARAMETERS(R.string.eticket_card_incorrectparam),

	FILENOTFOUND(R.string.eticket_card_filenotfound),

	NOTENOUGHMEMSPACE(R.string.eticket_card_notenoughmen),

	INCORRECTP1P2(R.string.eticket_card_incorrectp1p2),

	CLANOTSUPPORTED(R.string.eticket_card_clanotsupported),

	FINALCOMMANDEXPECTED(R.string.eticket_card_finalcommand),

	UNKNOWN(R.string.eticket_card_unknown);

	
    /**
     * Android string resource id for this code's message text, set once by the constructor.
     */
    public final int messageRes;

    CardErrorCode(int messageRes){
      this.messageRes = messageRes;  
    }

}
