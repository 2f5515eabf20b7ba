package com.syvador.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvador.R;

public class ToastUtil {

	/**
	 * Shows a short toast in the app's own layout (toast_layout, rooted at llRoot).
	 * 
	 * @param context
	 * @param resId
	 *            the string to show; 0 shows the "press back again to exit" message
	 * @param gravity
	 *            where on the screen the toast appears
	 * @param root
	 *            only supplies layout parameters; the toast view is not attached to it
	 */
	public static void displayToastFromResource(Context context, int resId, int gravity, ViewGroup root) {
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, root, false);
		((TextView) layout.findViewById(R.id.text)).setText(resId != 0 ? resId : R.string.exit_toast);

		Toast toast = new Toast(context);
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
