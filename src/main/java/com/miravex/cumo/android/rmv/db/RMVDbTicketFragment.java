/*
 * Shows a saved ticket from the "dbtickets" folder in the app's files directory, chosen by the
 * ticketId and ticketFormat arguments. onViewCreated either decodes a PNG into the zoomable image
 * view or hands a PDF to renderPdfPage. renderPdfPage shows one page at a time and keeps the
 * renderer, the open page and its bitmap in fields. onSaveInstanceState stores the page index,
 * which onViewCreated reads back after recreation, and onDestroy releases the renderer through
 * closePdf. The back button finishes the host activity with RESULT_CANCELED.
 */
package com.miravex.cumo.android.rmv.db;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.navigation.DialogHelper;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;

import eticket.ui.ScrollRunnable;
import eticket.ui.TicketNavClickListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fragment for the db e-ticket
 */
public class RMVDbTicketFragment extends BasisFragment {

	public String ticketId;
	public String ticketFormat;
	public ImageViewTouch ticketImage;
	public Button previousButton;
	public Button nextButton;
	public boolean showBuyTicketSuccess;
	public View titlebarLayout1;
	public View titlebarLayout2;
	public View buttonLayout;
	public TextView titleText;
	public ImageButton backButton;
	public ImageButton closeButton;

	/**
	 * Owned by renderPdfPage and released by closePdf; both are null while no PDF is open.
	 */
	public PdfRenderer pdfRenderer;
	public PdfRenderer.Page currentPage;
	public Bitmap pageBitmap;


