/*
 * Shows a third-party login page in a WebView, loading the URL passed in the intent extra "url". A
 * WebViewClient shows a progress layout while a page loads and reveals the WebView when the page
 * finishes. It loads http(s) links in place, sends other schemes to outside apps and closes the
 * screen, and cancels loads that hit SSL errors. Resume and pause are reported to
 * AnalyticsTracker, and the single menu item reloads the page.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class ThirdLoginWebView extends Activity {

	private static final String TAG = "ThirdLoginWebView";
	private WebView mWebView;
	private String url = null;
	private LinearLayout progressBarLayout;
	/**
	 * Prefixes checked in shouldOverrideUrlLoading. Only the mc variant is turned into a tel: dial
	 * intent.
	 */
	static final String SCHEME_WTAI = "wtai://wp/";
    static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
    static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
    static final String SCHEME_WTAI_AP = "wtai://wp/ap;";
	private final WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			Log.d(TAG, "HHHHHHHHHHH shouldOverrideUrlLoading url == " + url);
			if (url != null) {
				try {
                    if (url.startsWith(SCHEME_WTAI)) {
                        if (url.startsWith(SCHEME_WTAI_MC)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(WebView.SCHEME_TEL
                                            + url.substring(SCHEME_WTAI_MC
                                                    .length())));
                            startActivity(intent);
                            return result;
                        }
                        if (url.startsWith(SCHEME_WTAI_SD)) {
                            // Returning false here and for ap lets the WebView handle these URLs
                            // itself.
                            return false;
                        }
                        if (url.startsWith(SCHEME_WTAI_AP)) {
                            return false;
                        }
                    }
                    // Any non-http scheme is handed to an external app, and this activity
                    // finishes. If startActivity throws, the empty catch falls through to
                    // view.loadUrl.
                    if (!url.startsWith("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        finish();
                        return result;
                    }
                } catch (Exception e) {}
				view.loadUrl(url);

			}
			return result;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "HHHHHHHHHHH onPageStarted");
			// progressBarLayout is assigned in onCreate before the first loadUrl, so it is set by
			// the time this callback runs.
			progressBarLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "HHHHHHHHHHH onPageFinished");
			progressBarLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Log.d(TAG, "HHHHHHHHHHH onReceivedSslError");
			// cancel() aborts the load that raised the error, so the page is not shown.
			handler.cancel();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it, or the window feature is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		// Layout and view ids are obtained through PsLoginActivity.getIdentifier with a resource
		// type and name, rather than through generated R constants.
		setContentView(PsLoginActivity.getIdentifier(
				this, "layout", "webview"));
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				PsLoginActivity.getIdentifier(this, "layout", "title"));
		mWebView = (WebView) findViewById(PsLoginActivity.getIdentifier(this, "id", "webview"));
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		mWebView.requestFocus();
		mWebView.setWebViewClient(mWebViewClient);
		url = getIntent().getStringExtra("url");
		progressBarLayout = (LinearLayout) findViewById(PsLoginActivity.getIdentifier(this, "id", "progressBar_layout"));
		WebView.enablePlatformNotifications();
		// If the "url" extra is absent, url is null when it is passed here.
		mWebView.loadUrl(url);
	}
	@Override
	protected void onResume() {

		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Adds a single item whose title is the string resource found under "webview_refresh".
	        menu.add(Menu.FIRST, Menu.FIRST, 0, PsLoginActivity.getIdentifier(this, "string", "webview_refresh"));
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Every selected item triggers a reload, since only one item is ever added.
	        mWebView.reload();

	        return super.onOptionsItemSelected(item);
	    }
	    @Override
	    protected void onDestroy() {
	    	// The WebView is hidden and destroyed before super.onDestroy, so it is released while
	    	// the activity still holds it.
	    	mWebView.setVisibility(View.INVISIBLE);
	    	mWebView.destroy();
	        super.onDestroy();
	 
	    }
	}
