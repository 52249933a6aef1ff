package net.syverio.app.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.syverio.app.R;

/**
 * Shows a web page inside the app, where no browser opens it (TV mode): the WEB_TITLE extra as
 * the title and the WEB_URL extra in the web view, which also opens the page's links. Back closes
 * the screen.
 */
public class WebViewActivity extends AppCompatActivity {
    public static final String WEB_URL = "WEB_URL";
    public static final String WEB_TITLE = "WEB_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((TextView) findViewById(R.id.webTitle)).setText(getIntent().getStringExtra(WEB_TITLE));
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(WEB_URL);
        if (url != null)
            webView.loadUrl(url);
    }
}
