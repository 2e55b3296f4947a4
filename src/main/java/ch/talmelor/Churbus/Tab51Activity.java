/*
 * Shows the bundled info.html page in a zoomable WebView under a localized title, with a button
 * that closes the screen. onPause stops loading and removes the WebView's clients. onDestroy
 * destroys the WebView and clears the field.
 */
package ch.talmelor.Churbus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Tab51Activity extends Activity {
	private WebView webView;

	private LocalStringReader lsr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout51);
		lsr = new LocalStringReader(this);

		TextView tTitle = (TextView)findViewById(R.id.textView_51_title);
		Button btn1 = (Button)findViewById(R.id.button_51_revert);
		btn1.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					Tab51Activity.this.finish();
				}
			});
		tTitle.setText(lsr.getLocalStringWithRm("txt_info"));
		//Webview
		this.webView =  (WebView)findViewById(R.id.WebView51);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl("file:///android_asset/info.html");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterForContextMenu(this.webView);
		this.webView.destroy();
		this.webView = null;
	}

	/**
	 * Returns the screen width as a percentage of the configured picture width, for example 720
	 * and 480 give 150; the Double division keeps the fraction until intValue truncates it.
	 */
	private int getScale(){
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth(); 
		MasterDataReader mdr = new MasterDataReader(this);
		int picwidth = Integer.parseInt(mdr.getMasterString("web_picture_width"));
		Double val = new Double(width)/new Double(picwidth);
		val = val * 100d;
		return val.intValue();
	}
	
}
