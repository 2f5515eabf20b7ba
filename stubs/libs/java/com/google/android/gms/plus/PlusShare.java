// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare: its Builder makes a plain
// ACTION_SEND share Intent carrying the text, type, content URL and deep-link id.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	private PlusShare() {
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId) {
			intent.putExtra("content_deep_link_id", deepLinkId);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			intent.putExtra("content_url", url);
			return this;
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Intent getIntent() {
			return new Intent(intent);
		}
	}
}
