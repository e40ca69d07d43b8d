/*
 * Drives a barcode-scanning screen: the user starts a ZXing scan, the decoded text and format
 * appear on two buttons, and a product page for that content opens in a WebView inside a dialog.
 * Several empty-string fields act as one-time flags, so the first scan prompt and the first lookup
 * behave differently from later ones. Menu choices swap between the main, tools and privacy
 * layouts, and Return swaps them back. Camera permission is requested at start-up, and the app
 * closes if it is refused.
 */
package com.calsavan.scan;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class MainActivity extends Activity 
{
	private static final int CAMERA_IMAGE_REQUEST = 101;
	/**
	 * Set to the most recently created activity in onCreate.
	 */
	static MainActivity instance;
	
	private Button scanBtn;
	private Button formatTxt;
	private Button contentTxt;
	private String imageName;
	private AdView mAdView;
	private Button btnFullscreenAd;
	Context context;
	/**
	 * An empty string means a one-time action has not happened yet: strprompt gates the first-scan
	 * hint and strIntAd gates the single AdActivity launch. strBarResult and strNumorLetter carry
	 * Check_String_Purity's output into Dial_Code_Lookup.
	 */
	String strprompt = "",strflash="off",strBarResult="",strNumorLetter="",strTest="",strprivacy ="",strIntAd="",strh="http://",strh2 ="https://",strBusy ="";
	WebView web;
	int num =0;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Runtime permissions exist only above API 22, and the request is made only while CAMERA
		// is missing. Request code 1 matches the case handled in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT > 22)
		{
			if (ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			}
		}
		instance = this;
		context = this;
		
		MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
		
		// Ad Setup
		 mAdView = (AdView) findViewById(R.id.scan_adView);
		 AdRequest adRequest = new AdRequest.Builder().build();
		 mAdView.loadAd(adRequest);
         mAdView.bringToFront();
		 
		 scanBtn = (Button)findViewById(R.id.scan_button);
		 formatTxt = (Button)findViewById(R.id.scan_format);
		 contentTxt = (Button)findViewById(R.id.scan_content);
		 
		 // Loads the privacy text into the about view at once, so it is ready before that layout
		 // is shown.
		 Privacy_Policy(null);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		//If the first requested permission is not granted display acknowledgement and close app
		switch (requestCode) {
				case 1: {
					
				
				// Only the first permission in the array, CAMERA, is checked, so refusing the
				// storage permissions alone does not close the activity.
				if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						//Do Nothing
						}else{

						Toast.makeText(getBaseContext(), "Please enable permissions in settings to continue.", Toast.LENGTH_LONG).show();
						finish();
	
				}
				
				break;
			}
		}
		
	}

	public void start_Scan(View v)  //Start Scan
	{
		if (strprompt.equals(""))
    	{
    		Toast toast = Toast.makeText(getApplicationContext(), " Go To Menu For Full Product Info", Toast.LENGTH_LONG);
            toast.show();
            
    		strprompt="done";
    	}
		// Resets the value Check_String_Purity reads. If a later parse fails, num stays 0 and the
		// content counts as text.
		num =0;
		
		
		IntentIntegrator scanIntIntegrator =  new IntentIntegrator(this);
		scanIntIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		scanIntIntegrator.setPrompt("Scan Code");
		scanIntIntegrator.setCameraId(0);
		scanIntIntegrator.setBeepEnabled(true);

		scanIntIntegrator.initiateScan();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) //Take in result from Scan
	{
		// ZXing returns null for request codes it did not start, so a camera result skips the scan
		// branch.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null && scanningResult.getContents() != null)
		{
			String scanContent = scanningResult.getContents();
			String scanFormat = scanningResult.getFormatName();
			formatTxt.setText("FORMAT: " + scanFormat);
			contentTxt.setText("CONTENT: " + scanContent);
			
			
			// After the first successful scan, only AdActivity opens and the lookup does not run.
			// Each later scan goes straight to Dial_Code_Lookup.
			if (strIntAd.equals(""))
    		{
    			strIntAd = "done";
               	Intent intentAd = new Intent(MainActivity.this, AdActivity.class);
               	startActivity(intentAd);
    		}
			else
			{
				Dial_Code_Lookup(null);
			}
		}
		else if (requestCode != CAMERA_IMAGE_REQUEST)
		{
			Toast toast = Toast.makeText(getApplicationContext(),
					"No scan data received", Toast.LENGTH_SHORT);
			toast.show();
		}
		
		// This toast appears for every camera request, whatever resultCode says.
		if (requestCode == CAMERA_IMAGE_REQUEST) {
		       Toast.makeText(getApplicationContext(), "Picture Taken", Toast.LENGTH_LONG).show();

		}
	}

	public void Button_Menu(View v)
	{
		Button btnmenu = (Button) this.findViewById(R.id.btnmenu);
		PopupMenu mymenu = new PopupMenu(this,btnmenu);
		mymenu.getMenuInflater().inflate(R.layout.btn_menu, mymenu.getMenu());
		mymenu.show();
		// Any item not matched here, such as one without a branch, returns false and the click is
		// not consumed.
		mymenu.setOnMenuItemClickListener(new MenuClickListener());
	}

	class MenuClickListener implements PopupMenu.OnMenuItemClickListener 
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) 
		{
			boolean result = false;

			if (item.getItemId()==R.id.item1)	//Privacy Policy
			{
				RelativeLayout rlabout = (RelativeLayout) findViewById(R.id.rlabout);
				RelativeLayout rlmenu = (RelativeLayout) findViewById(R.id.rlmain);
				// Hides the main layout before the about layout is shown; Return reverses this.
				rlmenu.setVisibility(rlmenu.GONE);
				rlabout.setVisibility(rlabout.VISIBLE);
				rlabout.bringToFront();
				result = true;

			}

			else if (item.getItemId()==R.id.item2)	//Tools
			{
				RelativeLayout rltools = (RelativeLayout) findViewById(R.id.rltools);
				RelativeLayout rlmenu = (RelativeLayout) findViewById(R.id.rlmain);
				rlmenu.setVisibility(rlmenu.GONE);
				rltools.setVisibility(rltools.VISIBLE);
				rltools.bringToFront();
				result = true;
			}
			else if (item.getItemId()==R.id.item4)	//Flash
			{
				Toast toast = Toast.makeText(getApplicationContext(), "Use Volume Controls To Toggle Flash When Scanning",Toast.LENGTH_LONG);
				toast.show();
				result = true;
			}
			
			
			else if (item.getItemId()==R.id.item5)	//Full Product Info
			{
				// Shares the one-time ad flag with onActivityResult, so only the first lookup from
				// either path shows AdActivity.
				if (strIntAd.equals(""))
	    		{
	    			strIntAd = "done";
	               	Intent intentAd = new Intent(MainActivity.this, AdActivity.class);
	               	startActivity(intentAd);
	    		}
				else
				{
					Dial_Code_Lookup(null);
				}
				result = true;
			}



			else if (item.getItemId()==R.id.item6)	//Quit App
			{
				Exit(null);
				result = true;
			}
		
			return result;
		}
	}

	public void Take_Picture(View v)
	{
		// Saves into a Pictures folder under external storage. mkdirs does nothing if the folder
		// already exists.
		String strPictureDir = Environment.getExternalStorageDirectory().toString() + "/Pictures";
		
		File f = new File(strPictureDir);
		f.mkdirs();
		
		// The file name is Date.toString() plus ".png", so it contains spaces and colons and
		// changes every second.
		imageName = new java.util.Date().toString() + ".png";
		
		Intent intCameraTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intCameraTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strPictureDir, imageName)));
			
		startActivityForResult(intCameraTakePicture, CAMERA_IMAGE_REQUEST);
	}

	//Decides whether the scanned content is numeric or text
	public void Check_String_Purity(View v)
	{
		// Takes the content back from the button label, removing the "CONTENT: " prefix and all
		// spaces.
		strBarResult = contentTxt.getText().toString();
		strBarResult = strBarResult.replace("CONTENT: ", "");
		strBarResult = strBarResult.replace(" ", "");
		
		try
		{
			// A 12-digit UPC such as 012345678905 exceeds int's maximum of 2147483647, so parsing
			// throws, num keeps its earlier value, and the code counts as text. A content of "0"
			// also gives num 0, which counts as text.
			num = Integer.parseInt(strBarResult);
		}
		catch(NumberFormatException ex)
		{
			
		}
		if (num == 0)
		{
			strNumorLetter = "letter";
		}
		else
		{
			strNumorLetter = "num";
		}
	}

	class BackClickListener implements View.OnClickListener
  	{
  		public void onClick(View v)
  		{
  			// Each press swaps in a new client whose onPageFinished clears strBusy once the
  			// earlier page has loaded.
  			web.goBack();
  			BackPageClient objPageFinished = new BackPageClient();
  			web.setWebViewClient(objPageFinished);
  		}
  		class BackPageClient extends WebViewClient 
  		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				strBusy = "";
			}
		}
  	}
	
	class ScanWebView extends WebView 
	{
		public ScanWebView(Context context) {
	        super(context);
	    }

	    @Override
	    public boolean onCheckIsTextEditor() {
	        // Reporting itself as a text editor lets the input method attach when the view has
	        // focus, so a soft keyboard can be used for page fields inside the dialog.
	        return true;
	    }
	}

	class DoneClickListener implements DialogInterface.OnClickListener 
  	{
  		public void onClick(DialogInterface dialog,int which) //Done Button
  		{
  			// Clears the busy marker before the dialog closes, in the same way the page-finished
  			// clients do.
  			strBusy = "";
  			dialog.cancel();
  		}
  	}

	
  	class ForwardClickListener implements View.OnClickListener
  	{
  		public void onClick(View v)
  		{
  			web.goForward();
  			ForwardPageClient objPageFinished = new ForwardPageClient();
  			web.setWebViewClient(objPageFinished);
  		}
  		class ForwardPageClient extends WebViewClient 
  		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				strBusy = "";
			}
		}
  	}

  	class PageFinishedClient extends WebViewClient 
	{
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			strBusy = "";
		}
	}
  	
  	public void Privacy_Policy(View v)
 	{
 		TextView txtAbout = (TextView) findViewById(R.id.abouttxt);
 		
 		try
		{
			InputStream is = getAssets().open("privacy.txt");
			// available() is used as the whole file length, and the bytes are decoded with the
			// platform default charset. If opening or reading fails, strprivacy keeps its previous
			// value, which is empty on first use.
			int size = is.available();  
		    byte[] buffer = new byte[size];  
		    is.read(buffer);  
		    is.close();  
		    strprivacy = new String(buffer); 
		}
		catch (IOException e) 
		{
		}
		txtAbout.setText(strprivacy);
 	}

 	
 	public void Dial_Code_Lookup(View v)
 	{
 		// Refreshes strBarResult and strNumorLetter from the content label before the URL is
 		// built.
 		Check_String_Purity(v);
 		String strweb = "";
		Toast toast = Toast.makeText(getApplicationContext(), "Opening Page...", Toast.LENGTH_LONG);
        toast.show();

 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 		alertDialogBuilder.setCancelable(true);
 		alertDialogBuilder.setTitle("Full Scan Code Info");
 		// A new WebView is built for each lookup and stored in web, so the Back and Forward
 		// listeners act on the dialog shown most recently.
 		web = new ScanWebView(context);
 		web.getSettings().setJavaScriptEnabled(true);
 		web.getSettings().
        setDomStorageEnabled(true);
 		web.requestFocus();
 		// If strNumorLetter is empty, strweb stays empty. Numeric content is added to the lookup
 		// path, for example 5012345 becomes the upcitemdb address ending in /upc/5012345.
 		if (!strNumorLetter.equals(""))
 		{
 			if (strNumorLetter.equals("num"))
 			{
 				strweb = strh + "www.upcitemdb.com/upc/" + strBarResult;
 			}
 			else if (strNumorLetter.equals("letter"))
 			{
 				// Text is loaded as-is only when it contains "http" and its scheme is http or
 				// https. Any other text falls back to the product lookup path.
 				if (strBarResult.contains("http") && isWebUrl(strBarResult))
 				{
 					strweb = strBarResult;
 				}
 				else
 				{
 					// Spaces were already removed in Check_String_Purity, so this replacement only
 					// matters if strBarResult changed in between.
 					strBarResult = strBarResult.replace(" ", "-");
 					strweb = strh + "www.upcitemdb.com/upc/" + strBarResult;
 				}
 			}
 		}
 		web.loadUrl(strweb);
 		web.requestFocus(View.FOCUS_DOWN);
 		
 		// The client is set after loadUrl. It clears strBusy when the page finishes.
 		PageFinishedClient objPageFinished = new PageFinishedClient();
 		web.setWebViewClient(objPageFinished);
 		
 		LinearLayout lnDialog = new LinearLayout(this);
 		lnDialog.setOrientation(LinearLayout.VERTICAL);
 		
 		LinearLayout lnButton = new LinearLayout(this);
 		lnButton.setOrientation(LinearLayout.VERTICAL);

 		Button btnBack = new Button(this);
 		btnBack.setText("Go Back");
 		btnBack.setOnClickListener(new BackClickListener()); 
 		lnButton.addView(btnBack);

 		Button btnForward = new Button(this);
 		btnForward.setText("Go Forward");
 		btnForward.setOnClickListener(new ForwardClickListener()); 
 		lnButton.addView(btnForward);

 		lnDialog.addView(lnButton);
 		
 		// The WebView sits inside a LinearLayout inside a ScrollView, below the vertical Back and
 		// Forward buttons.
 		ScrollView web2 = new ScrollView(this);
 		LinearLayout lnDialog2 = new LinearLayout(this);
 		lnDialog2.setOrientation(LinearLayout.VERTICAL);
 		lnDialog2.addView(web);
 		web2.addView(lnDialog2);
 		
 		lnDialog.addView(web2); 
 		alertDialogBuilder.setView(lnDialog);
 		// The Done button clears strBusy through DoneClickListener. Because the dialog is
 		// cancelable, it can also be closed without pressing Done.
 		alertDialogBuilder.setNegativeButton("Done", new DoneClickListener());
 				
 		AlertDialog alertDialog = alertDialogBuilder.create();
 		alertDialog.show();

 		
 	}
 	

 	private static boolean isWebUrl(String s)
 	{
 		String scheme = Uri.parse(s).getScheme();
 		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
 	}

 	public void Return(View v)
 	{
 		RelativeLayout rlmenu = (RelativeLayout) findViewById(R.id.rlmain);
		RelativeLayout rltools = (RelativeLayout) findViewById(R.id.rltools);
		RelativeLayout rlabout = (RelativeLayout) findViewById(R.id.rlabout);

		
		// Both checks run in turn, so whichever overlay is showing is hidden and the main layout
		// comes back to the front.
		if (rltools.isShown())
		{
			rltools.setVisibility(View.GONE);
	 		rlmenu.setVisibility(View.VISIBLE);
	 		rlmenu.bringToFront();
		}

		if (rlabout.isShown())
		{
			rlabout.setVisibility(View.GONE);
	 		rlmenu.setVisibility(View.VISIBLE);
	 		rlmenu.bringToFront();
		}

 	}

 	
 	public void Remove_Controls(View v)
 	{
		Button btnmenu = (Button) findViewById(R.id.btnmenu);
		btnmenu.setVisibility(5);
 		scanBtn.setVisibility(5);
 		formatTxt.setVisibility(5);
 		contentTxt.setVisibility(5);
 	}

 	public void Exit(View v)	//Exit Activity
 	{
 		// Closes this activity only; other activities already started, such as AdActivity, are not
 		// finished here.
 		this.finish();
 	}
 	
}
