package com.syvador.util;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker whose listener is the host activity, which must implement OnDateSetListener.
 * Arguments: "Year", "Month" (zero-based), "Day"; optionally "neutral" with "neutral_message",
 * which adds a neutral button that reports the date -1, -1, -1.
 */
public class DatePickerDialogFragment extends DialogFragment {

	public DatePickerDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final OnDateSetListener listener = (OnDateSetListener) getActivity();
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
				args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));

		if (args.getBoolean("neutral")) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, args.getString("neutral_message"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							listener.onDateSet(dialog.getDatePicker(), -1, -1, -1);
						}
					});
		}
		return dialog;
	}
}
