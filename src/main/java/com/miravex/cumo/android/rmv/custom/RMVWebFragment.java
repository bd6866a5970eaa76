/*
 * Hosts a web page with a native title bar, injects a JavaScript helper into each page as it
 * starts loading, and turns native screen results into a NativeUIDto returned to the caller.
 * onViewCreated reads the fragment arguments, stores the title bar views and wires the buttons;
 * showTitlebarLayout and setCloseButtonVisible use those views, so they only work after the view
 * exists. updateBackNavigation picks layout 1 or 2 and the close button state from the back
 * history, the mainPage flag and the current URL. Request code 7 in onResult starts a
 * PriceInfoRequest, which shows a price dialog, sends the HTTP call and returns the offer through
 * finishWithResult when confirmed. TitleHandler carries page titles from JavaScript to setTitle
 * through a Handler message.
 */
package com.miravex.cumo.android.rmv.custom;

import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ticket.ui.PriceInfoUpdater;
import rmv.eticket.ticketing.TicketActionHandler;
import app.plugin.action.ActivityHandler;
import app.support.BackendType;
import app.database.AppSession;
import app.database.StopInfo;
import app.database.UserSession;
import app.error.CommunicationError;
import app.net.ApiManager;
import app.net.HttpManager;
import app.navigation.DialogHelper;
import app.navigation.ResultListener;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.UrlContent;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.fragments.PriceInfoDialogFragment;
import com.miravex.cumo.basislib.fragments.AbstractWebFragment;
import com.miravex.cumo.basislib.fragments.AlertDialogFragment;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.fragments.WebFragment;
import com.miravex.cumo.cordova.plugins.NativeUIDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web page host with two title bar variants: layout 1 on the main page and layout 2 elsewhere.
 * Native requests from the page end in onResult, which finishes with a NativeUIDto under
 * "DATA" and result code -1.
 */
public class RMVWebFragment extends WebFragment implements ResultListener {
   /**
    * Comes from the MAINPAGE argument and is set to true by onEvent; it chooses title bar layout 1
    * over 2 and changes what the close button does.
    */
   public boolean mainPage = true;
   /**
    * When true, back with no web history (or on the rewards site) opens the side menu instead of
    * leaving the page.
    */
   public boolean sideMenuOnBack = false;
   /**
    * Taken from the URL_CONTEXT argument; updateBackNavigation compares it with "MNO" and "GGO" to
    * hide the close button on the agb page.
    */
   public String urlContext;
   /**
    * These three views are assigned in onViewCreated; showTitlebarLayout and setCloseButtonVisible
    * dereference them, so neither may run before the view is created.
    */
   public View titlebarLayout1;
   public View titlebarLayout2;
   public View closeButton;

