/*
 * Runs an in-app WebView browser that gathers candidate download links while the user browses,
 * then checks them and lists them so one can be opened in MainTabActivity. Links come from four
 * places: the download listener, the navigation and resource-load callbacks, a page script that
 * reads the first video element's source, and a background thread that fetches text responses and
 * scans them for URLs. URLs of a matching type go straight into foundUrls, while other
 * non-resource URLs wait in pendingUrls for the parser thread or for VideoUrlChecker. parseState
 * coordinates this work: 0 is idle, 1 means the parser thread is running, and 2 means the final
 * check is running, which also ends the parser loop. The download button is shown whenever
 * foundUrls holds anything.
 */
package com.pe.videodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pe.videodownloader.adapter.LinkAdapter;
import com.pe.videodownloader.data.DownloadHistoryDao;
import com.pe.videodownloader.download.VideoUrlChecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

public class BrowserDetectActivity extends Activity {
	
	WebView webView;
	ImageView addDownloadButton, goButton, clearButton, backButton;
	EditText urlEditText;
	LinearLayout youtubeBox;
	/**
	 * Substring that blocks detection: navigating to a host containing it sends the browser back
	 * to the start page, and resource loads are ignored while the address bar text contains it.
	 */
	private String hostFilter = "youtube";
	/**
	 * Synchronized because the parser thread and the JavaScript bridge can add to it off the UI
	 * thread; containsUrl takes the same lock to scan it.
	 */
	private List<String> foundUrls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Only ever cleared here; the dialog's filter works on a local list of the same name, which
	 * shadows this field.
	 */
	private List<String> fileUrls = new ArrayList<String>();
	/**
	 * Free-heap bound in bytes (4 MiB); a touch with this much free memory or less starts a
	 * background garbage collection.
	 */
	private long memoryThreshold = 4194304L;
	TextView backToBrowserButton;
	private AdView adView;
	/**
	 * URLs not yet known to be media. The parser thread consumes them from the front, and
	 * processPendingUrls hands whatever is left to VideoUrlChecker.
	 */
	private List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());
	int parseState = 0;
	int processedCount = 0;
	/**
	 * Keeps showDownloadDialog from opening a second dialog; the back press, the download button
	 * and every dismissal path clear it.
	 */
	boolean dialogShowing = false;
	String lastUrl = "";
	private DownloadHistoryDao downloadHistoryDao;
    @SuppressLint("JavascriptInterface")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadHistoryDao = new DownloadHistoryDao();
        setContentView(R.layout.browser_detect_activity);
        backToBrowserButton = (TextView) findViewById(R.id.btnBackToBrowser);
    	youtubeBox = (LinearLayout) findViewById(R.id.boxYoutube);
    	
        // The launching Intent must carry extras. A null "url" throws inside the try below and is
        // swallowed, so no page is loaded.
        Bundle extras = this.getIntent().getExtras();
        String url= extras.getString("url");
        
        adView = (AdView) findViewById(R.id.adView);
        // Paid users get neither the ad nor the footer; any failure during ad setup is ignored so
        // the browser still opens.
        try{
	        if(FileUtils.isPaidVersion(this)){
	        	System.out.println("BrowserDetectActivity: paid");
        		adView.setVisibility(View.GONE);
	            findViewById(R.id.boxFooter).setVisibility(View.GONE);
	        }else{
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);
	        }
        }catch(Exception e){}
        
        webView = (WebView) findViewById(R.id.webView); 
        addDownloadButton = (ImageView) findViewById(R.id.btnAddDownload); 
        goButton = (ImageView) findViewById(R.id.btnGo); 
        clearButton = (ImageView) findViewById(R.id.btnClear); 
        backButton = (ImageView) findViewById(R.id.btnBack); 
        urlEditText = (EditText) findViewById(R.id.txtURLSearch); 
        
        // JavaScript must be on, or extractVideoSource's script never runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        // Below API 17 page script could reach every public method of the bridge, getClass() too, so
        // there the page gets none and the video source script (extractVideoSource) reports nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
		
        try{webView.setWebChromeClient(new WebChromeClient() {});}catch(Exception e){}
		// Downloads the page starts are never performed; a URL that matches a file type is only
		// recorded as a link.
		webView.setDownloadListener(new DownloadListener() {  
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                    long contentLength) {
                if ((FileTypeFilter.matchesFileType(url))) {
                	if(!containsUrl(url)){
                		foundUrls.add(url);
                	}
                }
            }
        }); 
		
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// On each finger lift the video source is read again. The script answer arrives
            	// asynchronously, so the button check just below sees only links found earlier.
            	if(event.getAction() == MotionEvent.ACTION_UP){
            		
            		extractVideoSource();
            		
                	if(foundUrls.size()>0){
                		if(addDownloadButton.getVisibility() == View.GONE){
                			addDownloadButton.setVisibility(View.VISIBLE);
                		}
                	}
                	
            	}
                // Runs for every touch event, not just the lift.
                try{
		        	final Runtime runtime = Runtime.getRuntime();
		        	long freeSize = runtime.freeMemory(); 
		        	System.out.println("freeSize: "+freeSize);
				if (freeSize <= memoryThreshold) {  
		            	    new Thread(new Runnable() {
		            	        public void run() {
		            	        	runtime.gc();
		            	        }
		            	    }).start();
		            	}
				}catch(Exception e){}
                // Returning false leaves the touch to the WebView, so scrolling and link taps
                // still work.
                return false;
            }
        });
        
		PageWebViewClient pageClient = new PageWebViewClient();
        webView.setWebViewClient(pageClient);
        
        try{
	        if(url.equals("")){
	        	urlEditText.setText("http://www.google.com");
	        	webView.loadUrl("http://www.google.com");
	        }else{
	        	
				if (url.startsWith("http")){
		    		urlEditText.setText(url);
		    		webView.loadUrl(url);
		    	}else{
		    		webView.loadUrl("http://www.google.com/#q="+url);
		    	}
	        }
        }catch(Exception e){}
	
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	loadTypedUrl();
        	}
        });
		
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Drops the found links but leaves pendingUrls and the download button's
            	// visibility as they are.
            	foundUrls.clear();
            	urlEditText.setText("");
            	clearButton.setVisibility(View.GONE);
        	}
        });
        
        addDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Resetting the flag first lets a new dialog open even if one was still counted as
            	// showing.
            	dialogShowing = false;
            	processPendingUrls();
        		}
        });
        
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action loads the page; returning false for other actions leaves them
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                	loadTypedUrl();
                    handled = true;
                }
                return handled;
            }
        });
        
        urlEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override
            public void afterTextChanged(Editable s) {
            	if(urlEditText.getText().toString().equals("")){
            		clearButton.setVisibility(View.GONE);
            	}else{
            		clearButton.setVisibility(View.VISIBLE);
            	}
            }
        });
        
        
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	BrowserDetectActivity.this.onBackPressed();
        	}
        });
        
        youtubeBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	youtubeBox.setVisibility(View.GONE);
        	}
        });
        
    }
    
    @Override
    public void onBackPressed() {
    	dialogShowing = false;
    	
		try{
	    	webView.stopLoading();
		}catch(Exception e){}
    	
    	try{
	    	if(webView.canGoBack()){
	    		webView.goBack();
	    	}else{
	        	super.onBackPressed();
	    	}
    	}catch(Exception e){
            super.onBackPressed();
    	}
    }
    
    /**
     * Shows a loading dialog, which onPageFinished or onDestroy dismisses, and resets the found
     * links before loading. Text that FileUtils.isUrl rejects becomes a query with spaces turned
     * into '+', so "funny cats" loads ...#q=funny+cats.
     */
    private void loadTypedUrl(){
    	LoadingDialogHelper.showDialog(this, true);
    	FileUtils.hideKeyboard(this, urlEditText);
    	foundUrls.clear();
    	addDownloadButton.setVisibility(View.GONE);
		try{
			if(FileUtils.isUrl(urlEditText.getText().toString())){
	        	webView.loadUrl(urlEditText.getText().toString());
	    	}else{
	    		webView.loadUrl("http://www.google.com/#q="+urlEditText.getText().toString().replace(" ", "+"));
	    	}
		}catch(Exception e){}
    }
    
	
	/**
	 * Exposed to page script under the name "Android". Methods marked JavascriptInterface are
	 * called on a WebView background thread, not the UI thread.
	 */
	public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            context = c;
        }

        @SuppressWarnings("unused")
        @android.webkit.JavascriptInterface
        public void addURL(String text) {
        	// Receives the video source sent by the fallback script in extractVideoSource.
        	addVideoUrl(text);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onError(String text) {
        	// Script errors are only logged.
        	System.out.println("toast_error: "+text);
        }

        @JavascriptInterface
        public void showHTML(String html) {}
    }
	
	private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A new navigation drops the queued URLs and sets parseState to 0. A parser loop that
        	// is still running then stops after its current fetch, and the next onLoadResource can
        	// start a fresh one.
        	pendingUrls.clear();
        	parseState = 0;
        	try{
	        	if(url.startsWith("http")){
					if ((FileTypeFilter.matchesFileType(url))) {
						if(!containsUrl(url)){
	                		foundUrls.add(url);
	                	}
					}
					
					urlEditText.setText(url);
					// The host is read back from the address bar, which was just set to url. A
					// malformed URL throws here, the exception is swallowed, and the button check
					// below still runs.
					URL  receivedURL = new URL(urlEditText.getText().toString());
		            String host = receivedURL.getHost();
		            if(!host.contains(hostFilter)){
						// URLs containing "videoplayback" count as media whatever their file type;
						// other URLs that are not static resources are queued for fetching.
						if(url.contains("videoplayback")){
							if(!containsUrl(url)){
		                		foundUrls.add(url);
		                	}
						}else{
		        			if ((FileTypeFilter.matchesFileType(url))) {
		        				if(!containsUrl(url)){
			                		foundUrls.add(url);
			                	}
		        			}else {
		        				if(!ResourceFilter.isResource(url.toLowerCase())){
		        					pendingUrls.add(url);
		        				}
		        			}
						}
		            }else{
						// A blocked host is never loaded: the start page loads in its place, a
						// notice is shown, and returning true cancels the requested navigation.
						urlEditText.setText("http://www.google.com");
						webView.loadUrl("http://www.google.com");
						youtubeBox.setVisibility(View.VISIBLE);
						return true;
		            }
        		}
        	}catch(Exception e){}
        	
        	if(foundUrls.size()>0){
        		if(addDownloadButton.getVisibility() == View.GONE){
        			addDownloadButton.setVisibility(View.VISIBLE);
        		}
        	}else{
        		if(addDownloadButton.getVisibility() == View.VISIBLE){
        			addDownloadButton.setVisibility(View.GONE);
        		}
        	}
            // The default result lets the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            urlEditText.setText(url);
            // Links from the previous page are discarded, so the only link that can survive here
            // is the page URL itself, if it matches a file type.
            foundUrls.clear();
            pendingUrls.clear();
            if ((FileTypeFilter.matchesFileType(url))) {
            	System.out.println("httpLink: "+url);
            	
        		if(!containsUrl(url)){
            		foundUrls.add(url);
            	}
            }
        	if(foundUrls.size()>0){
        		if(addDownloadButton.getVisibility() == View.GONE){
        			addDownloadButton.setVisibility(View.VISIBLE);
        		}
        	}else{
        		if(addDownloadButton.getVisibility() == View.VISIBLE){
        			addDownloadButton.setVisibility(View.GONE);
        		}
        	}
        }
        
        @Override
        public void onLoadResource (WebView view, String url){
        	super.onLoadResource(view, url);
        	try{
        		System.out.println("httpLinkonLoadResource: "+url);
        		// Called for every sub-resource. While the address bar contains hostFilter,
        		// nothing is recorded.
        		if(url.startsWith("http") && !urlEditText.getText().toString().contains(hostFilter)){
                    	if(url.contains("videoplayback")){
                    		if(!containsUrl(url)){
	                    		foundUrls.add(url);
	                    	}
                    	}else{
	            			if ((FileTypeFilter.matchesFileType(url))) {
	            				System.out.println("httpLinkonLoadResourceValid: "+url);
	                    		if(!containsUrl(url)){
		                    		foundUrls.add(url);
		                    	}
	            			}else if(!ResourceFilter.isResource(url.toLowerCase())&&!AdsFilter.isAd(url)) {
	            				pendingUrls.add(url);
	            				System.out.println("httpLinkonLoadResourceValid_Parse: "+url);
	            			}
                    	}
	            	// A parser thread starts only while parseState is 0. During a run (1) or the
	            	// final check (2), new URLs just wait in pendingUrls.
	            	if(parseState==0){
		        		startUrlParsing();
	        		}
        		}
        	}catch(Exception e){}
        	if(foundUrls.size()>0){
        		if(addDownloadButton.getVisibility() == View.GONE){
        			addDownloadButton.setVisibility(View.VISIBLE);
        		}
        	}
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ends the loading dialog shown by loadTypedUrl.
            LoadingDialogHelper.dismissDialog();
            if(url.startsWith("http")){
	            if ((FileTypeFilter.matchesFileType(url))) {
	            	
	            	System.out.println("httpLink: "+url);
	            	
	        		if(!containsUrl(url)){
	            		foundUrls.add(url);
	            	}
	            }
            
				// The page's own URL is queued too, so the parser or the checker also examines the
				// page's HTML.
				if (!ResourceFilter.isResource(url.toLowerCase())) {
					pendingUrls.add(url);
				}
	            extractVideoSource();
            }
            
            urlEditText.setText(url);
        	if(foundUrls.size()>0){
        		if(addDownloadButton.getVisibility() == View.GONE){
        			addDownloadButton.setVisibility(View.VISIBLE);
        		}
        	}else{
        		if(addDownloadButton.getVisibility() == View.VISIBLE){
        			addDownloadButton.setVisibility(View.GONE);
        		}
        	}
        }
        
    }
	    
    private void addVideoUrl(String videoUrl) {
    	if ((videoUrl != null)&&!videoUrl.equals("null")) {
    		videoUrl = videoUrl.replace("\"", "");
			System.out.println("URLVIDEO: "+videoUrl);
        	
    		if(!containsUrl(videoUrl)){
        		foundUrls.add(videoUrl);
        	}
        	
        	if(foundUrls.size()>0){
        		if(addDownloadButton.getVisibility() == View.GONE){
        			addDownloadButton.setVisibility(View.VISIBLE);
        		}
        	}
    	}
    }
    
    /**
     * Linear scan under the list's own lock, so an add from another thread cannot shift indices
     * during the scan.
     */
    private boolean containsUrl(String url){
    	boolean found = false;
    	synchronized(foundUrls){
	        for(int i=0;i<foundUrls.size();i++){
	        	if(foundUrls.get(i).equals(url)){
	        		found = true;
	        		break;
	        	}
	        }
    	}
    	return found;
    }
    
    /**
     * Opens a full-screen dialog whose list is filled by a background filter over a snapshot of
     * foundUrls. Every way of closing the dialog clears the links and the flag; picking an item
     * also leaves this screen.
     */
    private void showDownloadDialog(){
        if(dialogShowing == false ){
        	dialogShowing = true;

        	try{
	            final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            
	            dialog.setContentView(R.layout.file_download_dialog);
	
	            // The dismiss listener also runs after an item pick, so the download button ends
	            // up hidden on that path as well.
	            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                    	foundUrls.clear();
	                    	fileUrls.clear();
	                    	dialogShowing = false;
	                    	addDownloadButton.setVisibility(View.GONE);
	                    }
	            });
	            
	            Window dialogWindow = dialog.getWindow();
	            WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
	            
	            wlp.gravity = Gravity.CENTER;
	            dialogWindow.setAttributes(wlp);
	            
	            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	            
	            dialog.show();
	            
	            final ListView linkListView 			= (ListView) dialog.findViewById(R.id.lvFile);
	            ImageButton closeImageButton			= (ImageButton) dialog.findViewById(R.id.btnClose);
	            
	            
	            linkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                	openInMainTab((String) parent.getItemAtPosition(position));
						dialog.dismiss();
						foundUrls.clear();
						fileUrls.clear();
						dialogShowing = false;
	                }
	            });
	            
	            closeImageButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    dialog.dismiss();
						foundUrls.clear();
						fileUrls.clear();
						dialogShowing = false;
						addDownloadButton.setVisibility(View.GONE);
	            	}
	            });
	            
	           
				// The filter below works on its own copy, which closing the dialog meanwhile leaves alone.
				final List<String> fileUrls = new ArrayList<String>(foundUrls);
	        	new AsyncTask<Void, Void, Void>() {
					
		    	    protected Void filterFileUrls(Void... voids) {
		    	    	for(int i=0;i<fileUrls.size();i++){
	                        String url = fileUrls.get(i);
		        			System.out.println("fileExt: "+"url: "+url);
		        			if(url.startsWith("http")){
							}else{
								fileUrls.remove(i);
								i--;
							}
		    	    	}
		    	    	
		    	    	// Removes duplicates through a HashSet, which gives up the collected
		    	    	// order, so the dialog lists links in no set order.
		    	    	Set<String> urlHashSet = new HashSet<String>();
		    	    	urlHashSet.addAll(fileUrls);
		    	    	fileUrls.clear();
		    	    	fileUrls.addAll(urlHashSet);
		    	    	return null;
		    	    }

		    	    // Called from onPostExecute on the UI thread. An empty result shows a toast
		    	    // but leaves the empty dialog open.
		    	    protected void showFileList(final Void voids) {
		        		super.onPostExecute(voids);
	                    
		        		LinkAdapter fileAdapter = new LinkAdapter(BrowserDetectActivity.this, (new ArrayList<String>(fileUrls)).toArray());
	                    linkListView.setAdapter(fileAdapter);

		        		if(fileAdapter.getCount() == 0){
	                        Toast.makeText(BrowserDetectActivity.this, getString(R.string.no_link_to_download), Toast.LENGTH_SHORT).show();
	                    }
		        		
		    	    }
		    	    
		    	    @Override
		    	    protected Void doInBackground(Void... params) {
		    	        return filterFileUrls(params);
		    	    }

		    	    @Override
		    	    protected void onPostExecute(Void result) {
		    	    	showFileList(result);
		    	    }
	        	}.execute();
	        	
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        
        }
	}
    
    /**
     * The chosen link travels as the Intent's data. CLEAR_TOP closes activities above an existing
     * MainTabActivity in its task, and finish() closes this browser.
     */
    private void openInMainTab(String url){
    	Intent i = new Intent(BrowserDetectActivity.this, MainTabActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setData(Uri.parse(url));
		BrowserDetectActivity.this.startActivity(i);
		this.finish();
    }
    
    @Override
    protected void onDestroy() {
    	// The page's spinner goes with the screen: a stopped load never reports its end.
    	LoadingDialogHelper.dismissDialog();
    	try{
			// After this block webView is null, so later calls such as those in onBackPressed
			// throw and fall into their catch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.stopLoading();
				webView.onPause();
				webView.clearHistory();
				webView.clearCache(true);
				webView.loadUrl("about:blank");
				webView.freeMemory();
				webView.removeAllViews();
				webView.destroy();
	            webView = null;
			}
    		
    	}catch(Exception e){}
        super.onDestroy();
    }
    
    /**
     * The Handler binds to the calling thread's looper, here the UI thread via onLoadResource.
     * Messages from the parser thread therefore update the download button on the UI thread.
     */
    private void startUrlParsing(){
		final Handler linkFoundHandler = new Handler(new Handler.Callback() {
			  @Override
			  public boolean handleMessage(Message msg) {
	        		if(foundUrls.size()>0){
		        		if(addDownloadButton.getVisibility() == View.GONE){
		        			addDownloadButton.setVisibility(View.VISIBLE);
		        		}
	        		}
					  return false;
			  }
		});
      	
    	Thread parserThread = new Thread(new Runnable() {
    	    public void run() {
	        	// parseState is set to 1 below, before the thread starts, so onLoadResource cannot
	        	// start a second parser before this one runs.
	        	if(parseState == 0){
	        		parseState = 1;
	        	}

                try{
	                    int urlCount = pendingUrls.size();
	                    // Always fetches the front of pendingUrls. The loop ends when the queue is
	                    // empty or when parseState leaves 1, which happens on navigation (0) and
	                    // during the final check (2).
	                    while ((urlCount>0)&&(parseState == 1)) {
	                        String sourceUrl = pendingUrls.get(0);
	                        
	                        System.out.println("URLParsing: "+"tempUrls.get(j): "+sourceUrl);
	                        
	                        Response response = null;
	                        try{
	            			Request request = new Request.Builder()
		        		      .url(sourceUrl)
		        		      .build();
	
	            			response = VideoDownloaderApplication.httpClient.newCall(request).execute();
	            			
	            			String contentType = response.header("Content-Type");
	            			if(contentType != null){
	            				contentType = contentType.toLowerCase();
	            			}
	            			// Text bodies are read in full, with lines joined without separators,
	            			// and scanned by FileUtils.extractUrls. A video content type makes
	            			// sourceUrl itself a link. Other content types are ignored.
	            			if(	contentType != null &&
	            				(contentType.contains("html") ||
	            				 contentType.contains("json") ||
	            				 contentType.contains("css") ||
	            				 contentType.contains("javascript"))){

	                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()), 4096);
	
	                        StringBuilder html = new StringBuilder();
	                        for (String line; (line = reader.readLine()) != null; ) {
	                        	html.append(line);
	                        }
	                        reader.close();
	                        
	                        String htmlString = html.toString();
	                        if(!htmlString.equals("")){
	                        	List<String> tempUrls = FileUtils.extractUrls(htmlString);
	                        	if(tempUrls != null){
	                                for(int j=0;j<tempUrls.size();j++){
	                                	System.out.println("tempUrls.get(j): "+tempUrls.get(j));
	
	                                	if(tempUrls.get(j).startsWith("http")){
	                                		if ((FileTypeFilter.matchesFileType(tempUrls.get(j)))) {
	                                			if(!containsUrl(tempUrls.get(j))){
		                                    		foundUrls.add(tempUrls.get(j));
	                                			}
	                                    	}
	                                	}
	                                }
	                                tempUrls.clear();
	                                linkFoundHandler.sendEmptyMessage(0);
	                        	}
	                        }
	            			}else if(contentType != null &&
	            					contentType.contains("video")&&
		            				!containsUrl(sourceUrl)){
    	                		foundUrls.add(sourceUrl);
    	                		linkFoundHandler.sendEmptyMessage(0);
            				}
	                        }catch(Exception e){
	                        }finally{
	                        	// The response is closed on every path, including failed reads.
	                        	if(response != null) response.close();
	                        }
	            			
	                        // The URL is removed even when the fetch failed, so a failing URL is
	                        // not retried in a loop. If a navigation already cleared the list,
	                        // this does nothing.
	                        pendingUrls.remove(sourceUrl);
                            urlCount = pendingUrls.size();
                            System.out.println("urlPagesSize: "+urlCount);
	                    }
	                }catch(Exception e){}
                
	        	// The reset happens only from 1, so a 2 set by processPendingUrls outlives this
	        	// thread.
	        	if(parseState == 1){
            		parseState = 0;
	        	}
    	    }
    	});
    	parseState = 1;
    	parserThread.start();
    }
    
    /**
     * Setting parseState to 2 ends the parser loop. Queued and found URLs are merged into one
     * snapshot, foundUrls is emptied, and each URL goes to VideoUrlChecker with the shared
     * foundUrls and a handler.
     */
    private void processPendingUrls(){
        parseState = 2;

        ProgressDialogHelper.showDialog(this, false);
    	processedCount = 0;
		
        final List<String> urlPages = new ArrayList<String>(pendingUrls);
		urlPages.addAll(foundUrls);
		foundUrls.clear();
		
		final int count = urlPages.size();
        System.out.println("countProcessExtractURL:"+"urlPages: "+count);
        if(count>0){
			// Counts the handler's messages and treats the count-th one as completion: with 4
			// URLs, progress reads 25, 50, 75, then 100, and the dialog or a toast follows.
			final Handler checkedHandler = new Handler(new Handler.Callback() {
				  @Override
				  public boolean handleMessage(Message msg) {
	                    	processedCount++;

							if(count > 0) {
								int progress = processedCount * 100 / count;
								ProgressDialogHelper.setDialogProgress(progress);
							}
	                    
	                    	System.out.println("countProcessExtractURL: "+processedCount);
	                    	if(processedCount >= count){
								VideoUrlChecker.shutdown();
	
	                    		ProgressDialogHelper.dismissDialog();
	            				if(foundUrls.size()>0){
	            		        	showDownloadDialog();
	            				}else if(foundUrls.size()==0){
		                            Toast.makeText(BrowserDetectActivity.this, getString(R.string.no_link_to_download), Toast.LENGTH_SHORT).show();
	            				}
	            		        parseState = 0;
	                    	}
					  return false;
				  }
				});
	        	
				for(int i=0;i<urlPages.size();i++){
                    System.out.println("URLReparing: "+urlPages.get(i));
					VideoUrlChecker.collectVideoUrl(urlPages.get(i), foundUrls, checkedHandler);
				}
				urlPages.clear();
				pendingUrls.clear();
        }else{

			// With nothing to check, the dialog opens on an empty list and its filter shows the
			// no-link toast.
			ProgressDialogHelper.dismissDialog();

        	showDownloadDialog();

        }
    }
    
    private void extractVideoSource(){
		// From KitKat on, evaluateJavascript returns the src of the first video's first source
		// element, or else the video's own src, to the callback. The leading "javascript:" parses
		// as a statement label and has no effect inside the function.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			StringBuilder builder = new StringBuilder();
            builder.append("javascript:try{");
            builder.append("var video  = document.getElementsByTagName('video'); ");
            builder.append("var currentSrc=''; ");
            builder.append("try{ ");
            builder.append("var sources  = video[0].getElementsByTagName('source');");
            builder.append("currentSrc = sources[0].src ;");
            builder.append("}catch(error1){} ");
            builder.append("if(!currentSrc){");
            builder.append("currentSrc = video[0].src ;");
            builder.append("}");
            builder.append(" return currentSrc;");
            builder.append("}catch(error){}");
            webView.evaluateJavascript("(function() { " + builder.toString() + " })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String html) {
                    onScriptResult(html);
                }

                public void onScriptResult(String html) {
                	addVideoUrl(html);
                }
            });
		}else {
            // Before KitKat the script runs as a javascript: URL and reports through
            // Android.addURL, which reaches Java only when the bridge was registered.
            StringBuilder builder = new StringBuilder();
            builder.append("javascript:try{");
            builder.append("var video  = document.getElementsByTagName('video'); ");
            builder.append("var currentSrc=''; ");
            builder.append("try{ ");
            builder.append("var sources  = video[0].getElementsByTagName('source');");
            builder.append("currentSrc = sources[0].src ;");
            builder.append("}catch(error1){} ");
            builder.append("if(!currentSrc){");
            builder.append("currentSrc = video[0].src ;");
            builder.append("}");
            builder.append("Android.addURL");
            builder.append("(");
            builder.append(" currentSrc ");
            builder.append(")}catch(error){Android.onError(error.message);}");
            webView.loadUrl(builder.toString());
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		VideoDownloaderApplication.getInstance().trackScreen("Browser Screen Screen");
	}

}
