/*
 * Shows the web page named by the master-data key web_url in a WebView with JavaScript, built-in
 * zoom, a progress bar and a reload button. When there is no network, onCreate shows a toast and
 * returns before the WebView is set up, so the lifecycle methods check webView for null. onPause
 * stops loading and detaches both clients, onResume attaches them again, and onDestroy releases
 * the WebView.
 */
package ch.talmelor.Churbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class Tab2Activity extends Activity {

    private WebView webView;
	/**
	 * Visible while a page loads and hidden once progress reaches 100.
	 */
	private ProgressBar progressBar = null;
	private LocalStringReader lsr;
	// onPause detaches it and onResume attaches it again
	private WebChromeClient chromeClient;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout2);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		lsr = new LocalStringReader(this);
        TextView tTitle = (TextView) findViewById(R.id.textView_2_title);		


    	MasterDataReader mdr = new MasterDataReader(this);
        // Returning here leaves webView null and the reload button without a listener.
        if (!mdr.isConnectNetwork()) {
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_dataproblem"), Toast.LENGTH_SHORT).show();
			return;
		}

        Button btn1 = (Button) findViewById(R.id.button_2_reload);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                funcReload(); 
				

            }
        });        
        
        
        
        // The title text is shown only when lsr.funcIsRm() is true; otherwise it stays blank.
        if (lsr.funcIsRm()) {
        	tTitle.setText(lsr.getLocalStringWithRm("tab2_titel"));
		}
        else {
        	tTitle.setText("");
        }
        
        // Webview
        webView = (WebView) findViewById(R.id.WebView01);
		webView.getSettings().setJavaScriptEnabled(true);
		chromeClient = new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		};
		webView.setWebChromeClient(chromeClient);
		WebSettings ws = webView.getSettings();
		ws.setBuiltInZoomControls(true);
        funcReload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.setWebChromeClient(chromeClient);
			// A fresh WebViewClient makes links open inside this WebView rather than in another
			// app.
			webView.setWebViewClient(new WebViewClient());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// webView stays null when there was no network in onCreate
		if (webView != null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (webView != null) {
			unregisterForContextMenu(webView);
			// Destroyed and cleared so the null checks in the other callbacks skip it afterwards.
			webView.destroy();
			webView = null;
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void funcReload() {


    	MasterDataReader mdr = new MasterDataReader(this);
        String url = mdr.getMasterString("web_url");
        
		// The settings after loadUrl still apply to the page being loaded.
		webView.loadUrl(url);
		webView.setPadding(0, 0, 0, 0);
		webView.setInitialScale(getScale());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient());
		webView.requestFocus();
		
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getScale(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width;
		// Display.getSize exists from API 13; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();  // Deprecated
		}
    	MasterDataReader mdr = new MasterDataReader(this);
        int picwidth = Integer.parseInt(mdr.getMasterString("web_picture_width"));
		Double val = new Double(width)/new Double(picwidth);
		val = val * 100d;
		return val.intValue();
	}
	
	
}
