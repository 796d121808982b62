/*
 * Shows a page in a WebView. onCreate keeps the start intent, and onStart reads its "URL" extra,
 * sets up the WebView, installs both clients and loads the page, so every start loads the page
 * again. The reload menu item does the same by calling onStart. The view client answers
 * authentication from the credentials stored by SetUserPassword. It hands links ending in .mp3,
 * .mp4 or .3gp to another app through ACTION_VIEW and loads every other link in this view.
 */
package at.asp1.woli;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows the "URL" extra in a WebView. It answers HTTP authentication from that URL's host with
 * the user and password taken from that URL, and cancels any other.
 */
public class WolisWebView extends Activity {
    private Intent intent;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        intent = getIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        boolean res = false;
        if (menu != null) {
            getMenuInflater().inflate(R.menu.browser, menu);
            res = true;
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle presses on the action bar items
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_close:
                onBackPressed();
                break;
            case R.id.action_reload:
                // Reloading works by running onStart again, which rebuilds the clients and loads
                // the "URL" extra once more.
                onStart();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
        onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebView view = (WebView) this.findViewById(R.id.webView);

        // Without a "URL" extra, nothing is loaded.
        if (intent.hasExtra("URL")) {
            String url = intent.getStringExtra("URL");
            myWebViewClient myWebClient = new myWebViewClient();
// set user
            myWebClient.SetUserPassword(url);

            WebSettings webSettings = view.getSettings();
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setSaveFormData(true);
            // Access to other content from file URLs is turned off on API 16 and up, where these
            // setters exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
            }
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 4 Build/KRT16H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

            view.setWebChromeClient(new myWebChromeClient());
            view.setWebViewClient(myWebClient);


            view.loadUrl(url);
        }
    }

    private static class myWebChromeClient extends WebChromeClient {
    }

    private class myWebViewClient extends WebViewClient {
        private String user = null, password = null, host = null;

        void SetUserPassword(String address) {
            try {
                String userinfo = (new URL(address)).getUserInfo();
                host = (new URL(address)).getHost();
                if (userinfo != null) {
                    String[] split = userinfo.split(":");
                    if (split.length == 2) {
                        user = split[0];
                        password = split[1];
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            user = null;
            password = null;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {
            // Authentication is answered only when both values are set and the host is the URL's.
            if ((user != null) && (password != null) && this.host.equalsIgnoreCase(host)) {
                handler.proceed(user, password);
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
// mp3 and mp4 files
            if (url.endsWith(".mp3")) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), "audio/*");
                startActivity(myIntent);
            } else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(myIntent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

}
