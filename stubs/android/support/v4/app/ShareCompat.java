// Stand-in for the Android support library's android.support.v4.app.ShareCompat (not on Maven
// Central): IntentBuilder builds the framework ACTION_SEND intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {
	public static class IntentBuilder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		private IntentBuilder() {
		}

		/**
		 * The activity is ignored; the library's builder also puts the calling package and
		 * activity in the extras.
		 */
		public static IntentBuilder from(Activity launchingActivity) {
			return new IntentBuilder();
		}

		public IntentBuilder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public IntentBuilder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public IntentBuilder setStream(Uri streamUri) {
			intent.putExtra(Intent.EXTRA_STREAM, streamUri);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
