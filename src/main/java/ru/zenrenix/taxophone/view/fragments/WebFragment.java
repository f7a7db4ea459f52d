/*
 * Hosts a WebView that shows either a remote page or a local HTML snippet. Which one depends on
 * setListener, which checks the listener's concrete type and fills url or html from PaymentManager
 * or AboutManager, so it has to run before onCreateView. With a url set, JavaScript, DOM storage
 * and zoom are turned on and the page is loaded; otherwise the html is wrapped in a colored font
 * tag and loaded as data. The nested UrlClient sends http, https and mailto links tapped in HTML
 * mode to outside apps, and reports finished loads and load errors back through PageListener.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.about.AboutManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

public class WebFragment extends BaseFragment {

    private PageListener listener;
    /**
     * Local HTML to render when url is null; a non-null value also makes UrlClient pass tapped
     * links to other apps.
     */
    private String html;
    private String url;

    private boolean hasUrl() {
        return url != null;
    }

    private boolean hasHtml() {
        return html != null;
    }

    /**
     * The assignments are separate ifs, so a listener type matching none of them leaves both
     * fields as they were. AgreementActivity, TaxiCompanyActivity, AuthStartFragment and
     * PrivacyVersionUpdatedActivity select HTML content; AddCardActivity and PaymentAuthActivity
     * select a URL.
     */
    public void setListener(PageListener listener) {
        this.listener = listener;
        if (listener instanceof AgreementActivity) html = PaymentManager.getInstance().getOrderStatusText();
        if (listener instanceof TaxiCompanyActivity || listener instanceof AuthStartFragment || listener instanceof PrivacyVersionUpdatedActivity) html = AboutManager.getInstance().getAboutText();
        if (listener instanceof AddCardActivity) url = PaymentManager.getInstance().getOrderSubStatus();
        if (listener instanceof PaymentAuthActivity) url = PaymentManager.getInstance().getOrderStatusDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Asks Google Play services to update the device's security provider before any page
            // loads; the call is synchronous.
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Continue without updating the security provider
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_web, container, false);
        final WebView webView = (WebView) view;
        webView.setWebViewClient(new UrlClient());
        webView.setWebChromeClient(new WebChromeClient());

        // setSafeBrowsingEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // url is checked first, so it wins if both fields have been filled by earlier setListener
        // calls.
        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // A scale of 0 leaves the initial zoom to the WebView's own default.
            webView.setInitialScale(0);
            webView.loadUrl(url);
        } else {
            html = "<font color='#3e4446'>" + html + "</font>";
            // Alpha 1 of 255 makes the background almost fully transparent, so whatever lies
            // behind the WebView shows through the text.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            // With a null base URL the document loads as about:blank; tapped links are routed
            // through UrlClient.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        return view;
    }

    private class UrlClient extends WebViewClient {

        /**
         * Returns true when the link is handed to another app, which stops the WebView from
         * navigating, and false to let the WebView load it itself. While html is null every link
         * stays inside the WebView. In HTML mode, any scheme other than http, https or mailto, for
         * example tel:, also stays inside.
         */
        private boolean handleUrl(String url) {
            if (!hasHtml()) return false;

            final Intent intent;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url.startsWith("mailto:")) {
                // Only the recipient parsed from the link is put into EXTRA_EMAIL.
                final MailTo mailTo = MailTo.parse(url);
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
                // The message/rfc822 type narrows the receivers to apps that handle email.
                intent.setType("message/rfc822");
            } else {
                return false;
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open the link; keep the current page
            }
            // Returns true even when no app was found, so the WebView still does not open the link
            // itself.
            return true;
        }

        /**
         * Called on API 24 and newer; the String overload below serves older releases, and both
         * share handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) listener.onCodeEntered();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (listener != null) listener.onNewsOpened();
        }
    }

    /**
     * Callbacks driven by UrlClient: onCodeEntered after a page finishes loading, onNewsOpened
     * after a load error.
     */
    public interface PageListener {
        void onCodeEntered();
        void onNewsOpened();
    }
}
