/*
 * Shows one mail message using two web views. messageWeb loads the webmail page, runs scripts
 * taken from jsInterface and receives rcmail commands from the buttons, volume keys and swipes.
 * bodyWeb shows only the body HTML, which the receiver registered in onResume reads back from
 * jsInterface. The flags loadImages, reloadBody, replyPending and disposed link click handlers to
 * the page-finished callbacks that run later. Short notices queue up and take turns in
 * countDisplay, and attachments download by one of three methods chosen by
 * Settings2.downloadManager.
 */
package jalneria.roundcube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class messageActivity extends Activity {

	/**
	 * messageWeb holds the full webmail page and runs the injected scripts; bodyWeb renders only
	 * the extracted message HTML and handles link clicks and downloads.
	 */
	private WebView messageWeb, bodyWeb;
	private final Activity activity = this;
	private ProgressBar progressBar;
	/**
	 * One bridge serves both views: the outer object is exposed to messageWeb as "android" and an
	 * inner Commands instance to bodyWeb as "rcmail".
	 */
	private final JavascriptBridge jsInterface = new JavascriptBridge(this); 
	/**
	 * Consumed by onActivityResult and reset to null there, so a single chooser result is
	 * delivered at most once.
	 */
	private ValueCallback<Uri> uploadCallback;
	/**
	 * loadImages marks a pending load-images command, and reloadBody asks bodyWeb for one reload
	 * after its next load. replyPending blocks repeat reply or forward clicks until the next
	 * messageWeb load. disposed makes messageWeb page finishes do nothing from clearMessage until
	 * onStart.
	 */
	private Boolean loadImages = false, reloadBody = false, replyPending = false, disposed = false;
	private LinearLayout adContainer;
	private com.facebook.ads.AdView adView;
    private WebView adWebView;
	private final Context context = this;	
	private final messageActivity self = this;
	private ImageButton back,delete, reply, reply_all, forward, move, reply2, reply_all2, forward2, first, prev, next, last;
	private TextView countDisplay;
	/**
	 * charset starts from Settings2.encoding and the encoding dialog replaces it. title holds the
	 * page title after any "::" and is also used as the SMS recipient. rcmCountDisplay is the last
	 * known position text, shown again once notices end.
	 */
	private String charset = Settings2.encoding, title = "", rcmCountDisplay=""; 
	private Button show_content;
	private final Handler handler = new Handler();
	/**
	 * True while a notice is on screen and its 3-second timer is pending; while it is true,
	 * enqueueNotice only appends.
	 */
	private boolean displaying = false;
	private BroadcastReceiver receiver;
	/**
	 * Notices waiting their turn, shown first in, first out.
	 */
	private final List<String> pending = new ArrayList<String>();
	private RelativeLayout toolbar;
	
	@SuppressLint({"SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings2.applyTheme(this, true);
		setContentView(R.layout.message);
		// Publishes this instance through a static field so code outside the activity can reach
		// it.
		RoundcubeSupport.messageActivity = this;
		
		toolbar = (RelativeLayout) findViewById(R.id.toolbar2);
		progressBar = (ProgressBar) findViewById(R.id.webprogress);
		messageWeb = (WebView) findViewById(R.id.web1);
		bodyWeb = (WebView) findViewById(R.id.web2);
        adWebView = (WebView) findViewById(R.id.adWeb);
		adContainer = (LinearLayout) findViewById(R.id.adViewFB);
		back = (ImageButton) findViewById(R.id.back);
		reply = (ImageButton) findViewById(R.id.reply);	
		reply_all = (ImageButton) findViewById(R.id.reply_all);	
		forward = (ImageButton) findViewById(R.id.forward);	
		delete = (ImageButton) findViewById(R.id.delete);
		move = (ImageButton) findViewById(R.id.move);
		reply2 = (ImageButton) findViewById(R.id.reply2);	
		reply_all2 = (ImageButton) findViewById(R.id.reply_all2);	
		forward2 = (ImageButton) findViewById(R.id.forward2);	
		countDisplay = (TextView) findViewById(R.id.rcmcountdisplay);	
		first = (ImageButton) findViewById(R.id.page_first);	
		prev = (ImageButton) findViewById(R.id.page_prev);	
		next = (ImageButton) findViewById(R.id.page_next);	
		last = (ImageButton) findViewById(R.id.page_last);	
		show_content = (Button) findViewById(R.id.show_content);
		
		messageWeb.getSettings().setJavaScriptEnabled(true);
		
		// The user agent is replaced only when the account gives a non-empty one. Any exception
		// while reading the account is only logged and the default agent stays.
		try {
			if (Settings2.getCurrentAccount().userAgent.length()>0)
				messageWeb.getSettings().setUserAgentString(Settings2.getCurrentAccount().userAgent);
		} catch (Exception e) {
			RoundcubeSupport.logDebug("web1.setUserAgentString error");
		}
		messageWeb.addJavascriptInterface(jsInterface, "android");

		bodyWeb.getSettings().setJavaScriptEnabled(true);  
		bodyWeb.getSettings().setBuiltInZoomControls(true);
		jsInterface.messageCount = -1;	
	
		// Body scripts that call rcmail.* reach the Commands object instead of a webmail client,
		// because bodyWeb loads bare HTML rather than the webmail page.
		bodyWeb.addJavascriptInterface(jsInterface.new Commands(), "rcmail");
		
		// setAcceptThirdPartyCookies exists only from Lollipop on, so older systems skip it.
		if (RoundcubeSupport.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
		    CookieManager.getInstance().setAcceptThirdPartyCookies(bodyWeb, true);
		}
		

		messageWeb.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, description);	
				progressBar.setVisibility(View.INVISIBLE);	
			}
			
			@Override
			public void onPageFinished(WebView view, final String url) { 
				// disp only changes the debug log text for a page that finishes after
				// clearMessage.
				String disp = "";
					
				if (disposed)
					disp = "finished.";
				
				RoundcubeSupport.logDebug("message.web1.onPageFinished." + (replyPending ? "reply." : disp) + url);								
				
				// The checks run in a fixed order. An HTML data URL closes the activity, and
				// "data:," URLs return before the disposed check. Neither case ever leads to the
				// compose hand-off or to the script injection below.
				if (url.contains("data:text/html")) {
					RoundcubeSupport.logDebug("message.web.onPageFinished.finish");
					finish();
					return;
				}					
				
				if (url.contains("data:,")) {
					RoundcubeSupport.logDebug("message.web.onPageFinished.skipping...");		
					return;						
				}
				
				if (disposed)
					return;

				// The page that has just loaded is the one opened by a reply, reply-all or forward
				// click. Its URL becomes the server URL for urlActivity, and this activity clears
				// itself and closes. The flag is cleared first so a later finish cannot start
				// compose a second time.
				if (replyPending) {
					replyPending = false;
					RoundcubeSupport.serverUrl = url;	
					RoundcubeSupport.connected = true;
					RoundcubeSupport.mailtoAddress = "";
					clearMessage();
					startActivity(new Intent(context, urlActivity.class));	
					activity.finish();					
				} else {
					// Each normal page load gets the extraction script again, so moving to another
					// message refreshes what jsInterface holds. The progress bar shown by the
					// click handlers is hidden here.
					messageWeb.loadUrl("javascript:" + jsInterface.getMessage());	
					progressBar.setVisibility(View.INVISIBLE);
					// A finished load while loadImages is set becomes a one-shot reloadBody, which
					// bodyWeb's onPageFinished consumes.
					if(loadImages)
						reloadBody = true;
					loadImages = false;
				}

			}				
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				RoundcubeSupport.showSslDialog(context, handler);
			}
			
		});

		messageWeb.setWebChromeClient(new WebChromeClient() {
			@Override  
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {      
		        // Page alerts appear as a toast and also hide the progress bar.
		        RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, message);
				progressBar.setVisibility(View.INVISIBLE);
				return true;  
		    } 

			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);   
			}
			
			@Override  
			public void onReceivedTitle(WebView view, String title) {
				if (null == title)
					return;
				if (title.length() == 0)
					return;
				
				// Only the part after the first "::" is kept. For example, "Webmail :: Re: Hi"
				// becomes " Re: Hi", leading space included.
				messageActivity.this.title = title;
				int index = messageActivity.this.title.indexOf("::");
				if (index > -1)
					messageActivity.this.title = messageActivity.this.title.substring(index + 2);
				setTitle(messageActivity.this.title);
			}  
						
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Console output also drives behaviour. A TypeError or a logged command("list")
				// closes the activity, and the "Unexpected token u" error is silently ignored.
				// Other errors are shown as a toast, and set_rowcount lines update the position
				// text.
				String message = consoleMessage.message();
				
				if (message == null)
					return true;

				RoundcubeSupport.logDebug("message.web1.onConsoleMessage." +  message);																			
				
				if(message.contains("Uncaught TypeError")) {
					activity.finish();
					return true;
				}
				
				if(message.contains("command(\"list\")")) {
					activity.finish();
					return true;
				}
				
				
				if(message.contains("Uncaught SyntaxError: Unexpected token u")) {				
					return true;
				}
				
				if (message.contains("Error")) {	
					RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, "message.web1.onConsoleMessage.Error " + message);												
					return true;
				}				
				
				int offset =message.indexOf("set_rowcount");
				if (offset > -1) {				
					// The offset of 14 skips "set_rowcount" (12 characters) plus two more. For
					// rcmail.set_rowcount("3 of 10"), rc begins at 3 of 10"); and the cut at the
					// first quote leaves 3 of 10.
					String rc = message.substring(offset + 14, message.length());
					
					String patt = "\"";
					offset = rc.indexOf(patt);
					if (offset > -1) {
						rc = rc.substring(0, offset);
						RoundcubeSupport.logDebug("set_rowcount." +  rc);							        
						rcmCountDisplay = rc;
						countDisplay.setText(rc);
					}
				}
				return true;
			}
		});

		final WebViewClient wvc = new WebViewClient() {  

			@Override  
		    public void onPageFinished(WebView view, String url) {    
				RoundcubeSupport.logDebug("message.web2.onPageFinished");
				// Reload only once: the flag is cleared even when no reload took place, so the
				// reload's own finish does not start another.
				if (reloadBody) 
					bodyWeb.reload();
				reloadBody = false;
		    }  
			
			@Override  
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				RoundcubeSupport.showSslDialog(context, handler);				
			}
			
			@Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				RoundcubeSupport.logDebug("message.shouldOverrideUrlLoading:" + url);
				
				// A link containing "http" but not the account URL opens in another app. If no app
				// takes it, the exception is only logged and the method goes on to the checks
				// below.
				if (url.contains("http") && !url.contains(Settings2.getCurrentAccount().url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
						return true;
					} catch (Exception e) {
						RoundcubeSupport.logDebug("message.startActivity error");
					}
				}
				
				if (url.contains("mailto:")) {
					// Everything after "mailto:", query part included, becomes mailtoAddress for
					// the compose screen that urlActivity opens.
					String[] temp = url.split("mailto:");
					if (temp.length > 1) {
						RoundcubeSupport.serverUrl = Settings2.defaultUrl + "?_task=mail&_action=compose";				
						RoundcubeSupport.connected = true;
						RoundcubeSupport.mailtoAddress = temp[1];
						startActivity(new Intent(context, urlActivity.class));
					}					
				}				

				return false;
			}
		};		
		bodyWeb.setWebViewClient(wvc);

		bodyWeb.setWebChromeClient(new WebChromeClient() {			
		});

		bodyWeb.setDownloadListener(new DownloadListener() {
			
		    @Override  
		    public void onDownloadStart(String url, String userAgent,  
		            String contentDisposition, String mimetype,  
		            long contentLength) {  
		    	// Every body download goes through startDownload, which picks the method.
		    	startDownload(url, contentDisposition);
		    }
		}); 
		
		// A left-to-right swipe on the position text goes to the previous message and a
		// right-to-left swipe to the next; vertical swipes do nothing.
		countDisplay.setOnTouchListener(new SwipeDetector(this, new SwipeListener() {
			@Override
			public void onBottomToTopSwipe(View view) {}
			
			@Override
			public void onLeftToRightSwipe(View view) {
				self.page_prevClick(null);
			}
			
			@Override
			public void onRightToLeftSwipe(View view) {
				self.page_nextClick(null);
			}
			
			@Override
			public void onTopToBottomSwipe(View view) {}
		}));
		
        // Ads appear only when notifyEnabled is false. adWebView is a fallback: it becomes visible
        // when the banner fails and is hidden again when the banner loads.
        if (!RoundcubeSupport.notifyEnabled) {
			adView = new com.facebook.ads.AdView(this, "YOUR_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			adContainer.addView(adView);		  

			adView.setAdListener(new com.facebook.ads.AdListener() {
				@Override
				public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
					RoundcubeSupport.logDebug("Facebook Ad Error: " + error.getErrorMessage());
					adWebView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdLoaded(com.facebook.ads.Ad ad) {
					RoundcubeSupport.logDebug("Facebook Ad Loaded");
					adWebView.setVisibility(View.GONE);
				}

				@Override
				public void onAdClicked(com.facebook.ads.Ad ad) {
					RoundcubeSupport.logDebug("Facebook Ad Clicked");
				}

				@Override
				public void onLoggingImpression(com.facebook.ads.Ad ad) {
					RoundcubeSupport.logDebug("Facebook Ad LoggingImpression");
				}
			});

			loadAd();
        } else {
        	adWebView.setVisibility(View.GONE);
        }
		
		progressBar.setVisibility(View.VISIBLE);    	
    	// Loading the base URL starts the chain: onPageFinished injects the script, and
    	// jsInterface then supplies the body.
    	messageWeb.loadUrl(RoundcubeSupport.getBaseUrl());
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		if (!RoundcubeSupport.notifyEnabled) {
			loadAd();
		}	
        
        updateButtonSizes();
	}

	/**
	 * adView exists only when notifyEnabled is false, so callers must check that flag first. The
	 * fallback HTML is loaded while hidden, so the banner's onError only has to make it visible.
	 */
	@SuppressLint("SetJavaScriptEnabled") private void loadAd() {
		adView.loadAd();
		adWebView.setVisibility(View.GONE);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setBackgroundColor(Color.WHITE);
		String html = "";
		html += "<div style='margin-left:-8px;margin-top:-8px;'>";
		html += "<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script>";
		html += "</div>";
		adWebView.loadData(html, "text/html; charset=UTF8", "UTF8");
	}

	private void updateButtonSizes() {
		float density = getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  
        // wider navigation buttons on screens wider than 320dp
        int navWidth = (int)(28*density);
        if (width > 320*density)
        	navWidth = (int)(50*density);
        
        first.setMinimumWidth(navWidth);				
		prev.setMinimumWidth(navWidth);				
		next.setMinimumWidth(navWidth);				
		last.setMinimumWidth(navWidth);				

		// In double-row mode, reply, reply-all and forward move to the second toolbar (reply2 and
		// the others), and their first-row copies are hidden.
		if (Settings2.doubleRow) {
			toolbar.setVisibility(View.VISIBLE);				
			reply.setVisibility(View.GONE);					
			reply_all.setVisibility(View.GONE);					
			forward.setVisibility(View.GONE);									
		} else {
			toolbar.setVisibility(View.GONE);				
			reply.setVisibility(View.VISIBLE);					
			reply_all.setVisibility(View.VISIBLE);					
			forward.setVisibility(View.VISIBLE);									
		}
		
		// Settings2.buttonWidth and buttonHeight are in dp and are turned into pixels by
		// multiplying by density.
		back.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		reply.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		reply_all.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		forward.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		delete.setMinimumWidth((int)(Settings2.buttonWidth*density));
		move.setMinimumWidth((int)(Settings2.buttonWidth*density));
		reply2.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		reply_all2.setMinimumWidth((int)(Settings2.buttonWidth*density));				
		forward2.setMinimumWidth((int)(Settings2.buttonWidth*density));				

		back.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		reply.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		reply_all.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		forward.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		delete.setMinimumHeight((int)(Settings2.buttonHeight*density));
		move.setMinimumHeight((int)(Settings2.buttonHeight*density));		
		reply2.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		reply_all2.setMinimumHeight((int)(Settings2.buttonHeight*density));				
		forward2.setMinimumHeight((int)(Settings2.buttonHeight*density));				
	}

	@Override
	public void onDestroy() {
		if (adView!=null)
			adView.destroy(); 
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		RoundcubeSupport.logDebug("message.activity.onStart");
		super.onStart(); 
		updateButtonSizes();
		// Clears the disposed flag set by onStop's clearMessage, so messageWeb page finishes are
		// handled again after a return.
		disposed = false;
	}
	
	private void clearMessage() {
		// disposed must be set before the blank load so that load's onPageFinished exits early.
		disposed = true;
		messageWeb.loadData("", "", "");
	}

	@Override
	protected void onStop() {		
		RoundcubeSupport.logDebug("message.activity.onStop");
		clearMessage();
		// Every stop, including finish, sends a "refresh_click" message in an ACTION_MAIN
		// broadcast.
		sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("message", "refresh_click"));						
		super.onStop(); 
	}	
	
	@Override
	protected void onResume() {
		super.onResume();

		// The receiver exists only between onResume and onPause, so broadcasts reach this activity
		// only while it is in the foreground; each resume creates a new receiver.
		IntentFilter filter = new IntentFilter("jalneria.rc.MESSAGE");

		// Define the callback for when data is received
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				RoundcubeSupport.logDebug("message.onReceive." + message);
				// "command1" runs jsInterface.command in the page. For "load-images" it also sets
				// loadImages, so bodyWeb reloads after the next page finish.
				if (message.equals("command1")) {
					messageWeb.loadUrl("javascript:rcmail.command('" + jsInterface.command + "')");			
					progressBar.setVisibility(View.VISIBLE);
					if (jsInterface.command.equals("load-images"))
						loadImages = true;
					return;
				}
				if (message.equals("has_login")) {
		   			RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, getString(R.string.message_invalid_error));				   												
		   			finish();
		   			return;
				}
				// Any other message counts as a body update: the HTML is loaded using the current
				// charset and the position text is copied from jsInterface.
				if (jsInterface.checkHTML()) {						
					bodyWeb.loadData(jsInterface.getHTML(), "text/html; charset=" + charset, charset);
			        rcmCountDisplay =  jsInterface.rcmCountDisplay;
					countDisplay.setText(jsInterface.rcmCountDisplay);
				}
			}
		};

		// Register the receiver using our intent filter
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg) {
		RoundcubeSupport.logDebug("message.onActivityResult.requestCode:"
				+ Integer.toString(requestCode) + ",resultCode:"
				+ Integer.toString(resultCode));
		if (requestCode == RoundcubeSupport.fileChooserRequest) {
			if (uploadCallback == null)
				return;
			// A cancelled chooser or missing intent data delivers null, which ends the pending
			// upload without a file.
			Uri result = arg == null || resultCode != RESULT_OK ? null : arg.getData();
			uploadCallback.onReceiveValue(result);
			uploadCallback = null;
		}
	}
	
	public void backClick(View v) {
		finish();
	}	
	
	public void deleteClick(View v) {
		// Delete runs through a script that finds the page's delete button; the next page finish
		// hides the progress bar.
		messageWeb.loadUrl("javascript:" + RoundcubeSupport.findMessageButtonScript("delete", "delete"));
		progressBar.setVisibility(View.VISIBLE);		
	}	
	 
    /**
     * Each navigation click shows a toast and sends an rcmail command. The progress bar stays
     * until messageWeb finishes the next load.
     */
    public void page_firstClick(View v) {
		RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, getString(R.string.first_message));					
		messageWeb.loadUrl("javascript:rcmail.command('firstmessage','',this);");
		progressBar.setVisibility(View.VISIBLE);  
    }

    public void page_prevClick(View v) {
		RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, getString(R.string.prev_message));					
		messageWeb.loadUrl("javascript:rcmail.command('previousmessage','',this);");
		progressBar.setVisibility(View.VISIBLE);
    }

    public void page_nextClick(View v) {
		RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, getString(R.string.next_message));					
		messageWeb.loadUrl("javascript:rcmail.command('nextmessage','',this);");						
		progressBar.setVisibility(View.VISIBLE);
    }

    public void page_lastClick(View v) {
		RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST2, getString(R.string.last_message));					
		messageWeb.loadUrl("javascript:rcmail.command('lastmessage','',this);");
		progressBar.setVisibility(View.VISIBLE);				    	
    }
  
    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {   

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		// Back first steps back through bodyWeb's own history, such as followed links, and
        		// closes the activity only when that history is empty.
        		if (bodyWeb.canGoBack()) {  
        			bodyWeb.goBack();  
        		} else  {
            		finish();
        		}
        		return true;  
        	} else
        		switch (keyCode)
        		{
        			// The volume keys are used for message navigation and are consumed, so they no
        			// longer change the volume here.
        			case KeyEvent.KEYCODE_VOLUME_UP:
        				page_prevClick(null);
        				return true;
        			case KeyEvent.KEYCODE_VOLUME_DOWN:
        				page_nextClick(null);
        				return true;        				
        		}        		
        }  
        return super.onKeyDown(keyCode, event);    
    	
    }    
   
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_close:  
	    	finish();
	        return true;	    
	    case R.id.menu_sendsms:  
	    	try {
		    	// The page title is used as the SMS recipient, and the body is turned from HTML
		    	// into plain text before sending. Any failure, including no app for smsto, becomes
		    	// an error toast.
		    	Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + title));
		    	sendIntent.putExtra("sms_body", Html.fromHtml(jsInterface.messageBody).toString());
	            startActivity(sendIntent);	    		
	    	} catch(Exception e) {
	    		RoundcubeSupport.logDebug("sendSMS." +  e.getMessage());
	    		RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR, e.getMessage());	    		
	    	}
	        return true;	    
	    // The six encoding items pass 1 to 6, which select the charset list that loadCharsets
	    // prepares.
	    case R.id.menu_encoding1:
	    	showEncodingDialog(1);
	    	return true;	   
	    case R.id.menu_encoding2:
	    	showEncodingDialog(2);
	    	return true;
	    case R.id.menu_encoding3:
	    	showEncodingDialog(3);
	    	return true;
	    case R.id.menu_encoding4:
	    	showEncodingDialog(4);
	    	return true;	    
	    case R.id.menu_encoding5:
	    	showEncodingDialog(5);
	    	return true;
	    case R.id.menu_encoding6:
	    	showEncodingDialog(6);
	    	return true;	    
	    case android.R.id.home:
	    	finish();
	        return true;			    
	    default:
	        // Unknown items also return true, so the selection is always consumed.
	        return true;
	    }
	}	
	
	public void replyClick(View v) {
		// The guard stops a second tap from injecting the script again before the resulting page
		// has loaded; onPageFinished clears the flag.
		if (replyPending)
			return;
		messageWeb.loadUrl("javascript:" + RoundcubeSupport.findMessageButtonScript("reply", "plugin.replynewwindow"));
		replyPending = true;
	}	

	public void reply_allClick(View v) {
		if (replyPending)
			return;
		messageWeb.loadUrl("javascript:" + RoundcubeSupport.findMessageButtonScript("replyAll", "plugin.reply-allnewwindow"));
		replyPending = true;
	}	

	public void forwardClick(View v) {
		if (replyPending)
			return;
		messageWeb.loadUrl("javascript:" + RoundcubeSupport.findMessageButtonScript("forward", "plugin.forwardnewwindow"));
		replyPending = true;
	}	
	
	public void moveClick(View view) {  
		// The chosen folder index indexes RoundcubeSupport.folders, which the picker is expected
		// to show in the same order.
		RoundcubeSupport.FolderSelectListener folderSelection = new RoundcubeSupport.FolderSelectListener() {
			@Override
			public void onFolderSelected(int index) {
		    	String folder = RoundcubeSupport.folders.get(index).name;
		    	// escape the folder name for the single-quoted JavaScript string
		    	if (folder != null)
		    		folder = folder.replace("\\", "\\\\").replace("'", "\\'");
		    	// The script tries "moveto" first and runs "move" only when that command returns a
		    	// falsy value.
		    	String scr ="if (!rcmail.command('moveto','" + folder + "')) {";
		    	scr +="rcmail.command('move','" + folder + "');"; 
		    	scr +="};";
	            
				messageWeb.loadUrl("javascript:" + scr);
				progressBar.setVisibility(View.VISIBLE);
			}
		};
		
		RoundcubeSupport.showFolderPicker(context.getString(R.string.moveto), this, folderSelection, false);
	}	
	
    private void showEncodingDialog(int currentItem) {
    	// The list loaded here is the one the dialog shows, so the click index refers to the same
    	// entries.
    	RoundcubeSupport.loadCharsets(currentItem);
    	
		DialogInterface.OnClickListener charsetSelection = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int index) {
		    	charset = RoundcubeSupport.charsets.get(index).name;	
				// Changing the charset shows the current body again at once, without fetching the
				// page again.
				if (jsInterface.checkHTML())							
					bodyWeb.loadData(jsInterface.getHTML(), "text/html; charset=" + charset, charset);				
			}
			
		};
		
		RoundcubeSupport.showCharsetDialog(context.getString(R.string.encoding), context, charsetSelection);
    }	
	
	private void startDownload(String url, String contentDisposition) {
		// Without a Content-Disposition, a placeholder with filename "unknown" is used, so the
		// filename parsing later still gets input.
		if (null==contentDisposition)
			 contentDisposition = "attachment; filename=\"unknown\"";

        // Older systems are switched to the HTTP method for good by overwriting the setting
        // itself. Values other than 0, 1 or 2 start no download.
        if (!RoundcubeSupport.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1))
        	Settings2.downloadManager = 0;

		switch (Settings2.downloadManager) {
	    case 0:
	    	downloadWithHttp(url, contentDisposition);
	    	break;
	    case 1:
	        downloadWithManager(url, contentDisposition);
	    	break;
	    case 2:
	    	String fullUrl = absoluteUrl(url);	    	
	    	RoundcubeSupport.openUrl(activity, fullUrl);
	    	break;
		}		
	}
	
	private String absoluteUrl(String url) {		
    	// The protocol check looks anywhere in the string. A relative link such as "?_task=mail"
    	// gets Settings2.defaultUrl put in front, while full URLs pass through unchanged.
    	if(!url.contains("https://") && !url.contains("http://")) {	    		
    		url = Settings2.defaultUrl + url;
    		RoundcubeSupport.logDebug("download.url+:" + url);
    	} else {    			
    		RoundcubeSupport.logDebug("download.url:" + url);
    	}		
    	return url;
	}

	@SuppressLint("InlinedApi")
	private void downloadWithManager(String url, String contentDisposition) {
		
        RoundcubeSupport.logDebug("message.web2.onDownloadStart.url." + url);	    
        RoundcubeSupport.logDebug("message.web2.onDownloadStart.contentDisposition." + contentDisposition);	   
    	
    	DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    	DownloadManager.Request request;
    	try {
    		// DownloadManager.Request throws on a URI it rejects, such as a relative link; that
    		// case falls back to the HTTP method, which makes the URL absolute first.
    		request = new DownloadManager.Request(Uri.parse(url));
    	} catch (IllegalArgumentException e) {
    		RoundcubeSupport.logDebug("message.web2.onDownloadStart.Request.IllegalArgumentException");
    		downloadWithHttp(url, contentDisposition);
    		return;
    	}
    	
    	String fn = RoundcubeSupport.attachmentFileName(contentDisposition);
    	// Title and destination are set only when a filename can be parsed. The public "Roundcube"
    	// folder is used only while external storage is mounted, and any failure there still goes
    	// on to queue the request.
    	if (fn != null) {
        		RoundcubeSupport.logDebug("message.web2.onDownloadStart.fn." + fn);
        		request.setTitle(fn);
            	
            	String ext = Environment.getExternalStorageState(); 
    			if(Environment.MEDIA_MOUNTED.equals(ext)){ 
            		RoundcubeSupport.logDebug("message.web2.onDownloadStart.external." + fn);        		
    				try {
    					request.setDestinationInExternalPublicDir(File.separator + "Roundcube", fn);    					
    				} catch (Exception e) {
    					RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR, getString(R.string.message_invalid_error));
    		    		RoundcubeSupport.logDebug("message.web2.onDownloadStart.setDestinationInExternalPublicDir.Exception");
    				} 
    			}     		    		
        }  	    	

		// The session cookie is passed on so the download manager fetches the attachment as the
		// logged-in user.
		if (Settings2.cookie != null) {
			request.addRequestHeader("Cookie", Settings2.cookie);
		}

    	dm.enqueue(request);
    	
    	try {
    		// The downloads screen opens right after queueing; if no app handles it, only a toast
    		// is shown.
    		startActivity(new Intent().setAction(DownloadManager.ACTION_VIEW_DOWNLOADS));
    	} catch (Exception e) {
			RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR, getString(R.string.message_no_download));
    		RoundcubeSupport.logDebug("message.web2.onDownloadStart.startActivity.Exception");    		
    	}
	}

	private void downloadWithHttp(String url, final String contentDisposition) { 
		url = absoluteUrl(url);	
        RoundcubeSupport.logDebug("download.contentDisposition:" + contentDisposition);	    								    	
    	
    	// The client sends the session cookie and the account's basic-auth credentials. The
    	// pattern ".*" lets the binary handler accept every content type.
    	com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient(true, 80, 443);
    	String[] allowedTypes = new String[] { ".*" };
		if (Settings2.cookie != null) 
			client.addHeader("Cookie", Settings2.cookie);
		
		String user = Settings2.getCurrentAccount().getEffectiveUsername();
		String password = Settings2.getCurrentAccount().getEffectivePassword();
		client.setBasicAuth(user, password);
	    	
	    client.get(url, new com.loopj.android.http.BinaryHttpResponseHandler(allowedTypes) {
	     
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,
	    			byte[] binaryData, Throwable error) {
	            RoundcubeSupport.logDebug("download.onFailure:" + error.toString());	    	   
	            RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR, "download.onFailure:" + error.toString());	    	            
	    	}
	    	
	    	@Override
	    	public void onSuccess(byte[] binaryData) {
	            RoundcubeSupport.logDebug("onDownloadStart.onSuccess.length:" + Integer.toString(binaryData.length));	    		                	
	    		
	    		String filename = RoundcubeSupport.attachmentFileName(contentDisposition);
	    		// The bytes are saved only when a filename can be parsed from the disposition;
	    		// otherwise the download is dropped after logging.
	    		if (filename != null) {
		                RoundcubeSupport.logDebug("download.onSuccess.filename:" + filename);  
		                RoundcubeSupport.saveFile(activity, filename, binaryData, true);
	    		}
	    	}
	    });	    	
	}
	
	private void setNavVisible(boolean value) {
		int state = value?View.VISIBLE:View.GONE;
		first.setVisibility(state);				
		prev.setVisibility(state);				
		next.setVisibility(state);				
		last.setVisibility(state);				
	}
	
	private void showNextNotice() {
		// With the queue empty, the position text and navigation buttons come back and displaying
		// is cleared. Otherwise the head of the queue is shown; mode is true only for the first
		// notice of a run, so the buttons are hidden once.
		if (pending.size()==0) {
			countDisplay.setText(rcmCountDisplay);				
			setNavVisible(true);
			displaying = false;
		} else {
			showNotice(pending.get(0), !displaying);
			pending.remove(0);
		}
	}
	
	private void showNotice(String notice, boolean mode) {
		if (mode)
			setNavVisible(false);
		countDisplay.setText(notice);
		displaying = true;
		// Each notice stays for 3000 ms. Example: with A and B queued, A shows at once, B after 3
		// s, and the position text returns after 6 s.
		handler.postDelayed(new Runnable() {
			public void run() {				  
				showNextNotice();
			}
		}, 3000);		
	}
	
	public void enqueueNotice(String notice) {
		pending.add(notice);
		// Starts the chain only when idle; a running chain picks up the new item when its timer
		// fires. The first step is posted to handler and runs on the handler's thread.
		if (!displaying)
			handler.post(new Runnable() {
				public void run() {				  
					showNextNotice();
				}
			});
	}
	
	public void show_content(View v) {
		// Hides the button and requests images. loadImages makes the next messageWeb finish
		// arrange one reload of bodyWeb.
		show_content.setVisibility(View.INVISIBLE);
		messageWeb.loadUrl("javascript:rcmail.command('load-images')");
		progressBar.setVisibility(View.VISIBLE);
		loadImages = true;
	}
	
	void setShowContentVisible(final boolean state) { 
		// The visibility change is posted to handler, so it runs on the handler's thread whatever
		// thread calls this.
		handler.post(new Runnable() {
			public void run() {	
				if (state)
					show_content.setVisibility(Button.VISIBLE);
				else
					show_content.setVisibility(Button.INVISIBLE);
			}
		});            		
	}      
}
