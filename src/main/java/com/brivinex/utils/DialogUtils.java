/*
 * Shows an alert titled Error with the message and an OK button that only dismisses it.
 */
package com.brivinex.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils
{
	public static void showErrorDialog(Activity activity, String message)
	{
		new AlertDialog.Builder(activity)
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
