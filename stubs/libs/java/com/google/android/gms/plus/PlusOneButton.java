// Stand-in for Google Play services' com.google.android.gms.plus.PlusOneButton (the +1 button). There
// is no Google service here: once initialized, a click finishes the +1 at once by handing the hosting
// activity the result for the request code given to initialize.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PlusOneButton extends FrameLayout {

	private int activityRequestCode;

	public PlusOneButton(Context context) {
		this(context, null);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("+1");
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void initialize(String url, int activityRequestCode) {
		this.activityRequestCode = activityRequestCode;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = findActivity(getContext());
				if (activity == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						deliverResult(activity, PlusOneButton.this.activityRequestCode, Activity.RESULT_OK);
					}
				});
			}
		});
	}

	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** Activity.onActivityResult is protected, so it is reached by reflection (dispatch stays virtual). */
	private static void deliverResult(Activity activity, int requestCode, int resultCode) {
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, requestCode, resultCode, null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
