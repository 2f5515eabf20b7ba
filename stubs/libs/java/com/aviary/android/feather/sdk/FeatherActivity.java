// Stand-in for the Aviary SDK's photo editor activity com.aviary.android.feather.sdk.FeatherActivity.
// There is no editor here: it answers RESULT_OK with "bitmap-changed" false and finishes at once, so the
// caller keeps the original image.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("bitmap-changed", false);
		setResult(RESULT_OK, result);
		finish();
	}
}
