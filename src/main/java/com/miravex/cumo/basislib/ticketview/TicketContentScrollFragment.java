/*
 * Shows one ticket page as HTML in a WebView. newInstance stores the HtmlTicket in the arguments
 * under "HTMLTICKET". onViewCreated applies the app language, configures the WebView, then loads
 * the ticket's html against its baseUrl. Create the fragment through newInstance, since
 * onViewCreated reads that argument and has no fallback when it is absent.
 */
package com.miravex.cumo.basislib.ticketview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.res.LayoutIds;
import app.res.ViewIdResources;
import app.shared.core.base.html.HtmlTicket;
import app.device.AppLanguage;

/**
 * Fragment for ticket page
 */
public class TicketContentScrollFragment extends TicketContentFragment {
	
    public WebView webView;
    public HtmlTicket htmlTicket;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(LayoutIds.ticket_content_scroll_fragment, null);
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppLanguage.initLanguage(getActivity());
		AppLanguage.applyLanguage(getActivity());
		
		FrameLayout layout = (FrameLayout) view.findViewById(ViewIdResources.TicketContentFrameLayout);
		webView = (WebView) view.findViewById(ViewIdResources.TicketContentWebView);
    	WebSettings ws =  webView.getSettings();
    	ws.setJavaScriptEnabled(true);
    	ws.setJavaScriptCanOpenWindowsAutomatically(true);
    	ws.setLoadsImagesAutomatically(true);
    	ws.setAllowFileAccess(true);
    	ws.setBlockNetworkImage(false);
    	ws.setBuiltInZoomControls(false);
    	webView.setVerticalScrollBarEnabled(false);
    	ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    	ws.setStandardFontFamily("fixed");
    	
    	// Only the html is checked for null below; the HtmlTicket itself must be present in the
    	// arguments.
    	htmlTicket = (HtmlTicket)getArguments().getSerializable("HTMLTICKET");
    	String rawHTML = htmlTicket.html;
    	// A null html is replaced by an inline error page, so the WebView still shows a message.
    	if(rawHTML == null)
    		rawHTML = "<HTML><BODY>Internal error: Ticket "+1+" not found</BODY></HTML>";
    	
    	// Relative links and resources in the html resolve against htmlTicket.baseUrl; the content
    	// is decoded as UTF-8.
    	webView.loadDataWithBaseURL(htmlTicket.baseUrl, rawHTML, "text/html", "utf-8", null);
    	webView.invalidate();
    	webView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Puts the ticket under "HTMLTICKET", the key onViewCreated reads, and hands the bundle to setArguments.
     */
    public static TicketContentScrollFragment newInstance(HtmlTicket htmlTicket) {
    	Bundle b = new Bundle();
        b.putSerializable("HTMLTICKET", htmlTicket);
    	TicketContentScrollFragment f = new TicketContentScrollFragment();
    	f.setArguments(b);
        return f;
        
    }
}
