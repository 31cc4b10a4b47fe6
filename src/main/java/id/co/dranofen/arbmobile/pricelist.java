/*
 * Shows the price list as a web page. It loads the server's harga/ page in a WebView with
 * JavaScript enabled, passing the device's ANDROID_ID as the uuid query parameter. MyWebViewClient
 * loads each link the page follows in the same WebView, so browsing stays inside this screen.
 */
package id.co.dranofen.arbmobile;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class pricelist extends AppCompatActivity {
    private String myURL = null;
    private String DEVICE_ID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricelist);

        myURL = getResources().getString(R.string.BaseUrl);

        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        WebView myWebView = findViewById(R.id.webharga);
        myWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl(myURL+"harga/?uuid=" + DEVICE_ID);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
