/*
 * Shows a full-screen interstitial ad as soon as it loads, then finishes itself. Whichever comes
 * first, the ad being closed or a 9-second timeout with no ad loaded, calls Dial_Code_Lookup on
 * the main screen. Two string flags shared by the callbacks make sure that lookup runs once.
 * Either path then closes the screen 2.5 seconds later.
 */
package com.calsavan.scan;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdActivity extends Activity {

	InterstitialAd mInterstitialAd;
	/**
	 * Set from MainActivity.instance in onCreate.
	 */
	MainActivity mainAC;
	AdActivity secondAC;
	private String TAG;
	/**
	 * Empty until onAdLoaded sets "ad", which turns the timeout path off.
	 */
	String stradtime;
	/**
	 * Whichever path runs first sets "done", so a later close or timeout skips Dial_Code_Lookup.
	 */
	String strAd_Done;

	public AdActivity() {
		TAG = AdActivity.class.getSimpleName();

		stradtime = "";
		strAd_Done = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_layout);
		this.mainAC = MainActivity.instance;
		this.secondAC = this;
		this.mInterstitialAd = new InterstitialAd(this);
		this.mInterstitialAd.setAdUnitId(getString(R.string.barcode_interstitial_full_screen));
		AdRequest adRequest = new AdRequest.Builder().build();
		this.mInterstitialAd.loadAd(adRequest);
		this.mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				AdActivity.this.stradtime = "ad";
				AdActivity.this.showInterstitial();
			}

			@Override
			public void onAdClosed() {
				Toast.makeText(AdActivity.this.getApplicationContext(), "Ad is closed!", Toast.LENGTH_SHORT).show();
				if (AdActivity.this.strAd_Done.equals("")) {
					AdActivity.this.strAd_Done = "done";
					AdActivity.this.mainAC.Dial_Code_Lookup(null);
				}
				AdActivity.this.Timer_End(null);
			}
		});

		// Fallback in case the ad never loads
		Ad_Time_Limit(null);
	}

	private void showInterstitial() {
		if (this.mInterstitialAd.isLoaded()) {
			this.mInterstitialAd.show();
		}
	}

	/**
	 * Acts only if no ad has loaded by 9000 ms. For example, if an ad loads at 3 s, stradtime is
	 * "ad" and this does nothing.
	 */
	public void Ad_Time_Limit(View view) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AdActivity.this.stradtime.equals("")) {
					Toast.makeText(AdActivity.this.getApplicationContext(), "Ad Timeout!", Toast.LENGTH_SHORT).show();
					if (AdActivity.this.strAd_Done.equals("")) {
						AdActivity.this.strAd_Done = "done";
						AdActivity.this.mainAC.Dial_Code_Lookup(null);
					}
					AdActivity.this.Timer_End(null);
				}
			}
		}, 9000);
	}

	public void Exit(View view) {
		finish();
	}

	/**
	 * Both the close path and the timeout path end here, 2500 ms before finish.
	 */
	public void Timer_End(View view) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdActivity.this.finish();
			}
		}, 2500);
	}
}
