/*
 * Scrolls the fragment's ticket image by a fixed offset, 100 horizontally and 500 vertically, when
 * run.
 */
package eticket.ui;

import com.miravex.cumo.android.rmv.db.RMVDbTicketFragment;

public class ScrollRunnable implements Runnable
{
	public final RMVDbTicketFragment fragment;

	public ScrollRunnable(RMVDbTicketFragment fragment) {
		this.fragment = fragment;
	}

	public void run()
	{
		this.fragment.ticketImage.scrollBy(100.0F, 500.0F);
	}
}
