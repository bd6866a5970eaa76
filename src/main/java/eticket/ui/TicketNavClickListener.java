/*
 * Click handler that asks the fragment to render the page before or after its current page for its
 * ticket, chosen by the sign of direction.
 */
package eticket.ui;

import android.view.View;

import com.miravex.cumo.android.rmv.db.RMVDbTicketFragment;

public class TicketNavClickListener implements View.OnClickListener {

    public final int direction;
    public final RMVDbTicketFragment fragment;

	public TicketNavClickListener(RMVDbTicketFragment rmvDbTicketFragment, int direction) {
		super();
		fragment = rmvDbTicketFragment;
		this.direction = direction;
	}

	@Override
	public void onClick(View v) {
		// a negative direction moves to the previous page, otherwise to the next one
		int targetPage;
		  if(direction < 0){
		    	targetPage = fragment.currentPage.getIndex() - 1;
		    }else{
		    	targetPage = fragment.currentPage.getIndex() + 1;
		    }
		  // There is no range check here: at index 0 with a negative direction, page -1 is
		  // requested.
		  fragment.renderPdfPage(targetPage, fragment.ticketId);
	}
}
