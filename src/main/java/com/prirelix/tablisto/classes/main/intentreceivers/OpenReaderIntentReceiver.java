/*
 * Opens a reader document from a URI by splitting its path into publisher, collection, issue,
 * document id and an optional extra. These parts are turned into an OpenDocumentRef and passed to
 * TablistoMenuActivity. The activity always finishes right after handling the intent.
 */
package com.prirelix.tablisto.classes.main.intentreceivers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.util.List;

import unnamed.BehaviourTracker;
import unnamed.ClassInstanceFactory;

public class OpenReaderIntentReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Uri data = getIntent().getData();

		if (data != null) {
			openDocumentFromUri(data);
		}

		finish();
	}

	private void openDocumentFromUri(Uri data) {
		// Tracking happens before any validation, so URIs that are rejected below are still
		// counted.
		BehaviourTracker.trackAppOpenedFromWidget(this);

		String publisher, collection, issue, docId, extra = null;
		char docType;

		List<String> pathSegments = data.getPathSegments();
		// A path with fewer than four segments starts no activity at all.
		if (pathSegments.size() < 4) {
			return;
		}

		// Example: the path /col/12/a345/p2 under host pub has four segments, giving publisher
		// "pub", collection "col", issue "12", docId "a345" and extra "p2"; with five or more
		// segments the publisher comes from the first segment instead of the host.
		if (pathSegments.size() == 4) {
			publisher = data.getHost();
			collection = pathSegments.get(0);
			issue = pathSegments.get(1);
			docId = pathSegments.get(2);
			extra = pathSegments.get(3);
		} else {
			publisher = pathSegments.get(0);
			collection = pathSegments.get(1);
			issue = pathSegments.get(2);
			docId = pathSegments.get(3);
			extra = pathSegments.size() > 4 ? pathSegments.get(4) : null;
		}

		// Issue "0" means no issue and becomes null.
		if ("0".equals(issue)) {
			issue = null;
		}

		// Publishers www and wb give type 'w' and db gives 'o', keeping docId whole; for any other
		// publisher the first character is the type and is stripped off, so "a345" becomes type
		// 'a' with id "345".
		if ("www".equals(publisher) || "wb".equals(publisher) || "db".equals(publisher)) {
			if ("db".equals(publisher)) {
				docType = 'o';
			} else {
				docType = 'w';
			}
		} else {
			docType = docId.charAt(0);
			docId = docId.substring(1);
		}

		final OpenDocumentRef odr = OpenDocumentRef.create(publisher, collection, issue, docType, docId, extra);
		Intent i = ClassInstanceFactory.newIntent(this, TablistoMenuActivity.class);

		// The reference is passed only when create found the licence. Otherwise the menu opens
		// without a document.
		if (odr.license != null) {
			i.putExtra("extra_opendocref", odr);
		}

		// SINGLE_TOP reuses a menu activity already on top instead of creating a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
}
