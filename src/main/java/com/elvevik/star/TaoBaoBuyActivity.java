/*
 * Opens the purchase link passed in the launching intent in a WebView and runs a locally stored
 * script on every finished page. onCreate configures the view, then loadData normalizes the
 * "buyurl" extra and loads it. The WebViewClient shows the progress view on each page start and
 * hides it through ProgressHandler one second after each finish. When a request fails,
 * tryParseHost may reload the same URL with its host swapped for an address from getTaobaoHost.
 * Swipe gestures walk the WebView history, while the back button closes the screen.
 */
package com.elvevik.star;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.FileUtil;
import com.fenvolin.star.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 购买某product时，加载其购买链接
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class TaoBaoBuyActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView = null;
	private String mBuyURL = null;
	private TextView mTitleTV;
	public static final int MSG_HIDE_PROGRESS = 0;
	private View mLoadProgress;
	// Holds the activity only weakly, so a hide message still pending after the activity is gone
	// finds no target and is dropped.
	private Handler mHandler = new ProgressHandler(this);
	private static final int MESSAGE_GETDOCUMENT = 100;

	private static class ProgressHandler extends Handler {
		private WeakReference<TaoBaoBuyActivity> weakActivity;

		public ProgressHandler(TaoBaoBuyActivity activity) {
			weakActivity = new WeakReference<TaoBaoBuyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (weakActivity.get() != null) {
				switch (msg.what) {
				case MSG_HIDE_PROGRESS:
					weakActivity.get().mLoadProgress
							.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Queued one second late rather than at once; onPageStarted removes any pending copy,
			// so a redirect that starts a new page within that second keeps the progress view
			// shown.
			Message message = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
			message.obj = url;
			mHandler.sendMessageDelayed(message, 1000);
			executeLocalJS(view, url);
			logger.d("page finish url:" + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			logger.v("taobao buy，url：" + url);
			mLoadProgress.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_PROGRESS);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			tryParseHost(view,failingUrl);
			logger.e("request url error，url：" + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The header is replaced only when the page gives a non-empty title that is not the
			// fixed not-found text and does not contain the fixed site name, and only if the
			// intent supplied no title of its own.
			if ( !TextUtils.isEmpty(title) ) {
				String customerTitle = getIntent().getStringExtra("title");
				if ( !"找不到网页".equals(title) && title.indexOf("淘宝网") < 0 && TextUtils.isEmpty(customerTitle) ) {
					setTitle(title);
				}
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a database estimated at 4 MB may grow to 8 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlg_taobao_buy_layout);
		mTitleTV = (TextView) findViewById(R.id.taobao_title);
		mWebView = (WebView) findViewById(R.id.accountweb);
		mLoadProgress = findViewById(R.id.load_progress);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(appCachePath);
		
		// Gives the WebView focus on each touch; returning false still passes the event on to the
		// WebView itself.
		mWebView.setOnTouchListener( new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( mWebView  != null ) {
					v.requestFocus();
				}
				return false;
			}
		});

		String title = getIntent().getStringExtra("title");
		if ( !TextUtils.isEmpty(title) ) {
			mTitleTV.setText(title);
		}
		loadData();
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void loadData() {
		mBuyURL = getIntent().getStringExtra("buyurl");
		if (TextUtils.isEmpty(mBuyURL)) {
			logger.e("taobao url is null");
			finish();
		} else {
			if(!mBuyURL.startsWith("http"))
				mBuyURL = "http://"+mBuyURL;
			
			int index = mBuyURL.indexOf("?");
			if ( index < 0 ) {
				mBuyURL = mBuyURL + "?";
			}else{
				mBuyURL = mBuyURL + "&";
			}
			mWebView.loadUrl(mBuyURL);
		}
	}

	// Widens the header to 70% of the screen and centres it before showing a page title, e.g. 756
	// px on a 1080 px wide screen.
	private void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitleTV
					.getLayoutParams();
			int width = AppUtil.getScreenWidth(this);
			layoutParams.width = (int) (width * 0.7);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mTitleTV.setLayoutParams(layoutParams);
			mTitleTV.setText(title);
		}
	}

	// Steps back through the WebView history first and closes the screen only when there is no
	// earlier page.
	private void onBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	private void onForward() {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	public void onGestureBack() {
		onBack();
	}

	@Override
	public void onGestureForward() {
		onForward();
	}

	@Override
	public boolean canForward(MotionEvent ev) {
		return false;
	}


	private void executeLocalJS(WebView webView, String url) {
		// Nothing is injected when the "local_js" string is empty, and any exception from the two
		// loads is swallowed.
		String js = FileUtil.loadString(this, "local_js");

		try {
			if (!TextUtils.isEmpty(js) && webView != null) {
				// Loads the stored script first, then calls maslino_call_tab with the page URL and
				// the "babyID" extra as two single-quoted string arguments.
				webView.loadUrl("javascript: " + js);
				webView.loadUrl("javascript: maslino_call_tab('" + toJsString(url) + "','"
						+ toJsString(getIntent().getStringExtra("babyID")) + "')");
			}
		} catch (Exception e) {
		}
	}

	// Keeps ASCII letters and digits and turns every other character into a backslash, the letter
	// u and four hex digits, so no quote can end the JavaScript literal; "a-b" gives a, the escape
	// for hex 002d, then b. A null value becomes the text "null".
	private static String toJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	

	@Override
	protected void onDestroy() {
		if ( mWebView != null ) {
			mWebView.stopLoading();
			((ViewGroup) mWebView.getParent()).removeAllViews();
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		mHandler.removeMessages(MESSAGE_GETDOCUMENT);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	private void tryParseHost(WebView webView,String failUrl){
		
		// Acts only on a non-empty failing URL while a network is available; if the URL's host is
		// in the table, the host text is replaced by the mapped address, the view is cleared and
		// the new URL loaded.
		if ( !TextUtils.isEmpty(failUrl) &&  AppUtil.hasNetWork(this)) {
			Map<String,String> map = getTaobaoHost();
			if (map != null && map.size() > 0) {
				Uri uri = Uri.parse(failUrl);
				String requestHost = uri.getHost();
				String ip = map.get(requestHost);
				if ( !TextUtils.isEmpty(ip) ) {
					// retry the failed request with the host replaced by a fixed IP
					String retryUrl = failUrl.replaceAll(requestHost, ip);
					webView.clearView();
					webView.loadUrl(retryUrl);
				}
			}
		}
	}
	private Map<String,String> getTaobaoHost() {
		// Builds a new one-entry map from host name to fixed address on each call.
		Map<String,String> map = new HashMap<String,String>();
		if ( map == null || map.size() == 0 ) {
			
			map.put("s.click.taobao.com","110.75.70.27");
		}
		return map;

	}
}
