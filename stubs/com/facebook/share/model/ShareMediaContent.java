/*
 * Stand-in for the Facebook SDK's ShareMediaContent: the photos of one share.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only photos, whereas the Facebook SDK's version takes any ShareMedia, photos or videos.
 */
public final class ShareMediaContent {
	private final List<SharePhoto> media;

	private ShareMediaContent(Builder builder) {
		media = Collections.unmodifiableList(new ArrayList<>(builder.media));
	}

	public List<SharePhoto> getMedia() {
		return media;
	}

	public static final class Builder {
		private final List<SharePhoto> media = new ArrayList<>();

		public Builder addMedium(SharePhoto medium) {
			media.add(medium);
			return this;
		}

		public ShareMediaContent build() {
			return new ShareMediaContent(this);
		}
	}
}
