/*
 * Runs an S-Chip payment screen. onCreate builds a VendingPurseProvider for the configured domain.
 * On a fresh START intent it reads an amount and pay context from the JSON in the PAYMENT_DATA
 * extra, starts the payment, and fills the label, data rows and cancel button. The provider calls
 * back through onShow, createOptionListener and restartPayment, which share paymentAmount,
 * payContext and resultOk with the activity. onResume closes the screen with OK or CANCELED once
 * the provider reports finished. The back key and the button both go through closeScreen, which
 * does nothing while the provider is busy.
 */
package com.miravex.cumo.android.rmv.schip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.keys.ConfigKey;

import de.sydetra.s_chip.mobile.android.PaymentProvider;
import de.sydetra.s_chip.mobile.android.PaymentScreen;
import de.sydetra.s_chip.mobile.android.VendingPurseProvider;
import de.sydetra.s_chip.mobile.apdu.PurseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SChipActivity extends Activity implements PaymentScreen, View.OnClickListener {

	/**
	 * Maps each label color to the drawable that setLabel uses as the label background.
	 */
	private enum LabelColor {
		red(R.drawable.ic_schip_label_red),
		green(R.drawable.ic_schip_label_green),
		yellow(R.drawable.ic_schip_label_yellow),
		blue(R.drawable.ic_schip_label_blue);
		final int backgroundRes;
		
		LabelColor(int backgroundRes) {
			this.backgroundRes = backgroundRes;
		}
	}
	
	/**
	 * Holds the view ids of one data row: the container, the label text, the value text and the
	 * image.
	 */
	private static final class DataRowIds {
		public final int layoutId;
		public final int labelId;
		public final int valueId;
		public final int imageId;
		
		public DataRowIds(int layoutId, int labelId, int valueId, int imageId) {
			super();
			this.layoutId = layoutId;
			this.labelId = labelId;
			this.valueId = valueId;
			this.imageId = imageId;
		}
	}
	
	/**
	 * Indexed by setDataLine's dataRow. Entries 1 and 2 share the second line's layout and image
	 * view, so row 2 is a second label/value pair on that line, and an image set through either
	 * row replaces the other.
	 */
	private static final DataRowIds[] dataRows = {
		new DataRowIds(R.id.SChipDataLine1Layout, R.id.SChipDataLine1LabelTextView, R.id.SChipDataLine1ValueTextView, R.id.SChipDataLine1ImageView),
		new DataRowIds(R.id.SChipDataLine2Layout, R.id.SChipDataLine2LabelTextView, R.id.SChipDataLine2ValueTextView, R.id.SChipDataLine2ImageView),
		new DataRowIds(R.id.SChipDataLine2Layout, R.id.SChipDataLine2Label2TextView, R.id.SChipDataLine2Value2TextView, R.id.SChipDataLine2ImageView),
		new DataRowIds(R.id.SChipDataLine3Layout, R.id.SChipDataLine3LabelTextView, R.id.SChipDataLine3ValueTextView, R.id.SChipDataLine3ImageView)
	};
	
	/**
	 * Used to blank the status text on the START path.
	 */
	private final SpannedString emptyText = new SpannedString("");
	private boolean started;
	private boolean showErrorDetails;
	private String domain;
	private ProgressBar progressBar;
	private ViewGroup labelLayout;
	private TextView labelText;
	private ViewGroup dataLayout;
	private ViewGroup infoLayout;
	private TextView infoText;
	private Button button;
	private TextView statusText;
	
	/**
	 * Set in onCreate and replaced in onShow. It stays null if the constructor throws and nothing
	 * else assigns it, so onResume and closeScreen check for null.
	 */
	private PaymentProvider paymentProvider = null;
	/**
	 * Amount in hundredths. onCreate divides by 100 for display, so 250 is shown as 2.50 €, with
	 * the decimal separator taken from the default locale.
	 */
	private Integer paymentAmount = 0;
	private String payContext = null;

	private boolean isProcessing = false;
	private boolean isPaying = false;
	/**
	 * Passed to setResult. It is taken from the provider's isSuccess in onResume and onShow.
	 */
	private boolean resultOk = false;
	private boolean finishRequested = false;
	private boolean resumed = false;
	
	int counter = 0;

	/**
	 * Rows past the end of dataRows are ignored. A zero label id or a null value clears that text.
	 * An image id of 0 or less leaves the current image as it is, which the calls for rows 2 and 3
	 * in onCreate rely on.
	 */
	private void setDataLine(int dataRow, int labelStringId, String value, int imageDrawableId) {
		if (dataRow >= dataRows.length)
			return;
		
		DataRowIds r = dataRows[dataRow];

		TextView label = (TextView) findViewById(r.labelId);
		label.setText((labelStringId != 0) ? getString(labelStringId) : "");

		TextView valueText = (TextView) findViewById(r.valueId);
		valueText.setText((value != null) ? value : "");
		
		if (imageDrawableId > 0) {
			ImageView image = (ImageView) findViewById(r.imageId);
			image.setImageResource(imageDrawableId);
		}
	}
	
	private void setLabel(SChipActivity.LabelColor color, String text) {
		labelLayout.setBackgroundResource(color.backgroundRes);
		labelText.setText(text);
	}

	/**
	 * Ignores the request while the provider is busy, so neither the back key nor the button can
	 * end the screen mid-transaction. Otherwise it refreshes and stops the provider and finishes
	 * with RESULT_OK only if resultOk was already set.
	 */
	private void closeScreen() {
		if (paymentProvider != null) {
			if (paymentProvider.isBusy())
				return;
			{
				paymentProvider.isSuccess();
				paymentProvider.refresh();
				paymentProvider.onStop();
			}
		}
		setResult(resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		closeScreen();
	}
	
	@Override
	public void onClick(View view) {
		closeScreen();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schip_activity);
		
		// JSON error details are appended to the info text only when the app config reports debug.
		showErrorDetails = com.miravex.cumo.basislib.app.AppConfig.instance.isDebug();
		
		domain = com.miravex.cumo.basislib.util.config.ConfigStore.getString(ConfigKey.SCHIP_DOMAIN);

		progressBar = (ProgressBar) findViewById(R.id.SChipProgressBar);
		labelLayout = (ViewGroup) findViewById(R.id.SChipLabelLayout);
		labelText = (TextView) findViewById(R.id.SChipLabelTextView);
		dataLayout = (ViewGroup) findViewById(R.id.SChipDataLayout);
		infoLayout = (ViewGroup) findViewById(R.id.SChipInfoLayout);
		infoText = (TextView) findViewById(R.id.SChipInfoTextView);
		button = (Button) findViewById(R.id.SChipButton);
		button.setOnClickListener(this);
		statusText = (TextView) findViewById(R.id.SChipStatus);

		Intent intent = getIntent();
		started = false;

		String schipDomain = com.miravex.cumo.basislib.util.config.ConfigStore.getString(ConfigKey.SCHIP_DOMAIN);

		// Restores the values written by onSaveInstanceState when the activity is recreated.
		if (savedInstanceState != null) {
			paymentProvider = (PaymentProvider) savedInstanceState.getSerializable("mContentProvider");
			paymentAmount = savedInstanceState.getInt("mPaymentAmount");
			isProcessing = savedInstanceState.getBoolean("mIsMyProcessing");
			payContext = savedInstanceState.getString("mPayContext");
			isPaying = savedInstanceState.getBoolean("mIsPaying");
		}

		// If the constructor throws PurseException, the error is only logged and paymentProvider
		// keeps its earlier value; the null check below then skips starting the payment.
		try {
			paymentProvider = new VendingPurseProvider(this, schipDomain);
		} catch (PurseException pe) {
			Log.e(getResources().getString(R.string.app_name) + " " + getClass().getSimpleName(), "new VendingPurseSpend= " + pe);
		}

		// Only a fresh launch with action START starts a payment. A recreated activity keeps its
		// restored amount and context instead.
		if ((savedInstanceState == null) && "START".equals(intent.getAction())) {

			// intent.action = START / extra: PaymentData
			String paymentData = intent.getStringExtra("PAYMENT_DATA");
			try {
				// Invalid JSON or a missing payContext or PAYMENT-AMOUNT key lands in the catch.
				// The catch shows a red label and the info panel in place of the data rows, then
				// returns before the START layout and ActivityHelper.setup.
				JSONObject jsonData = new JSONObject(paymentData);
				payContext = jsonData.getString("payContext");
				paymentAmount = jsonData.getInt("PAYMENT-AMOUNT");
				if (paymentProvider != null)
					((VendingPurseProvider) paymentProvider).startPayment(paymentAmount, payContext);
			} catch (JSONException je) {
				setLabel(LabelColor.red, getString(R.string.schip_err_invalid_data));
				String jeMsg = je.getMessage();
				StringBuffer invalidMsg = new StringBuffer(getString(R.string.schip_msg_invalid_data));
				if (showErrorDetails)
					invalidMsg.append(":").append(jeMsg);
				String error = invalidMsg.toString();
				infoText.setText(error);
				infoLayout.setVisibility(View.VISIBLE);
				dataLayout.setVisibility(View.GONE);
				return;
			}

			// Only if intent.action == START
			setLabel(LabelColor.blue, getString(R.string.schip_buy_ticket_now));
			setDataLine(0, R.string.schip_vendor, getString(R.string.schip_ovb), R.drawable.ovb_logo);
			// For example, a paymentAmount of 1234 becomes 12.34f and is shown as "12.34 €".
			setDataLine(1, R.string.schip_topay, String.format("%03.02f €", (float)paymentAmount / 100), R.drawable.girogo_logo);
			// Rows 2 and 3 get empty texts; the image id 0 leaves their images unchanged.
			setDataLine(2, 0, "", 0);
			setDataLine(3, 0, "", 0);
			button.setText(R.string.no_cancel_procedure);
			statusText.setText(emptyText);

			progressBar.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			
		}
		// Reached on every path except the JSON error path, which returns early.
		com.miravex.cumo.basislib.util.ActivityHelper.setup(this);
    }
	
	@Override
	public void onNewIntent(Intent intent) {
		// Only stores the new intent. onCreate does not run again, so a new START sent to a
		// running instance does not start another payment.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause(); 
	}

	@Override
	public void onResume() {
		// Once the provider has finished, the screen closes with the provider's success flag as
		// its result; otherwise the provider only refreshes.
		super.onResume(); 
		if (paymentProvider == null)
			return;
		if (paymentProvider.isFinished()) {
			resultOk = paymentProvider.isSuccess();
			setResult(resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			finish();
			return;
		}
		paymentProvider.refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the amount, context and flags under the keys that onCreate reads back.
		outState.putInt("mPaymentAmount", paymentAmount);
		outState.putBoolean("mIsMyProcessing", isProcessing);
		outState.putString("mPayContext", payContext);
		outState.putBoolean("mIsPaying", isPaying);
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app while the provider is busy finishes this screen without setting a result
		// here.
		if ((paymentProvider != null) && paymentProvider.isBusy()) {
			finish();
		}
	}

	@Override
	public View.OnClickListener createOptionListener() {
		// Offers one close option. A click whose view id equals that string resource goes through
		// onBackPressed, so closing still waits until the provider is no longer busy.
		return new PaymentScreen.OptionListener() {
			@Override
			public int[] getOptionLabels() {
				return new int[]{R.string.schip_msg_option_close};
			}
			@Override
			public void onClick(View v) {
				// The message overlay's actions (NFC settings, card reader search) pass here too.
				if (v.getId() == R.string.schip_msg_option_close)
					SChipActivity.this.onBackPressed();
			}
		};
	}

	/*
	 * Starts the payment again with the stored amount and context.
	 */
	@Override
	public void restartPayment() {
		((VendingPurseProvider) paymentProvider).startPayment(paymentAmount, payContext);
	}

	@Override
	public void onShow(PaymentProvider provider, boolean wrongAbort) {
		// After a wrongAbort, the payment restarts with the stored amount and context, but only
		// when a context exists. Otherwise, if the provider holds no payment, amount and context
		// are cleared. In both cases resultOk then follows the provider's success flag.
		paymentProvider = provider;
		if (wrongAbort) {
			if (payContext != null)
				((VendingPurseProvider) paymentProvider).startPayment(paymentAmount, payContext);
		} else {
			if (!((VendingPurseProvider) paymentProvider).hasPayment()) {
				Log.w(getResources().getString(R.string.app_name) + " " + getClass().getSimpleName(), "onShow: reset mAmount");
				paymentAmount = 0;
				payContext = null;
			}
		}
		resultOk = paymentProvider.isSuccess();
	}
}
