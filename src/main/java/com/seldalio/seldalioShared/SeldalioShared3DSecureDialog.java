/*
 * Full-screen dialog that loads the job's payment URL in a WebView for card 3D Secure
 * authentication and reports the result through I3DPayment. The web client watches navigations,
 * and a URL containing the return-URL resource string sets afterPayment and dismisses the dialog.
 * onDismiss then calls On3DDialogClosed with that flag and with whether any page finished loading.
 * onResume registers the dialog with the application as open, and dismiss, cancel or an early
 * bail-out in show clear that registration.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.microsoft.appcenter.analytics.Analytics;

  public class SeldalioShared3DSecureDialog extends DialogFragment implements  DialogInterface.OnKeyListener {
    /**
     * paymentOk is true when the return URL was reached, userStartedPayment is true when a page
     * finished loading, and jobDbId is the id given to the constructor.
     */
    public interface I3DPayment {
        public void On3DDialogClosed(boolean paymentOk, boolean userStartedPayment, long jobDbId);
    }

        ImageView ivClose;
        WebView        webView;
        Job                 job;
        long jobDbId = -1;

        I3DPayment i3dPayment = null;
        String title = null;
        /**
         * Set only by the web client on the return URL, and reset to false in each onResume.
         */
        boolean afterPayment = false;
        boolean initialUrlLoaded = false; //< user started the flow.

        public SeldalioShared3DSecureDialog(Job job, long jobDbId, I3DPayment i3dpayment) {
            this.job = job;
            this.i3dPayment = i3dpayment;
            this.jobDbId = jobDbId;
        }

        public SeldalioShared3DSecureDialog(Job job, long jobDbId, I3DPayment i3dpayment, String title) {
            this.job = job;
            this.i3dPayment = i3dpayment;
            this.jobDbId = jobDbId;
            this.title = title;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.card3d, container, false);
            ivClose = (ImageView)view.findViewById(R.id.imageViewCard3dClose);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            TextView t = (TextView)view.findViewById(R.id.textViewCard3dTitle);
            if(title != null && title.length() > 0) {
                t.setText(title);
            }
            webView = (WebView)view.findViewById(R.id.webViewCard3dWebView);
            // The client is set before loadUrl, so the first navigations already go through the
            // return-URL check.
            webView.setWebViewClient(new CustomWebClient());
            try {
                webView.clearFormData();
                webView.clearCache(false);
            } catch(Exception e) { }
            // this will enable the javascript settings
            // if you don't do this your web-page will not allow button clicks
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);   // enable javascript

            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setAllowFileAccess(false);       // disallow file access
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            LOG.i("BOOKER", "3dDialog oncreate view loading URL = "+job.payUrl);
            // job.payUrl is read here, so the job must carry the payment URL before the view is
            // created.
            webView.loadUrl(job.payUrl);
            return view;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // A null manager, or one whose state is already saved, cannot host the dialog. In that
            // case the caller is told at once with userStartedPayment=true and the current
            // afterPayment, and the open flag is cleared.
            if (null ==  manager || manager.isStateSaved()) {
                // if the fragment is not valid then just return early.
                i3dPayment.On3DDialogClosed(this.afterPayment, true, this.jobDbId);
                SeldalioSharedApplication.getInstance().setCard3dDialogOpen(false, null);
                return;
            }
            super.show(manager, tag);
        }
        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setGravity(Gravity.CENTER);
            // The fragment itself is the dismiss listener, so onDismiss runs for the return-URL
            // close, for the back key and for any other dismissal.
            getDialog().setOnDismissListener(this);
            getDialog().setOnKeyListener(this);
            afterPayment = false;
            // Publishes the live dialog to the application object; each close path in this class
            // passes false and null instead.
            SeldalioSharedApplication.getInstance().setCard3dDialogOpen(true,getDialog());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            LOG.i("BOOKER", "3dDialog closed afterPayment ="+afterPayment);
            // If afterPayment is false and initialUrlLoaded is false, the dialog closed before any
            // payment page finished loading.
            i3dPayment.On3DDialogClosed(afterPayment, initialUrlLoaded, jobDbId);
            SeldalioSharedApplication.getInstance().setCard3dDialogOpen(false,null);
            super.onDismiss(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only the open flag is cleared here; the callback is sent from onDismiss.
            SeldalioSharedApplication.getInstance().setCard3dDialogOpen(false,null);
            super.onCancel(dialog);
        }

        class CustomWebClient extends WebViewClient  {

            public CustomWebClient(){
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LOG.i("BOOKER", "3dDialog shouldOverrideUrlLoading URL = "+url+" payURL = "+job.payUrl);
                // A matching URL is not loaded. The flag is set, the dialog is dismissed, and true
                // tells the WebView the navigation was handled.
                if(canClose(url)){
                    afterPayment = true;
                    try {
                        if (null != SeldalioShared3DSecureDialog.this.getDialog())
                            SeldalioShared3DSecureDialog.this.getDialog().dismiss();
                    } catch (Exception e) { LOG.i("BOOKER", "3dDialog shouldOverrideUrlLoading exception "+e.getMessage()); }
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
              // The request-based overload delegates to the string version, so both variants share
              // one check.
              return  shouldOverrideUrlLoading(view,request.getUrl().toString());
            }

            boolean canClose(String url){
                // This is a substring test, so a URL containing the return string anywhere,
                // including in its query, closes the dialog.
                if(url.contains(getString(R.string.stripe_payment_sdk_return_url_fmt))) {
                    return true;
                } else
                    return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LOG.i("BOOKER", "3dDialog onPageFinished URL = "+url+" payURL = "+job.payUrl);
                // Set on the first finished page and never reset in this class, so it records that
                // the payment page was shown at least once.
                initialUrlLoaded = true;
                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Uses the default WebViewClient handling, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Logs an abort event and then dismisses. afterPayment stays false, so the
                // callback reports no payment.
                Analytics.trackEvent(getString(R.string.aca_booking_wf_cc_payment_abort));

                getDialog().dismiss();
                return true;
            }
            return false;
        }
    }
