/*
 * Stand-in for the Facebook SDK's SharePhoto (the social service is not part of this project):
 * a photo to share, by its image URI.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
	private final Uri imageUrl;

	private SharePhoto(Builder builder) {
		imageUrl = builder.imageUrl;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public static final class Builder {
		private Uri imageUrl;

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		/** Nothing here reads the flag, so it is not kept. */
		public Builder setUserGenerated(boolean userGenerated) {
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(this);
		}
	}
}
