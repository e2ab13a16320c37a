/*
 * Shows a web payment page in a full-screen WebView and returns its outcome to the calling
 * activity. onCreate posts the TOKEN and COID intent extras to a fixed address. The page reports
 * back through two script bridges: GPSDKInit only stores the token, coid, rrn and rcode it is
 * given, while GPSDK ends the activity at once with the values it passes. The close icon ends the
 * activity with whatever GPSDKInit stored last. Both paths go through codeResult, which packs the
 * four values into a JSON string under the SDKRESULT extra.
 */
package com.nordaro.gpclientsdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class SdkActivity extends Activity {

	String path = "";
	String ccbToken = "";
	String ccbCoid = "";
	/**
	 * These start as empty strings, so closing before any init callback returns four empty values.
	 */
	String codeResultToken = "";
	String codeResultCoid = "";
	String codeResultRrn = "";
	String codeResultRcode = "";
	ProgressBar pb;
	
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ccbToken = getIntent().getStringExtra("TOKEN");
		ccbCoid = getIntent().getStringExtra("COID");
		// Each value is URL-encoded; a missing extra is sent as the text "null".
		String dataParms = "TOKEN=" + Uri.encode(ccbToken) + "&COID=" + Uri.encode(ccbCoid);
		Log.i("GASHSDK", "token = " + ccbToken + " coid = " + ccbCoid);
		this.path = "https://api.eg.gashplus.com/GPSv2/GPSPay/SDKPay";
		
		
				
		// The WebView fills the parent, the spinner is centered over it, and the close icon is
		// pinned to the right edge. Views added later draw above earlier ones, so the icon stays
		// on top.
		RelativeLayout.LayoutParams proParams  =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams webViewParams  =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams closeIconParams  =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        RelativeLayout mRelativeLayout = new RelativeLayout(this);
        
		pb=new ProgressBar(SdkActivity.this);
        proParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        WebView webView = new WebView(this);
       
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        
        closeIconParams.setMargins(20, 12, 12, 20);
        ImageView imageView = new ImageView(this);
        
        imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
        imageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)  {
            	finishAndPassData();
                
            }
        });
        
        closeIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mRelativeLayout.addView(webView, webViewParams);
        mRelativeLayout.addView(pb, proParams);
        mRelativeLayout.addView(imageView, closeIconParams);
       
        setContentView(mRelativeLayout);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        } 
        
		
		
		// Cookies are accepted and synced before the page loads; onResume and onPause start and
		// stop the periodic sync.
		CookieSyncManager.createInstance(this);
		
		CookieManager.getInstance().setAcceptCookie(true);
		
		CookieSyncManager.getInstance().sync();
		
		
				pb.setVisibility(View.VISIBLE);
				
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				webView.getSettings().setJavaScriptEnabled(true);  

				// Two objects are exposed to page script under these names; only their
				// @JavascriptInterface methods can be called from it.
				webView.addJavascriptInterface(new InitTransactionResult(this), "GPSDKInit");
				
				webView.addJavascriptInterface(new TransactionResult(this), "GPSDK");
				
			    webView.setWebChromeClient(new WebChromeClient());
			    webView.setWebViewClient(new WebViewClient() {
			        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			        	
			            // A failed load is replaced with a blank page, leaving the close icon as
			            // the way out.
			            view.loadData(" ", "text/html", "UTF-8");
			        }
			        
			        @Override  
			        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			            Log.e("onReceivedSslError", "error = " + error.getPrimaryError());
			            // Any certificate problem cancels the load, so the page is not shown.
			            handler.cancel();
			        }  
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
				        return super.shouldOverrideUrlLoading(view, url);
				    }
			        public void onPageFinished(WebView view, String url) {
			        	// The spinner stays visible from the start of loading until a page
			        	// finishes.
			        	pb.setVisibility(View.GONE);
			        	CookieSyncManager.getInstance().sync();
			        }
			    });
			
			    // Sends the form body with a POST rather than a plain GET, so the token and coid
			    // travel in the request body.
			    webView.postUrl(path, EncodingUtils.getBytes(dataParms, "BASE64"));
	}
	
	private class InitTransactionResult {
	    InitTransactionResult(Context c) {
	    	
	       
	    }
	  
	    @JavascriptInterface
	    public void onInitTransactionResult(String token, String coid, String rrn,String rcode ) {
	        Log.i("onInitTransactionResult", "token = " + token + " coid = " + coid + " rrn = " + rrn + " rcode = " + rcode);
	        // An empty string leaves the earlier stored value in place, so a later callback only
	        // fills the fields it carries.
	        if (!token.isEmpty()) {codeResultToken = token;}
	        if (!coid.isEmpty()) {codeResultCoid = coid;}
	        if (!rrn.isEmpty()) {codeResultRrn = rrn;}
	        if (!rcode.isEmpty()) {codeResultRcode = rcode;}
	        
		}
	}
	
	private void finishAndPassData() {
		codeResult(codeResultToken, codeResultCoid, codeResultRrn, codeResultRcode);
	}
	public void codeResult(String token, String coid, String rrn, String rcode) {
		JSONObject dataObj = new JSONObject(); 
		 try {
			 dataObj.put("TOKEN", token);
			 dataObj.put("COID", coid);
			 dataObj.put("RRN", rrn);
			 dataObj.put("RCODE", rcode);
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
		 
		 // Result code 1 is used for both the close icon and the script callback, so only the JSON
		 // values differ between the two paths.
		 int resultCode = 1;
		 Intent resultIntent = new Intent();
		 resultIntent.putExtra("SDKRESULT", dataObj.toString());
		 
		 setResult(resultCode, resultIntent);
        
        finish();		
	}
	private class TransactionResult {
	    Context mContext;

	    TransactionResult(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void onTransactionResult(String token, String coid, String rrn,String rcode ) {
	        Log.i("onTransactionResult", "token = " + token + " coid = " + coid + " rrn = " + rrn + " rcode = " + rcode);
	        // Finishes at once with the page's values and ignores anything GPSDKInit stored.
	        codeResult(token, coid, rrn, rcode);
	        
		}
	}
	 @Override
	 public void onResume() {
	        super.onResume();
	        CookieSyncManager.getInstance().startSync();
	 }
	 
	 @Override  
	 protected void onPause() { 
		 super.onPause(); 
		 CookieSyncManager.getInstance().stopSync(); 
	 }

	 
	 
	  /**
	   * The empty body keeps the back key from closing the activity, so it ends only through the
	   * close icon or the GPSDK callback.
	   */
	  @Override
	  public void onBackPressed() {
		 
	  } 
}
