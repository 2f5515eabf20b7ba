// Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.FacebookDialog (the native share
// dialog of the Facebook app). There is no Facebook app here, so it can never be presented and the
// app takes the feed WebDialog instead.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookException;

import java.util.List;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static class PendingCall {
		private PendingCall() {
		}
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		throw new FacebookException("no Facebook app to present the share dialog");
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setFriends(List<String> friends) {
			return this;
		}

		/** Fails as the SDK does when the share dialog cannot be presented. */
		public FacebookDialog build() {
			throw new FacebookException("the share dialog cannot be presented: no Facebook app");
		}
	}
}