	/**
	 * Ignores fragmentName: every request yields a new RMVDbTicketFragment carrying the given
	 * arguments bundle.
	 */
	public static class TicketFragmentFactory extends FragmentFactory {
		@Override
		public BasisFragment createFragment(String fragmentName, Bundle arguments) {
			BasisFragment fragment = new RMVDbTicketFragment();
			fragment.setArguments(arguments);
			return fragment;
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_db_ticket,null);
		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titlebarLayout1 = getView().findViewById(R.id.titlebarLayout1);
		titlebarLayout2 = getView().findViewById(R.id.titlebarLayout2);
		buttonLayout= getView().findViewById(R.id.buttonLayout);
		titleText = (TextView) getView().findViewById(R.id.titlebar_text);
		backButton = (ImageButton) view.findViewById(R.id.titlebar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 onBackPressed();
			}
		});
		closeButton = (ImageButton) getView().findViewById(R.id.titlebar_close_button);
		// Only the back button is offered in the title bar; the close button takes no space.
		closeButton.setVisibility(View.GONE);
		//now we open the saved ticket
		ticketImage = (ImageViewTouch) view.findViewById(R.id.imageTicket);
		ticketImage.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
		ticketImage.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		Bundle args = getArguments();
		ticketId = args.getString("ticketId");
		ticketFormat = args.getString("ticketFormat");
		// getBoolean yields false when the key is absent, so the saved-ticket alert appears only
		// when a caller sets it.
		showBuyTicketSuccess = args.getBoolean("showBuyTicketSuccess");
		// Visible by default so the PDF case keeps its previous/next buttons; the PNG branch hides
		// it again.
		buttonLayout.setVisibility(View.VISIBLE);
		// A null ticketFormat makes this String switch throw; any value other than PNG or PDF
		// loads no image and leaves the button bar visible.
		switch (ticketFormat)
		{
			case "PNG" :
				buttonLayout.setVisibility(View.GONE);
				String savefilepath = this.getActivity().getFilesDir()+"/"+"dbtickets"+"/";
				File flname = new File(savefilepath+ticketId+".png");
				Bitmap bmp = BitmapFactory.decodeFile(savefilepath+ticketId+".png");
				ticketImage.setImageBitmap(bmp,null,ImageViewTouchBase.ZOOM_INVALID,3f);
				// Posting queues the runnable on the view's message queue, so it runs after the
				// view has laid out the new bitmap.
				ticketImage.post(new ScrollRunnable(this));;
				break;
			case "PDF" :
				previousButton = (Button) view.findViewById(R.id.btn_previous);
				nextButton = (Button) view.findViewById(R.id.btn_next);
				previousButton.setOnClickListener(new TicketNavClickListener(this,-1));
				nextButton.setOnClickListener(new TicketNavClickListener(this,1));
				int index = 0;
				// If there is a savedInstanceState (screen orientations, etc.), we restore the page index.
				if (null != savedInstanceState) {
					// Same key that onSaveInstanceState writes; it falls back to the first page
					// when no page was open at save time.
					index = savedInstanceState.getInt("current_page", 0);
				}
				renderPdfPage(index,ticketId);
				break;
		}

		if (showBuyTicketSuccess)
		{
			DialogHelper dialogHelper = DialogHelper.getInstance();
			dialogHelper.showAlert(getActivity(),getString(R.string.dbticket_saved));
		}
	}

	@Override
	public void onEvent(FragmentEvent event) {
	}

	@Override
	public boolean onBackPressed() {
		FragmentFrameActivity act = (FragmentFrameActivity)getActivity();
		Intent returnIntent = new Intent();
		// The result intent carries no extras, so the caller only sees a cancel code.
		getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
		getActivity().finish();
		return false;
	}

	@Override
	public void onResume() {
		// Leaves only the second title bar visible, with a fixed title.
		titlebarLayout1.setVisibility(View.GONE);
		titlebarLayout2.setVisibility(View.GONE);
		titlebarLayout2.setVisibility(View.VISIBLE);
		titleText.setText("DB-Ticket");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != currentPage) {
			// Skipped when no page is open, for example after an out-of-range index or a missing
			// file.
			outState.putInt("current_page", currentPage.getIndex());
		}
	}

	@Override
	public void onDestroy() {
		closePdf();
		super.onDestroy();
	}

	/** Closes the shown page and the renderer with its file descriptor, if open. */
	private void closePdf() {
		if (null != currentPage) {
			currentPage.close();
			currentPage = null;
		}
		if (null != pdfRenderer) {
			pdfRenderer.close();
			pdfRenderer = null;
		}
	}

	/**
	 * Renders page index of <filesDir>/dbtickets/<pdfName>.pdf into ticketImage, opening a fresh
	 * renderer on every call and dropping the previous one. The previous and next buttons must
	 * already be bound, as the PDF branch of onViewCreated does before its first call.
	 */
	public final void renderPdfPage(int index,String pdfName) {
		String savefilepath = this.getActivity().getFilesDir()+"/"+"dbtickets"+"/";
		String flName = savefilepath + pdfName + ".pdf";
		File file = new File(flName);
		ParcelFileDescriptor fd = null;
		// open the file descriptor of the PDF document
		try
		{
			fd = android.os.ParcelFileDescriptor.open(file,
					android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (FileNotFoundException e)
		{
			// Returning here, before closePdf, leaves the previously shown page and renderer
			// untouched.
			e.printStackTrace();
			return;
		}
		closePdf();
		pdfRenderer = null;
		// creates a PdfRenderer by passing the file descriptor of the PDF document
		try {
			pdfRenderer = new PdfRenderer(fd);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// The renderer was never created, so it never took ownership of the descriptor;
				// close it here. Once created, the renderer closes it in pdfRenderer.close().
				fd.close();
			} catch (IOException ignored) {
			}
			return;
		}
		// returns if the requested page index is not within range
		if (pdfRenderer.getPageCount() <= index)
		{
			// Leaves the new renderer open with no current page, the old bitmap still displayed
			// and the buttons unchanged.
			return;
		}
		// If there is an existing page open, we must close it before we open a new one.
		if (null != currentPage) {
			currentPage.close();
		}

		// open the requested page from the renderer
		currentPage = pdfRenderer.openPage(index);
		int dpi =  getResources().getDisplayMetrics().densityDpi;
		// create a width and height for the bitmap
		int bmWidth = dpi * currentPage.getWidth() / 72;
		int bmHeight = dpi * currentPage.getHeight() / 72;
		// create a bitmap
		Bitmap bm = pageBitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
		// render the page on a bitmap
		currentPage.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// show the rendered bitmap in the zoomable image view
		Matrix mdMatrix = new Matrix();
		// An identity matrix and a maximum zoom of 8 allow closer zoom than the 3 used for PNG
		// tickets.
		ticketImage.setImageBitmap(bm,mdMatrix,ImageViewTouchBase.ZOOM_INVALID,8f);
		// get the page index, and the total number of pages
		int pageIndex = currentPage.getIndex();
		int pageCount = pdfRenderer.getPageCount();
		// our buttons are enabled depending on the page index
		previousButton.setEnabled(0 != pageIndex);
		nextButton.setEnabled(pageIndex + 1 < pageCount);
	}

}
