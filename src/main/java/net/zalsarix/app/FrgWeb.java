/*
 * The web tab that the activity drives: it can put a home page behind the start page in the
 * WebView history, and it lets the activity open URLs and step back through that history.
 */
package net.zalsarix.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FrgWeb extends FrgWebBase {

    private boolean simulateStartUrlHistory;
    private String homeUrl;

    /** With fromNotification, homeUrl is loaded first so that Back from the start page goes home. */
    public void setSimulateStartUrlHistory(boolean fromNotification, String homeUrl) {
        // loadStartUrl reads these during onCreateView, so they must be set before the view is
        // created.
        this.simulateStartUrlHistory = fromNotification;
        this.homeUrl = homeUrl;
    }

    @Override
    protected void loadStartUrl(String url) {
        if (!simulateStartUrlHistory) {
            super.loadStartUrl(url);
            return;
        }
        // the start page follows once the home page is in the history
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // Putting back a plain client makes this a one-shot, so the start page finishing
                // does not trigger its own load again.
                view.setWebViewClient(new WebViewClient());
                view.loadUrl(url);
            }
        });
        webView.loadUrl(homeUrl);
    }

    public void openUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
