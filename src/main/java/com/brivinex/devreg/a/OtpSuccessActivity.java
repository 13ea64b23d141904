/*
 * Lists each operator id from the OPERATORS extra by name, with the demo number at the same index
 * of DEMO_NUMBERS.
 */
package com.brivinex.devreg.a;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.brivinex.utils.Global;

public class OtpSuccessActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otp_success_activity);

		Bundle bundle = getIntent().getExtras();
		int[] operators = bundle.getIntArray("OPERATORS");
		String[] demoNumbers = bundle.getStringArray("DEMO_NUMBERS");

		// One line per operator of the rollout: its demo number, or "Skipped"
		StringBuilder text = new StringBuilder();
		// DEMO_NUMBERS must be at least as long as OPERATORS or the loop throws; an unknown id
		// prints as "null", since getOperatorName returns null.
		for (int i = 0; i < operators.length; i++)
		{
			text.append(Global.getOperatorName(operators[i])).append(": ").append(demoNumbers[i].trim()).append('\n');
		}
		((TextView) findViewById(R.id.textViewOperators)).setText(text.toString().trim());
	}
}
