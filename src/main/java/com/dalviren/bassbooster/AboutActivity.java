/*
 * Shows the About screen and routes each button, through one click handler, to a tracked action: a
 * store page, a web page, a changelog dialog or a support email. The email path builds a
 * plain-text device report from build properties and default shared preferences. That report also
 * lists other installed packages that are either in a fixed list or answer the audio-effect
 * control intents. Only onCreate attaches the listeners, so every button id looked up there must
 * exist in the layout or binding fails.
 */
package com.dalviren.bassbooster;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalviren.bassboosterpro.R;

import java.util.ArrayList;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

	private LinearLayout rootLayout = null;
	
	private Button sendEmailButton = null;
	private Button visitWebsiteButton = null;
	private Button homeButton = null;
	private Button rateUsButton = null;
	private Button whatsNewButton = null;
	private Button buyProButton = null;
	private Button facebookButton = null;
	private Button faqButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Records a screen view on the tracker held by BassBoosterApplication each time the
		// activity is created, including when it is recreated after a configuration change.
		BassBoosterApplication.tracker.trackScreen("AboutActivity");
		
		sendEmailButton = (Button)findViewById(R.id.sendEmailButton);
		visitWebsiteButton = (Button)findViewById(R.id.visitWebsiteButton);
		homeButton = (Button)findViewById(R.id.homeButton);
		rateUsButton = (Button)findViewById(R.id.rateUsButton);
		whatsNewButton = (Button)findViewById(R.id.whatsnewButton);
		facebookButton = (Button)findViewById(R.id.facebookButton);
		faqButton = (Button)findViewById(R.id.faqButton);
		buyProButton = (Button)findViewById(R.id.buyProButton);
		
		// Every button shares this activity as its listener, and onClick tells them apart by view
		// id. A new button needs both a listener here and a case there.
		sendEmailButton.setOnClickListener(this);
		visitWebsiteButton.setOnClickListener(this);
		rateUsButton.setOnClickListener(this);
		whatsNewButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		faqButton.setOnClickListener(this);
		buyProButton.setOnClickListener(this);
		
		// The buy button is hidden at creation, so its click case is reached only if something
		// makes the button visible again.
		buyProButton.setVisibility(Button.GONE);
		
	}
	
	/**
	 * Probes by asking the package manager for the package's info. An absent package makes the
	 * lookup throw NameNotFoundException, which is turned into false.
	 */
	private boolean isPackageInstalled(String packagename) {
	    PackageManager pm = getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Builds the text appended to support emails. App and package versions are fixed text, so they
	 * must be edited by hand when the version changes. Device fields come from Build and the
	 * device-name library, and the last lines echo preference values.
	 */
	private String buildDeviceReport(){
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this); 
		String report;
		
		report = "App : "+getString(R.string.app_name)+" v3.0.3\n";
		report += "Package : com.dalviren.bassboosterpro v303\n";
		report += "Flavor : proCompleteGoogleplay\n";
		report += "Android API level : "+Build.VERSION.CODENAME+" "+Build.VERSION.RELEASE+" API "+Build.VERSION.SDK_INT+"\n";
		report += "DeviceName : "+com.jaredrummler.android.device.DeviceName.getDeviceName()+"\n";
		report += "Build.product : "+Build.PRODUCT+"\n";
		report += "Build.model : "+Build.MODEL+"\n";
		report += "Build.manufacturer : "+Build.MANUFACTURER+"\n";
		// A missing key reads as off. The next line reports whether the key exists at all, so off
		// together with true means the value was stored as false.
		report += "Compatibility Mode : "+(prefs.getBoolean("compatibility_mode", false)?"on":"off")+"\n";
		report += "Tried Compatibility Mode : "+prefs.contains("compatibility_mode")+"\n";
		// Prints the stored session string as it stands, or an empty value if none was saved.
		report += "Detected apps : "+prefs.getString("KEY_AUDIO_SESSIONS", "")+"\n";
		
		report += "Conflicting apps :"+"\n";
		// Each conflicting package goes on its own indented line; with none found, the header is
		// the report's last line.
		for(String app : getConflictingApps()){
			report += "    "+app+"\n";
		}
		
		// The full report is also written to the debug log under the BBPhoneReport tag.
		Log.d("BBPhoneReport", report);
		
		return report;
	}
	
	/**
	 * Collects other packages that may handle audio effects, in three passes: the fixed list
	 * probed one by one, then activities answering the effect control-panel intent, then receivers
	 * of the open-session broadcast. The contains checks stop the later passes from adding a
	 * package twice. This app's own package is dropped at the end if any pass found it.
	 */
	private ArrayList<String> getConflictingApps(){
		
		String[] appsPackageName = {
			"com.android.musicfx",
			"com.smartandroidapps.equalizer",
			"music.bassbooster.equalizer",
			"com.devdnua.equalizer.free",
			"com.doodleapp.equalizer",
			"com.seattle.apps.music.equalizer",
			"hr.podlanica",
			"com.equalizer87.boosterbass",
			"com.music.hero.equalizer"
		};
	
		ArrayList<String> apps = new ArrayList<String>();
		for(String app : appsPackageName){
			if(isPackageInstalled(app)){
				apps.add(app);
			}
		}

		PackageManager pm = getPackageManager();
		Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		for(ResolveInfo resolveInfo : pm.queryIntentActivities(i, 0)){
			if(!apps.contains(resolveInfo.activityInfo.packageName)){
				apps.add(resolveInfo.activityInfo.packageName);
			}
		}
		
		i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
		for(ResolveInfo resolveInfo : pm.queryBroadcastReceivers(i, 0)){
			if(!apps.contains(resolveInfo.activityInfo.packageName)){
				apps.add(resolveInfo.activityInfo.packageName);
			}
		}
		
		// With a String argument this call resolves to remove(Object) and drops the first match;
		// because of the dedup above there is at most one.
		apps.remove(getPackageName());
		
		return apps;
	}
	
	@Override
	public void onClick(View source) {
		Intent intent;
		
		// Every case except home records an analytics event under the same category before acting.
		// Home only closes the screen.
		switch (source.getId()) {
		
			case R.id.rateUsButton:
				BassBoosterApplication.trackEvent("UI - About", "about_rate");
				// App store variant of this build; 0 opens Google Play
				switch(0){
					case 1:
						startActivity(new Intent(
								 Intent.ACTION_VIEW,
								 Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalviren.bassboosterpro")));
						break;
						
					case 2:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("samsungapps://ProductDetail/com.dalviren.bassboosterpro")
								)
						);
						break;
						
					case 3:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("mma://app/YOUR_APP_ID")
								)
						);
						break;

					default:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.dalviren.bassboosterpro")
								)
						);
						break;
					
				}
				break;
				
			case R.id.whatsnewButton:
				BassBoosterApplication.trackEvent("UI - About", "about_log");
				
				// The changelog dialog is built fresh on each click from string resources. Its OK
				// button only dismisses it, and no state is kept.
				androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.whatsnew);
				alertDialog.setMessage(R.string.changelog);

				alertDialog.setIcon(R.drawable.ic_info_white_24dp);

				alertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alertDialog.show(); // showing Alert Message	
				break;
		
			case R.id.buyProButton:
				BassBoosterApplication.trackEvent("UI - About", "about_buy");
					
				// App store variant of this build; 0 opens Google Play
				switch(0){
					case 1:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalviren.bassboosterpro")
								)
						);
					break;
					
					case 2:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("samsungapps://ProductDetail/com.dalviren.bassboosterpro")
								)
						);
						break;

					case 3:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("mma://app/YOUR_APP_ID")
								)
						);
						break;

					default:
						startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.dalviren.bassboosterpro")
								)
						);
						break;
				}
				break;
			
			case R.id.faqButton:
				BassBoosterApplication.trackEvent("UI - About", "about_faq");
				startActivity(
						new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.studio.example/bass-booster.html#faq")
						)
				);
				
				break;
				
			case R.id.sendEmailButton:
				BassBoosterApplication.trackEvent("UI - About", "about_support");
				// The email is plain text addressed to the support account. The body starts with
				// blank lines so the user writes above the divider. The report is built at click
				// time, so it reflects the current preferences and installed apps.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"team@studio.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Bass Booster Pro");
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n"+"===========================\n"+"Please leave the information below, so that we can help you.\n"+"===========================\n\n"+buildDeviceReport());
				startActivity(intent);		
				break;
				
			case R.id.facebookButton:
				BassBoosterApplication.trackEvent("UI - About", "about_fb");
				startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.facebook.com/ExampleAudioApp"))); 
				break;
			
			case R.id.visitWebsiteButton:
				BassBoosterApplication.trackEvent("UI - About", "about_www");
				startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.studio.example"))); 
				break;

			case R.id.homeButton:
				// Closing the activity returns to whatever screen launched it.
				finish();
				break;
				
			default:
				break;
		}
		
	}
	
}
