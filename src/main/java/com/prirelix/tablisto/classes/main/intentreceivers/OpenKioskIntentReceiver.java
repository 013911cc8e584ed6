/*
 * Receives a deep-link intent, hands its data URI to TablistoMenuActivity and closes itself at
 * once. onCreate initializes AppConfig, forwards the URI through launchMenuWithUri when one is
 * present, and always calls finish. launchMenuWithUri first reports where the launch came from
 * through handleReferrer, which relies on the getReferrer override, and then starts the menu.
 */
package com.prirelix.tablisto.classes.main.intentreceivers;

import android.app.Activity;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;

import unnamed.AppConfig;
import unnamed.BehaviourTracker;
import unnamed.ClassInstanceFactory;
import unnamed.ReferrerInfo;

public class OpenKioskIntentReceiver extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConfig.initialize(this);
		final Uri data = getIntent().getData();
		if (data != null) {
			launchMenuWithUri(data);
		}
		// finish runs whether or not a URI was present, so this activity never stays on screen.
		finish();
	}

	private void launchMenuWithUri(final Uri data) {
		Intent i = ClassInstanceFactory.newIntent(getApplicationContext(), TablistoMenuActivity.class);

		handleReferrer();

		// pass the uri only when not relaunched from history
		if ((getIntent().getFlags() &  Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
				&&  data != null) {
			// The URI and the free-click flag are attached only when the intent was not relaunched
			// from the recents list, so restoring the task does not replay the link.
			i.putExtra(
					"extra_openkiosnavigateToTabkuri",
					data);
			i.putExtra("extra_clickforfree",
					true);
		}

		// NO_HISTORY keeps the menu out of the back stack once the user leaves it, and
		// REORDER_TO_FRONT brings an existing menu instance forward instead of stacking another
		// one.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	private void handleReferrer() {
		final Uri referrer = getReferrer();

		if (referrer != null) {
			// Web referrers (http or https) are tracked as an open from web search; android-app
			// referrers are parsed, and only one package authority is tracked, so opens from other
			// packages go uncounted.
			if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
				referrer.getHost();
				BehaviourTracker.trackAppOpenedFromGoogleWebSearch(this);
			} else if ("android-app".equals(referrer.getScheme())) {
				ReferrerInfo info = ReferrerInfo.parse(referrer);
				String auth = info.referrerUri.getAuthority();
				if ("com.google.android.googlequicksearchbox".equals(auth)) {
					info.getUri().getHost();
					BehaviourTracker.trackAppOpenedFromGoogleApp(this);
				} else if ("com.google.appcrawler".equals(auth)) {
				}
			}}
	}

	@Override
	public Uri getReferrer() {
		// Activity.getReferrer exists from API 22; earlier versions read the referrer extras
		// directly.
		if (Build.VERSION.SDK_INT >= 22) {
			return super.getReferrer();
		} else {
			return getReferrerFromIntent();
		}
	}

	/**
	 * Get the referrer through intent when API level < 22.
	 */
	private Uri getReferrerFromIntent() {
		Intent intent = getIntent();
		// Get the URI from android.intent.extra.REFERRER.
		Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);

		// The Uri extra takes precedence; the name extra is tried only when it is absent, and null
		// is returned when neither is set.
		if (referrer != null) {
			return referrer;
		}

		String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (referrerName != null) {
			try {
				// Try parsing referrerName to a URI.
				return Uri.parse(referrerName);
			} catch (ParseException ignored) {
			}
		}

		return null;
	}
}