   @Override
   public Object createJsBridge() {
      // The page gets a TitleHandler bound to this fragment, so saveBackTitle calls from
      // JavaScript reach setTitle.
      return new RMVWebFragment.TitleHandler(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated without a parent and without attaching; the fragment framework attaches the
      // returned view to the container.
      return inflater.inflate(R.layout.rmvwebcontent_fragment, null);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.titlebarLayout1 = view.findViewById(R.id.titlebarLayout1);
      this.titlebarLayout2 = view.findViewById(R.id.titlebarLayout2);
      this.closeButton = view.findViewById(R.id.titlebar_close_button);
      // Each button lookup is null-checked so a layout variant lacking that button still works.
      Button logoButton = (Button)view.findViewById(R.id.buttonLogo);
      if (null != logoButton) {
         logoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
               activity.navigator.selectItem(0);
            }
         });
      }

      ImageButton backButton = (ImageButton)view.findViewById(R.id.titlebar_back_button);
      if (null != backButton) {
         backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Web history is used unless there is none or the URL is on the rewards site. In
               // that case sideMenuOnBack opens the side menu. Otherwise, a partner page selects
               // navigator item 0, any other non-rewards page finishes the activity, and a rewards
               // page falls through to handleBackPress.
               if (!RMVWebFragment.this.webView.canGoBack() || RMVWebFragment.this.webView.getUrl().contains("https://rewards.transit.example")) {
                  if (RMVWebFragment.this.sideMenuOnBack) {
                     try {
                        MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                        activity.onShowSideMenu();
                     } catch (ClassCastException ignored) {
                        ;
                     }
                     return;
                  }

                  if (!RMVWebFragment.this.webView.getUrl().contains("https://rewards.transit.example")) {
                     if (!RMVWebFragment.this.webView.getUrl().contains("isRmvPartnerPage")) {
                        Intent intent = new Intent();
                        Bundle extras = new Bundle();
                        intent.putExtras(extras);
                        // Result code 0 is Activity.RESULT_CANCELED; the caller gets an intent
                        // with empty extras.
                        RMVWebFragment.this.getActivity().setResult(0, intent);
                        RMVWebFragment.this.getActivity().finish();
                        return;
                     }

                     try {
                        MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                        activity.navigator.selectItem(0);
                     } catch (ClassCastException ignored) {
                        ;
                     }
                     return;
                  }
               }

               // After the web view steps back, the title bar is refreshed from the new history
               // state.
               RMVWebFragment.this.handleBackPress();
               RMVWebFragment.this.updateBackNavigation(RMVWebFragment.this.webView.canGoBack());
            }
         });
      }

      ImageButton menuButton = (ImageButton)view.findViewById(R.id.titlebar_button1);
      if (null != menuButton) {
         menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                  MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                  activity.onShowSideMenu();
               } catch (ClassCastException ignored) {
                  ;
               }

            }
         });
      }

      ImageButton settingsButton = (ImageButton)view.findViewById(R.id.titlebar_settings_button);
      if (null != settingsButton) {
         settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The settings button only reacts on partner pages, where updateBackNavigation also
               // makes it visible.
               if (RMVWebFragment.this.webView.getUrl().contains("isRmvPartnerPage")) {
                  MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                  activity.navigator.selectItem(26);
               }

            }
         });
      }

      ImageButton closeButton = (ImageButton)view.findViewById(R.id.titlebar_close_button);
      if (null != closeButton) {
         closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // On the main page, away from the rewards site, a waiting pendingUrl is loaded
               // first. The checks below still run, so this case then also selects navigator item
               // 0.
               if (RMVWebFragment.this.mainPage && !RMVWebFragment.this.webView.getUrl().contains("https://rewards.transit.example") && RMVWebFragment.this.pendingUrl != null) {
                  RMVWebFragment.this.loadUrlInternal(RMVWebFragment.this.pendingUrl, true);
               }

               // There are three exits: a partner page selects item 0, the main page off the
               // rewards site selects item 0, and every other case finishes the activity with
               // RESULT_CANCELED.
               if (RMVWebFragment.this.webView.getUrl().contains("isRmvPartnerPage")) {
                  try {
                     MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                     activity.navigator.selectItem(0);
                  } catch (ClassCastException ignored) {
                     ;
                  }
               } else if (RMVWebFragment.this.mainPage && !RMVWebFragment.this.webView.getUrl().contains("https://rewards.transit.example")) {
                  MainActivity activity = (MainActivity)RMVWebFragment.this.getActivity();
                  activity.navigator.selectItem(0);
               } else {
                  Intent intent = new Intent();
                  Bundle extras = new Bundle();
                  intent.putExtras(extras);
                  RMVWebFragment.this.getActivity().setResult(0, intent);
                  RMVWebFragment.this.getActivity().finish();
               }
            }
         });
      }

      Bundle args = getArguments();
      // SHOW_TITLEBAR defaults to false, so the whole bar is hidden unless the caller asks for it.
      boolean showTitlebar = args.getBoolean("SHOW_TITLEBAR", false);
      View titlebar = getView().findViewById(R.id.titlebar);
      if (null != titlebar) {
         // 0 is View.VISIBLE and 8 is View.GONE, so a hidden bar takes no space.
         titlebar.setVisibility(showTitlebar ? 0 : 8);
      }

      // A missing TITLE becomes "", which passes through setTitle's menu-title substitution
      // unchanged.
      this.setTitle(args.getString("TITLE", ""));
      // MAINPAGE defaults to false when absent, which selects title bar layout 2 on the next line.
      this.mainPage = args.getBoolean("MAINPAGE");
      this.urlContext = args.getString("URL_CONTEXT");
      this.showTitlebarLayout(this.mainPage ? 1 : 2);
   }

   @Override
   public void onEvent(FragmentEvent fragmentEvent) {
      // Base handling runs first. The event must be a UrlContent, whose current URL becomes the
      // title and marks this as the main page; any other event type is only logged.
      super.onEvent(fragmentEvent);

      try {
         this.setTitle(((UrlContent)fragmentEvent).getCurrentUrl());
         this.mainPage = true;
      } catch (ClassCastException e) {
         String tag = RMVWebFragment.class.getName();
         Log.e(tag, "UiContentUrl required!");
      }

   }

   // Injects the bundled rmvapp.js together with the backend settings into the page.
   @Override
   public void onPageLoadStarted(WebView view, String url) {
      try {
         // Reads the whole asset in 1024-byte chunks into memory, then evaluates it together with
         // appended settings in the page that is starting to load.
         InputStream input = requireContext().getAssets().open("www/lib/rmvapp.js");
         short bufferSize = 1024;
         byte[] buffer = new byte[bufferSize];
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         while(true) {
            int read = input.read(buffer);
            // read returns -1 only at end of stream; the script is built and evaluated only at
            // that point.
            if (read == -1) {
               input.close();
               output.close();
               // The asset bytes are decoded as UTF-8. The appended assignments come after the
               // asset text, so they run after it in the same evaluation; the openapiUrl value is
               // the current OPEN_API backend URL.
               String script = output.toString("UTF-8") + "\n" + "rmvappJS.scheme = \"rmvapp:\";\n" + "rmvappJS.hafasFunctionName = \"function.do\";\n" + "rmvappJS.openapiUrl = \"" + ApiManager.instance.getUrl(BackendType.OPEN_API) + "\";\n";
               // The null callback means the script's return value is discarded.
               view.evaluateJavascript(script, null);
               break;
            }

            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         String tag = RMVWebFragment.class.getName();
         Log.e(tag, "rmvappJS SCRIPT FAILED TO LOAD", e);
      }

   }

   @Override
   public void updateBackNavigation(boolean canGoBack) {
      // Layout rules: with history, layout 2 is shown and the close button is hidden on the
      // datenschutz and agb pages and shown elsewhere. Without history, the agb page in the MNO or
      // GGO context hides the close button. Then rewards URLs and partner pages select layout 2,
      // and anything else uses layout 2 only when this is not the main page.
      String url = this.webView.getUrl();
      boolean secondLayout = false;
      if (canGoBack) {
         this.showTitlebarLayout(2);
         // If there is history but no URL, the code skips the close button step and continues to
         // the URL-independent checks below.
         if (url != null) {
            if (url.contains("mobile.transit.example/datenschutz")) {
               this.setCloseButtonVisible(false);
               return;
            }

            if (url.contains("mobile.transit.example/agb")) {
               this.setCloseButtonVisible(false);
               return;
            }

            if (url.contains("mobile.transit.example/datenschutz") && url.contains("mobile.transit.example/agb")) {
               return;
            }

            this.setCloseButtonVisible(true);
            return;
         }
      } else if (url != null && url.contains("mobile.transit.example/agb") && (this.urlContext.equals("MNO") || this.urlContext.equals("GGO"))) {
         this.setCloseButtonVisible(false);
      }

      if (url != null) {
         if (url.contains("https://rewards.transit.example")) {
            this.showTitlebarLayout(2);
         }

         // Partner pages show the settings button and return at once, so the mainPage check below
         // cannot switch back to layout 1.
         if (url.contains("isRmvPartnerPage")) {
            ImageButton settingsButton = (ImageButton)getView().findViewById(R.id.titlebar_settings_button);
            settingsButton.setVisibility(0);
            this.showTitlebarLayout(2);
            return;
         }

         if (!this.mainPage) {
            secondLayout = true;
         }
      } else if (!this.mainPage) {
         secondLayout = true;
      }

      if (secondLayout) {
         this.showTitlebarLayout(2);
      } else {
         this.showTitlebarLayout(1);
      }
   }

   /**
    * A standalone fragment sets the activity result and finishes the activity. An embedded one
    * passes the result, with request code 0, to the ActivityHandler of its current event's back
    * stack entry. If there is no event or handler, nothing happens.
    */
   public final void finishWithResult(int resultCode, Bundle extras) {
      Intent intent = new Intent();
      intent.putExtras(extras);
      if (!this.embedded) {
         this.getActivity().setResult(resultCode, intent);
         this.getActivity().finish();
      } else {
         FragmentEvent currentEvent = this.event;
         if (currentEvent != null) {
            ActivityHandler handler = currentEvent.backStackEntry;
            if (handler != null) {
               handler.onActivityResult(0, resultCode, intent);
            }
         }

      }
   }

   /**
    * Stop ids starting with "wgs" are kept as text; any other id is parsed as a long and printed
    * again, so "00123" becomes "123". The area id is converted through Long in the same way.
    */
   public final StationSelectorDto toStationSelectorDto(StopInfo stop) {
      StationSelectorDto dto = new StationSelectorDto();
      dto.setName(stop.name);
      String id;
      if (stop.stopId != null && stop.stopId.startsWith("wgs")) {
         id = stop.stopId;
      } else {
         id = Long.valueOf(stop.stopId).toString();
      }

      dto.setId(id);
      dto.setAreaId(Long.valueOf(stop.areaId).toString());
      dto.setLatitude(stop.getLatitude());
      dto.setLongitude(stop.getLongitude());
      dto.setType(stop.type);
      return dto;
   }

   @Override
   public void onResult(int requestCode, Bundle data) {
      boolean finish = false;
      NativeUIDto dto = new NativeUIDto();
      switch(requestCode) {
      case 1:
         // Both keys are checked on their own, so one result can carry an origin, a destination or
         // both; finishing needs at least one of them.
         if (data.getSerializable("origin") != null) {
            StationSelectorDto origin = this.toStationSelectorDto((StopInfo)data.getSerializable("origin"));
            origin.setRequestType(RequestType.REQUEST_START);
            dto.setOrigin(origin);
            finish = true;
         }

         if (data.getSerializable("destination") != null) {
            StationSelectorDto destination = this.toStationSelectorDto((StopInfo)data.getSerializable("destination"));
            destination.setRequestType(RequestType.REQUEST_DEST);
            dto.setDestination(destination);
            finish = true;
         }
         break;
      case 2:
      case 3:
      case 5:
      default:
         break;
      case 4:
         finish = true;
         break;
      case 6:
         dto.setXmlUrl(data.getString("xmlurl"));
         finish = true;
         break;
      case 7: {
         // Requests the price offer for the given URL and shows the price dialog.
         RMVWebFragment.PriceInfoRequest request = new RMVWebFragment.PriceInfoRequest(data.getString("xmlurl"));
         try {
            // Example: "a b&c" encodes to "a+b%26c", so the XML URL survives as a single query
            // parameter.
            String encodedUrl = URLEncoder.encode(request.xmlUrl, "UTF8");
            StringBuilder offerUrl = new StringBuilder(ApiManager.instance.getUrl(BackendType.SPTS));
            offerUrl.append("/offer?url=");
            offerUrl.append(encodedUrl);
            // When the account has an access token, it is sent twice: as the atk query parameter
            // and as the ATK header.
            UserSession session = AppSession.instance.getAccount(false);
            HashMap<String, String> headers = new HashMap<>(1);
            if (session.accessToken != null) {
               offerUrl.append("&atk=");
               offerUrl.append(session.accessToken);
               headers.put("ATK", session.accessToken);
            }

            // The request ID is kept so the dialog's cancel button can abort this request. The
            // dialog is created before sending, so the answer finds it with its views.
            request.showPriceDialog(new Bundle());
            request.requestId = request.client.getWithHeaders(offerUrl.toString(), headers, request);
         } catch (UnsupportedEncodingException e) {
            // Encoding happens before the dialog is created, so when it fails no dialog appears
            // and the failure is only logged.
            Log.e(RMVWebFragment.PriceInfoRequest.class.getName(), "Could not request price info: " + e.getMessage(), e);
         }
         break;
      }
      case 8:
         dto.setWebViewResult(data.getString("buyTicketData"));
         finish = true;
         break;
      case 9:
         if (data.getSerializable("departurearrival") != null) {
            StationSelectorDto board = this.toStationSelectorDto((StopInfo)data.getSerializable("departurearrival"));
            board.setRequestType(RequestType.DEPARTURE_ARRIVAL);
            dto.setStboard(board);
            finish = true;
         }
         break;
      case 10:
         dto.setWebViewResult(data.getString("buyDbTicket"));
         finish = true;
         break;
      }

      // Nothing happens unless a case set finish; the fragment stays open, for example while the
      // price dialog is pending.
      if (finish) {
         Bundle result = new Bundle();
         result.putSerializable("DATA", dto);
         // -1 is Activity.RESULT_OK; the caller reads the NativeUIDto under "DATA".
         this.finishWithResult(-1, result);
      }

   }

   /**
    * Both layouts are hidden first, so at most one is visible. Any value other than 1 or 2, such
    * as 3, leaves both hidden.
    */
   public final void showTitlebarLayout(int layout) {
      this.titlebarLayout1.setVisibility(8);
      this.titlebarLayout2.setVisibility(8);
      View visibleLayout;
      switch(layout) {
      case 1:
         visibleLayout = this.titlebarLayout1;
         break;
      case 2:
         visibleLayout = this.titlebarLayout2;
         break;
      default:
         return;
      }

      visibleLayout.setVisibility(0);
   }

   /**
    * The button is always set to GONE first and made VISIBLE again only when requested.
    */
   public final void setCloseButtonVisible(boolean visible) {
      this.closeButton.setVisibility(8);
      if (visible) {
         this.closeButton.setVisibility(0);
      }

   }

   /**
    * Every fragment it creates shares the same TicketActionHandler and registers itself as its own
    * ResultListener, so native screen results come back to its onResult.
    */
   public static class RMVWebFragmentFactory extends FragmentFactory {
      public final TicketActionHandler config;

      @Override
      public BasisFragment createFragment(String name, Bundle arguments) {
         RMVWebFragment fragment = new RMVWebFragment();
         fragment.setArguments(arguments);
         fragment.actionHandler = this.config;
         fragment.callback = fragment;
         return fragment;
      }

      public RMVWebFragmentFactory(TicketActionHandler config) {
         this.config = config;
      }
   }

   /**
    * Handles one price request. showPriceDialog sets dialog before sending; onSuccess stores
    * lastResponse, which ConfirmClickListener returns; CancelClickListener sets cancelled, which
    * stops later error and success handling from touching the UI.
    */
   public class PriceInfoRequest implements HttpManager.ResponseListener {
      public HttpManager client;
      public String lastResponse;
      public String xmlUrl;
      public int requestId = 0;
      public boolean cancelled = false;
      public PriceInfoDialogFragment dialog;

      public PriceInfoRequest(String xmlUrl) {
         this.client = new HttpManager(RMVWebFragment.this.getActivity());
         this.xmlUrl = xmlUrl;
      }

      /**
       * The error is always logged. The alert is shown only if the user has not cancelled, and it
       * is posted through runOnUiThread so it opens on the main thread.
       */
      @Override
      public void onError(int requestCode, CommunicationError error) {
         String tag = PriceInfoRequest.class.getName();
         Log.e(tag, "Comm Exception: " + error.getMessage());
         if (!this.cancelled) {
            final String message = error.getMessage();
            RMVWebFragment.this.getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  DialogHelper.getInstance().showAlert(RMVWebFragment.this.getActivity(), message);
               }
            });
         }
      }

      @Override
      public void onFailure(int requestCode, int statusCode, String message, StringBuilder body) {
         String tag = PriceInfoRequest.class.getName();
         String logMessage = "onError: " + statusCode;
         Log.e(tag, logMessage);
         if (!this.cancelled) {
            if (body != null) {
               try {
                  JSONObject json = new JSONObject(body.toString());
                  message = json.optString("errMsg", message);
               } catch (JSONException ignored) {
                  ;
               }
            }

            if (this.dialog != null) {
               Bundle errorData = new Bundle();
               errorData.putString("errmsg", message);
               errorData.putBoolean("goterror", true);
               PriceInfoDialogFragment priceDialog = this.dialog;
               priceDialog.ticketData = errorData;
               PriceInfoUpdater updater = new PriceInfoUpdater(priceDialog);
               priceDialog.getActivity().runOnUiThread(updater);
            } else {
               final String errorMessage = message;
               RMVWebFragment.this.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     DialogHelper.getInstance().showAlert(RMVWebFragment.this.getActivity(), errorMessage);
                  }
               });
            }

         }
      }

      @Override
      public void onRedirect(int requestCode, String location) {
         RMVWebFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               DialogHelper.getInstance().showAlert(RMVWebFragment.this.getActivity(), "Redirect nicht m\u00f6glich");
            }
         });
      }

      @Override
      public void onSuccess(int requestCode, StringBuilder response) {
         if (!this.cancelled) {
            int missing = -1;

            JSONObject json;
            try {
               // lastResponse is stored before parsing, so confirm can return the raw reply even
               // when parsing fails.
               this.lastResponse = response.toString();
               // Only a reply whose first character is "[" counts as an array; anything else is
               // parsed as an object.
               boolean isArray = this.lastResponse.startsWith("[");
               if (isArray) {
                  JSONArray array = new JSONArray(this.lastResponse);
                  json = array.getJSONObject(0);
               } else {
                  json = new JSONObject(this.lastResponse);
               }

               Bundle priceData = new Bundle();
               int regular = json.optInt("regular", missing);
               priceData.putInt("regular", regular);
               int individual = json.optInt("individual", missing);
               priceData.putInt("individual", individual);
               String riders = json.optString("riders", "???");
               priceData.putString("riders", riders);
               String description = json.optString("description", "???");
               priceData.putString("description", description);
               String errorMessage = json.optString("errMsg", null);
               priceData.putString("errmsg", errorMessage);
               int offerStatus = json.optInt("angebotsStatus", 0);
               priceData.putInt("angebotsStatus", offerStatus);
               String hint = json.optString("hinweis", null);
               priceData.putString("hinweis", hint);
               PriceInfoDialogFragment priceDialog = this.dialog;
               priceDialog.ticketData = priceData;
               PriceInfoUpdater updater = new PriceInfoUpdater(priceDialog);
               priceDialog.getActivity().runOnUiThread(updater);
            } catch (JSONException e) {
               // Bad JSON, including an empty array, is only logged and the dialog keeps its
               // previous content.
               Log.e(PriceInfoRequest.class.getName(), "Error parsing the received data");
            }

         }
      }

      @Override
      public boolean shouldRetry(HttpManager.Request request) {
         // Failed requests are never retried.
         return false;
      }

      /**
       * The dialog is stored before it is added, so the HTTP callbacks can find it.
       * commitNowAllowingStateLoss adds it synchronously, even after the activity state has been
       * saved, under the tag "priceinfo".
       */
      public void showPriceDialog(Bundle arguments) {
         PriceInfoDialogFragment priceDialog = new PriceInfoDialogFragment();
         priceDialog.setArguments(arguments);
         this.dialog = priceDialog;

         DialogHelper.DialogConfig viewConfig = new DialogHelper.DialogConfig(R.layout.fragment_price_info_dialog, R.id.titleTextView, -1, R.id.yesButton, R.id.noButton, -1);
         priceDialog.viewIds = viewConfig;
         AlertDialogFragment alertDialog = this.dialog;
         OnClickListener confirmListener = new PriceInfoRequest.ConfirmClickListener();
         PriceInfoRequest.CancelClickListener cancelListener = new PriceInfoRequest.CancelClickListener();
         alertDialog.positiveListener = confirmListener;
         alertDialog.negativeListener = cancelListener;
         // No neutral button action is set for this dialog.
         alertDialog.neutralListener = null;
         FragmentManager manager = RMVWebFragment.this.getActivity().getSupportFragmentManager();
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.add(this.dialog, "priceinfo");
         transaction.commitNowAllowingStateLoss();
      }

      public class CancelClickListener implements OnClickListener {
         @Override
         public void onClick(View v) {
            PriceInfoRequest request = PriceInfoRequest.this;
            // cancelled is set before the request is aborted, so callbacks arriving late skip
            // their UI updates.
            request.cancelled = true;
            request.client.cancel(request.requestId);
         }
      }

      public class ConfirmClickListener implements OnClickListener {
         @Override
         public void onClick(View v) {
            // A tap before any successful reply does nothing. After one, the raw reply and the XML
            // URL are returned with RESULT_OK.
            if (PriceInfoRequest.this.lastResponse != null) {
               NativeUIDto dto = new NativeUIDto();
               dto.setSptsResult(PriceInfoRequest.this.lastResponse);
               dto.setXmlUrl(PriceInfoRequest.this.xmlUrl);
               Bundle result = new Bundle();
               result.putSerializable("DATA", dto);
               RMVWebFragment.this.finishWithResult(-1, result);
            }
         }
      }
   }

   /**
    * JavaScript calls saveBackTitle on a bridge thread; the title travels as message 401 to
    * handleMessage, which runs on the handler's thread and updates the title view.
    */
   public static class TitleHandler extends AbstractWebFragment.JsBridge {
      public static final String TAG = RMVWebFragment.TitleHandler.class.getName();
      public final RMVWebFragment fragment2;

      public TitleHandler(AbstractWebFragment fragment) {
         super(fragment);
         // The cast requires an RMVWebFragment; createJsBridge always passes the owning fragment.
         this.fragment2 = (RMVWebFragment)fragment;
      }

      @Override
      public void handleMessage(Message message) {
         // Messages with any other code are ignored.
         if (message.what == 401) {
            String title = (String)message.obj;
            this.fragment2.setTitle(title);
         }

      }

      @Override
      @JavascriptInterface
      public void saveBackTitle(String title) {
         Message message = this.obtainMessage(401, title);
         this.sendMessage(message);
      }
   }

   @Override
   public boolean onBackPressed() {
      return this.handleBackPress();
   }

   /**
    * The base class handles the back press first. If it did not consume it and closeOnBack is set,
    * the activity finishes with RESULT_CANCELED. Either way a back press that was not consumed
    * returns false.
    */
   @Override
   public boolean handleBackPress() {
      if (!super.handleBackPress()) {
         if (this.closeOnBack) {
            Intent intent = new Intent();
            intent.putExtras(new Bundle());
            this.getActivity().setResult(0, intent);
            this.getActivity().finish();
         }
         return false;
      }
      return true;
   }

   public void setTitle(String title) {
      TextView titleView = (TextView)getView().findViewById(R.id.titlebar_text);
      // Two menu titles are replaced by their modified string resources, matched by exact
      // equality; any other title is shown as given.
      if (title.equals(this.getString(R.string.menu_smiles))) {
         title = this.getString(R.string.modified_title_smiles);
      } else if (title.equals(this.getString(R.string.menu_rmvpartner))) {
         title = this.getString(R.string.modified_title_partner);
      }

      if (null != titleView) {
         titleView.setText(title);
      }

   }
}
