package com.elvevik.star;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.net.HttpUtil;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.SafeUtil;
import com.fenvolin.star.R;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "SetJavaScriptEnabled" })
public class WebViewActivity extends BaseActivity {

	private WebView mWebView = null;
	private String mURL = null;
	private TextView mTitleTV;
	public static final int MSG_HIDE_PROGRESS = 0;
	private View mLoadProgress;
	// Weakly bound handler: a hide message still pending when the activity is gone finds no target
	// and does nothing.
	private Handler mHandler = new ProgressHandler(this);

	private static class ProgressHandler extends Handler {
		private WeakReference<WebViewActivity> weakActivity;

		public ProgressHandler(WebViewActivity activity) {
			weakActivity = new WeakReference<WebViewActivity>(activity);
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
			Message message = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
			message.obj = url;
			// Five-second delay; a new page start removes the pending message, so the progress
			// view stays up across redirects.
			mHandler.sendMessageDelayed(message, 5000);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoadProgress.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_PROGRESS);
			super.onPageStarted(view, url, favicon);
		}

	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Any non-empty page title replaces the header text, even when a "title" extra was
			// shown at creation.
			if (!TextUtils.isEmpty(title)) {
				setWindowTitle(title);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		mTitleTV = (TextView) findViewById(R.id.title);
		mWebView = (WebView) findViewById(R.id.webview);
		mLoadProgress = findViewById(R.id.load_progress);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);

		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			mTitleTV.setText(title);
		}

		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mWebView != null) {
					v.requestFocus();
				}
				return false;
			}
		});
		loadData();
		findViewById(R.id.back).setOnClickListener(mBackListener);
	}

	private void loadData() {
		mURL = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(mURL)) {
			logger.e("taobao url is null");
			finish();
		} else {
			if (!mURL.startsWith("http"))
				mURL = "http://" + mURL;
			mWebView.loadUrl(mURL);
		}
	}

	private void setWindowTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitleTV
					.getLayoutParams();
			int width = AppUtil.getScreenWidth(this);
			// Widened to 70% of the screen width and centred, e.g. 1080 px gives 756 px.
			layoutParams.width = (int) (width * 0.7);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mTitleTV.setLayoutParams(layoutParams);
			mTitleTV.setText(title);
		}
	}

	// Places the parameters as the JSON header beside an empty body, giving
	// {"header":{...},"body":{}}, encrypts those bytes with SafeUtil, URL-encodes the result as
	// UTF-8 and sends it as the edata field followed by fixed encryType and kid fields. A null map
	// counts as empty; any exception is printed and null is returned.
	private String encryPostData(Map<String, String> paramsMap) {
		String encryJson = null;
		try {
			if (paramsMap == null) {
				paramsMap = new HashMap<String, String>(); // 防止为空,
			}

			String headerJson = HttpUtil.parseParamsToJson(paramsMap);

			String bodyJson = "{}";

			headerJson = "\"header\":" + headerJson;
			bodyJson = "\"body\":" + bodyJson;
			String data = "{" + headerJson + "," + bodyJson + "}";
			data = SafeUtil.doEncryptRequestData(data.getBytes());
			data = URLEncoder.encode(data, "utf-8");
			data = "edata=" + data + "&encryType=1&kid=1.4.0";
			encryJson = data;
		} catch (Exception e) {
			e.printStackTrace();
			encryJson = null;
		}
		return encryJson;
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// The WebView is stopped and detached by clearing its parent's children before it is
			// destroyed, all ahead of the superclass teardown.
			mWebView.stopLoading();
			((ViewGroup) mWebView.getParent()).removeAllViews();
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	private void onBack() {
		// Gesture back closes the screen directly, without walking the page history.
		finish();
	}

	private void onForward() {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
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
}
