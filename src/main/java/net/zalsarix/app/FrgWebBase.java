/*
 * onCreateView inflates the WebView, turns on JavaScript and hands the "url" argument to
 * loadStartUrl, the hook that FrgWeb overrides; the activity later pauses, resumes or resets the
 * WebView through the public methods.
 */
package net.zalsarix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/** A tab showing its "url" argument in a WebView that keeps followed links inside it. */
public class FrgWebBase extends Fragment {

    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.frg_web, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // requireArguments throws if the fragment was made without arguments; a Bundle without
        // "url" gives null.
        loadStartUrl(requireArguments().getString("url"));
        return webView;
    }

    protected void loadStartUrl(String url) {
        webView.loadUrl(url);
    }

    // MainActivity pauses and resumes tabs whose view may not be made yet.
    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /** Pressing the selected tab again takes it back to url, its start page. */
    public void bottomNavPressed(String url) {
        // Needs onCreateView to have run first, because webView is null before that.
        webView.loadUrl(url);
    }
}
