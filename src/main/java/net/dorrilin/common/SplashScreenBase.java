/*
 * Base for the launch screen. It shows a full-screen launch image, then after resume runs a
 * startup sequence that routes to district choice, login or home. Subclasses supply setup, the
 * login check and the three navigation targets. The sequence waits one second, calls setup and,
 * when due, asks the server whether this app version is deprecated. It then either shows a
 * blocking dialog or navigates and finishes. Dialogs are posted with runOnUiThread from inside the
 * Runnable handed to PLUtil.execute.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class SplashScreenBase extends PLActivity {

	@Override
	protected String getAnalyticsViewTitle() {

		return "";
	}

	/* ************************************************************************* */
	// Methods to be overridden (and to make abstract).
	protected abstract void setup();
	/**
	 * Boxed so that null can signal a failed check, which leads to an error dialog instead of
	 * navigation.
	 */
	protected abstract Boolean checkNeedsLogin();
	protected abstract void goToChooseDistrict();
	protected abstract void goToLogin();
	protected abstract void goToHomeScreen();

	/* ************************************************************************* */
	// Activity Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		int resourceID = R.drawable.launch;

		try {
			iv.setImageResource(resourceID);
			setContentView(iv);
		} catch (OutOfMemoryError e) {
			PLLog.printStackTrace(e);
		}
	}

	@Override
	protected void onPostResume() {

		super.onPostResume();

		PLUtil.execute(new Runnable() {
			@Override
			public void run() {

				// Wait one second before continuing.
				try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace();  }

				// Make sure the app info is loaded properly
				setup();

				// setup has already run at this point, so the virtual host read here reflects the
				// loaded app info.
				boolean validHostSetting = PLUtil.validateString(PLUtil.getVirtualHost());
				PLUtil.analyticsSetVirtualHost();

				// The deprecation check runs only with a valid host, an active network and a stale
				// DEPRECATED timestamp.
				if (validHostSetting && PLUtil.isNetworkOn() && PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED)) {
					// The timestamp is written before the Api call, so even a failing call is not
					// repeated until the resource goes stale again.
					PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);
					boolean deprecated = Api.Deprecated();

					if (deprecated) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
										.setTitle("Obsolete Version")
										.setMessage("This version of the app is obsolete and has been replaced. Please update your app.")
										.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										})
										.setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													// The market: link targets the store app; when
													// nothing handles it, the https store page is opened
													// instead.
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
												} catch (ActivityNotFoundException anfe) {
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
												}
												finish();
											}
										})
										.show();
							}
						});

						// Returning here skips all navigation, so the user can only leave through
						// the dialog's buttons.
						return;
					}
				}

				final boolean loggedIn = PLUtil.isLoggedIn();
				Boolean needsLogin = checkNeedsLogin();

				// A null result shows an error dialog whose OK button finishes the activity
				// without navigating anywhere.
				if (needsLogin == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Use the builder to specify the type and display the alert
							PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
									.setTitle(R.string.error)
									.setMessage(getString(R.string.error_occurred))
									.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											finish();
										}
									})
									.show();
						}
					});
				} else {
					// A missing host takes precedence over login, so the district chooser opens
					// even when login is required.
					if (!validHostSetting) {

						goToChooseDistrict();

					} else if (needsLogin && !loggedIn) {

						goToLogin();

					} else {

						goToHomeScreen();
					}

					// Finishing removes the splash from the back stack, so pressing back on the
					// next screen does not return here.
					finish();
				}
			}
		});
	}
}
