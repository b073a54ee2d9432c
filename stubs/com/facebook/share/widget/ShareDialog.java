/*
 * Stand-in for the Facebook SDK's ShareDialog. Instead of the SDK's dialog it hands the content's
 * photos to the Facebook app with an ACTION_SEND (one photo) or ACTION_SEND_MULTIPLE intent; it
 * throws ActivityNotFoundException when that app is not installed.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;

import java.util.ArrayList;

public final class ShareDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private ShareDialog() {
	}

	public static void show(Activity activity, ShareMediaContent content) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (SharePhoto photo : content.getMedia()) {
			uris.add(photo.getImageUrl());
		}
		Intent intent;
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		activity.startActivity(intent.setType("image/*").setPackage(FACEBOOK_PACKAGE));
	}
}
