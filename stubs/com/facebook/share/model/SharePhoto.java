/*
 * Stand-in for the Facebook SDK's SharePhoto (the social service is not part of this project):
 * a photo to share, by its image URI.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
	private final Uri imageUrl;
	private final boolean userGenerated;

	private SharePhoto(Builder builder) {
		imageUrl = builder.imageUrl;
		userGenerated = builder.userGenerated;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public boolean getUserGenerated() {
		return userGenerated;
	}

	public static final class Builder {
		private Uri imageUrl;
		private boolean userGenerated;

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setUserGenerated(boolean userGenerated) {
			this.userGenerated = userGenerated;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(this);
		}
	}
}
