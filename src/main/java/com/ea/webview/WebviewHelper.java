/*
 * Shows at most one WebView at a time, inside a FrameLayout overlay that is added once to the
 * activity's content. Static entry points forward to a single instance created by SetContext, and
 * each of them does nothing until that call has been made. The context must be an Activity,
 * because it is cast to one to reach the UI thread and add content views. A null webview means no
 * page is open, and that state is checked before any work is done.
 */
package com.ea.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebviewHelper {
	/**
	 * Equal to ViewGroup.LayoutParams.MATCH_PARENT; also used by OpenWebviewUrl as the marker for
	 * a full-screen request.
	 */
	private static final int FULL_SCREEN_WEBVIEW = -1;

	private static WebviewHelper instance;
	private static Context sContext;

	/////////////////////////////////////////////////////////////////////////
    //
    //	Member Data
    //
    /////////////////////////////////////////////////////////////////////////
	private WebView webview = null;
	/**
	 * Created on the first open and kept after Close, so later opens reuse the same overlay.
	 */
	private FrameLayout layout = null;

	////////////////////////////////////////////////////////////////////
	//
	//		Public Interface
	//
	////////////////////////////////////////////////////////////////////
	public void OpenUrl(String url){
		// Covers the default display's full pixel size starting at the origin.
		Point point = GetScreenSize();
		OpenUrl(url, 0, 0, point.x, point.y);
	}

	public void OpenUrl(final String url, final int x, final int y, final int width, final int height){
		// The check is repeated inside the runnable because two opens can both be queued before
		// either one creates the view; the second is then dropped.
		if( webview != null) return ;

		((Activity)sContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( webview != null) return ;

				if(layout == null){
					layout = new FrameLayout(sContext);
					((Activity)sContext).addContentView(layout, new ViewGroup.LayoutParams(FULL_SCREEN_WEBVIEW, FULL_SCREEN_WEBVIEW));
				}

				webview = new WebView(sContext);
				WebSettings webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setLoadsImagesAutomatically(true);
				webSettings.setUseWideViewPort(true);

				// Width and height are in pixels and the position comes from the left and top
				// margins; for example, x=100 and width=300 span pixels 100 to 400.
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
				param.setMargins(x, y, 0, 0);
				webview.setLayoutParams(param);
				webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webview.setScrollbarFadingEnabled(true);
				webview.clearHistory();

				webview.setWebChromeClient(new WebChromeClient());
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
					}

					@Override
					public void onPageFinished(WebView view, String url) {
					}
				});

				// The page starts loading before the view is attached to the overlay.
				webview.loadUrl(url);
				layout.addView(webview);
			}
		});
	}

	public void Close(){
		if( webview == null) return ;

		((Activity)sContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( webview == null) return ;

				// The view is detached before it is destroyed, and the field is cleared so a later
				// OpenUrl can create a new view.
				layout.removeView(webview);
				webview.destroy();
				webview = null;
			}
		});
	}

	public void Reload(){
		// Does nothing when no page is open.
		if( webview == null) return ;

		webview.reload();
	}

	public void GoBack (){
		if( webview == null) return ;

		// Does nothing at the start of the history.
		if(webview.canGoBack())
			webview.goBack();
	}

	public void GoForward(){
		if( webview == null) return ;

		if(webview.canGoForward())
			webview.goForward();
	}

	public void GoToUrl(String url){
		if( webview == null) return ;

		this.webview.loadUrl(url);
	}


	/////////////////////////////////////////////////////////////////////////
    //
    //	Private Methods
    //
    /////////////////////////////////////////////////////////////////////////
	private static Point GetScreenSize(){
		WindowManager windowManager = (WindowManager)sContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	Point outSize = new Point();
    	display.getSize(outSize);

    	return outSize;
	}

	/////////////////////////////////////////////////////////////////////////
    //
    //	Static Interface
    //
    /////////////////////////////////////////////////////////////////////////
	public static void OpenWebviewUrl(String url, int x, int y, int width, int height){
		if(!IsContextReady()) return ;

		// A full-screen request ignores x and y. If only one side is -1, that side is passed on
		// and becomes MATCH_PARENT.
		if(width == FULL_SCREEN_WEBVIEW && height == FULL_SCREEN_WEBVIEW)
			instance.OpenUrl(url);
		else
			instance.OpenUrl(url, x, y, width, height);
	}

	public static void SetContext(Context context) {
		// Only the first context is kept, so the instance stays bound to that activity.
		if(sContext != null){
			return ;
		}
		sContext = context;
		InitWebviewHelper();
	}

	public static void WebviewClose(){
		if(!IsContextReady()) return ;

		instance.Close();
	}

	public static void WebviewReload(){
		if(!IsContextReady()) return ;

		instance.Reload();
	}

	public static void WebviewGoBack(){
		if(!IsContextReady()) return ;

		instance.GoBack();
	}

	public static void WebviewGoForward(){
		if(!IsContextReady()) return ;

		instance.GoForward();
	}

	public static void WebviewGoToUrl(String url){
		if(!IsContextReady()) return ;

		instance.GoToUrl(url);
	}

	/////////////////////////////////////////////////////////////////////////
    //
    //	Init method
    //
    /////////////////////////////////////////////////////////////////////////

	private static void InitWebviewHelper(){
		instance = new WebviewHelper();
	}

	private static boolean IsContextReady(){
		if(sContext == null) {
			// Each static call made before SetContext is dropped and only this log line is
			// written.
			Log.d("Webview", "Please call 'SetContext' first");
			return false;
		}
		return true;
	}
}
