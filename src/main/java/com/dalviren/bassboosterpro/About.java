/*
 * Shows an about screen whose buttons open dialogs, outside pages or a mail composer. onCreate
 * inflates the layout, binds each button to this activity as its one click listener and hides the
 * buy button, so onClick chooses the action by view id. The action bar's up arrow is handled
 * separately in onOptionsItemSelected.
 */
package com.dalviren.bassboosterpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class About extends Activity implements View.OnClickListener {

	/**
	 * Root view, inflated in onCreate and set as the content view; the buttons below are looked up
	 * inside it.
	 */
	private LinearLayout aboutLayout = null;
	
	private Button sendEmailButton = null;
	private Button visitWebsiteButton = null;
	private ImageButton homeButton = null;
	private Button rateUsButton = null;
	private Button whatsnewButton = null;
	private Button buyProButton = null;
	private ImageButton facebookButton = null;
	private Button faqButton = null;
	private Button creditsButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aboutLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.activity_about, null);
		setContentView(aboutLayout);

		setupActionBar();
		
		sendEmailButton = (Button) findViewById(R.id.sendEmailButton);
		visitWebsiteButton = (Button) findViewById(R.id.visitWebsiteButton);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		rateUsButton = (Button) findViewById(R.id.rateUsButton);
		whatsnewButton = (Button) findViewById(R.id.whatsnewButton);
		facebookButton = (ImageButton) findViewById(R.id.facebookButton);
		faqButton = (Button) findViewById(R.id.faqButton);
		creditsButton = (Button) findViewById(R.id.creditsButton);
		buyProButton = (Button) findViewById(R.id.buyProButton);

		sendEmailButton.setOnClickListener(this);
		visitWebsiteButton.setOnClickListener(this);
		rateUsButton.setOnClickListener(this);
		whatsnewButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		faqButton.setOnClickListener(this);
		creditsButton.setOnClickListener(this);
		buyProButton.setOnClickListener(this);
		
		// The buy button stays in the layout and keeps its listener, but GONE removes it from view
		// and from the layout space.
		buyProButton.setVisibility(View.GONE);
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Before Honeycomb there is no action bar, so the up arrow is turned on only from that API
		// level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow turned on in setupActionBar arrives with this id and goes to the parent
		// activity declared for this one; returning true marks it handled, and other items fall
		// through to the default handling.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The in-layout home button only closes this screen, returning to whatever was below it,
		// unlike the action bar's up arrow.
		case R.id.homeButton:
			finish();
			break;
		case R.id.whatsnewButton:
			AlertDialog.Builder logDialog = new AlertDialog.Builder(this);
			logDialog.setTitle(R.string.whatsnew);
			logDialog.setMessage(R.string.changelog);
			logDialog.setIcon(android.R.drawable.ic_dialog_info);
			logDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			logDialog.show();
			break;
		case R.id.rateUsButton:
			// The rate and buy buttons open the same store listing, and the buy button is hidden
			// in onCreate.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.dalviren.bassboosterpro")));
			break;
		case R.id.buyProButton:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.dalviren.bassboosterpro")));
			break;
		case R.id.faqButton:
			// The FAQ and credits texts come from their own layouts, inflated with no parent and
			// set as the dialog's custom view.
			View faqView = View.inflate(this, R.layout.dialog_faq, null);
			AlertDialog.Builder faqDialog = new AlertDialog.Builder(this);
			faqDialog.setTitle(R.string.faq);
			faqDialog.setView(faqView);
			faqDialog.setIcon(android.R.drawable.ic_dialog_info);
			faqDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			faqDialog.show();
			break;
		case R.id.facebookButton:
			AlertDialog.Builder fbDialog = new AlertDialog.Builder(this);
			fbDialog.setTitle(" ");
			fbDialog.setIcon(R.drawable.ic_facebook);
			fbDialog.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});

			// The entries come from a string array; index 0 opens the first page and any other
			// index opens the second.
			fbDialog.setItems(R.array.facebook_pages_array, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.facebook.com/examplestudio")));
						else
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.facebook.com/exampleapp")));
					}
			});
			fbDialog.show();
			break;
		case R.id.sendEmailButton:
			// The recipient and subject are prefilled, and the system picks an app that handles
			// ACTION_SEND for plain text.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "team@studio.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bass Booster Pro");
			startActivity(emailIntent);
			break;
		case R.id.visitWebsiteButton:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example")));
			break;
		case R.id.creditsButton:
			View creditsView = View.inflate(this, R.layout.dialog_credits, null);
			AlertDialog.Builder creditsDialog = new AlertDialog.Builder(this);
			creditsDialog.setTitle(R.string.credits);
			creditsDialog.setView(creditsView);
			creditsDialog.setIcon(android.R.drawable.ic_dialog_info);
			creditsDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			creditsDialog.show();
			break;
		// Views with other ids that reach this listener do nothing.
		default:
			break;
		}
	}
	
}
