package ch.talmelor.Churbus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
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

/*
 *	Pagina webpage circulaziun 
 */
public class Tab53Activity extends Activity {


	private WebView webView;

	private ProgressDialog dlg = null;

	private LocalStringReader lsr;

	// Progress Bar
	private ProgressBar progressBar = null;

	// The web clients, kept so that funcReload and onResume attach these same ones again
	private WebViewClient viewClient;
	private WebChromeClient chromeClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout53);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		lsr = new LocalStringReader(this);


		TextView tTitle = (TextView) findViewById(R.id.textView_53_title);

		Button btn1 = (Button) findViewById(R.id.button_53_revert);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Finishing this activity returns to whatever screen started it. No result is set.
				Tab53Activity.this.finish();
			}
		}); 


		Button btn2 = (Button) findViewById(R.id.button_53_reload);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Tab53Activity.this.funcReload();
			}
		}); 


		tTitle.setText(lsr.getLocalStringWithRm("txt_website"));

		// WEB - view
		webView = (WebView) findViewById(R.id.WebView53);
		webView.getSettings().setJavaScriptEnabled(true);

		chromeClient = new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {

				// The progress bar shows only while a page loads and hides at 100. onPause removes
				// this client and onResume attaches it again.
				if (newProgress == 100) {

					progressBar.setVisibility(View.GONE);

				} else {

					progressBar.setVisibility(View.VISIBLE);
				}
			}


		};
		webView.setWebChromeClient(chromeClient);


		WebSettings ws = webView.getSettings();


		webView.getSettings().setJavaScriptEnabled(true);
		viewClient = new MyWebViewClient(this);
		webView.setWebViewClient(viewClient);

		ws.setBuiltInZoomControls(true);


		funcReload();
	}

	@Override 
	protected void onResume() { 

		super.onResume();

		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(viewClient);
	} 


	@Override 
	protected void onPause() { 

		super.onPause();

		webView.stopLoading();
		// With both clients detached, later load callbacks no longer reach progressBar or dlg
		// until onResume attaches them again.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);

	} 

	@Override
	protected void onDestroy() {

		super.onDestroy();

		unregisterForContextMenu(webView);

		// destroy() is called once and the field is then nulled, so nothing after this may use
		// webView.
		webView.destroy();
		webView = null;

	}

	private void funcReload()
	{
		// get URL from master datan and load 
		MasterDataReader mdr = new MasterDataReader(this);
		String url = mdr.getMasterString("web_url");

		webView.loadUrl(url);

		webView.setPadding(0, 0, 0, 0);

		// The scale is a percentage that fits the configured picture width to the screen width.
		webView.setInitialScale(getScale());

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(viewClient);
		webView.requestFocus();

	}

	// calculation default zoom factor
	private int getScale(){

		// real size display
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();         
		int width = display.getWidth();

		// normaldisplay from web (fix)
		MasterDataReader mdr = new MasterDataReader(this);
		// A master value that is not an integer throws NumberFormatException here.
		int picwidth = Integer.parseInt(mdr.getMasterString("web_picture_width"));

		// Example: screen 480 px, picture 320 px gives 1.5 × 100 = 150. intValue() truncates, so
		// 1.333 × 100 gives 133. A picture width of 0 gives Infinity, which intValue() turns into
		// Integer.MAX_VALUE.
		Double val = new Double(width) / new Double(picwidth);         
		val = val * 100d;         

		return val.intValue();
	}


	private class MyWebViewClient extends WebViewClient {
		
		public MyWebViewClient(Context c) 
		{
			String stemp = lsr.getLocalStringWithRm("msg_wait");

	        // Progress Dialog
			dlg = new ProgressDialog(c);
			dlg.setIndeterminate(true);
			dlg.setMessage(stemp);
		}		
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            // Progress Dialog, for the first page only: onPageFinished clears it
            if (dlg != null) {
            	dlg.show();
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // away progress dialog
            if (dlg != null) {
            	dlg.dismiss();
                // The dialog is made only once, in the constructor. Once dismissed and cleared, it
                // is never recreated.
                dlg = null;
            }
            
        }
   }
	
}
