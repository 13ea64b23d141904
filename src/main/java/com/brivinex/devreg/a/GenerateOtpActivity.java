/*
 * Walks the user through verifying one demo number per operator, in the order
 * `Global.getOperatorOrder` gives for the leadership operator passed in the intent. For each
 * operator, `doGenerateOtp` posts the 10-digit number to `api/GenerateOTP` and reveals the OTP
 * field. `doValidateOtp` then posts the 6-character OTP to `api/ValidateOTP`; when the server
 * answers true, it records the number and advances. `currentOperatorIndex` points into both
 * `operatorOrder` and `operatorDemoNumbers`, and `doNextOperator` moves it forward. Once it passes
 * the last operator, the session key and both arrays go to `OtpSuccessActivity`. Network calls run
 * on plain threads and hand results back through `runOnUiThread`, which dismisses the shared
 * progress dialog.
 */
package com.brivinex.devreg.a;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivinex.utils.DialogUtils;
import com.brivinex.utils.Global;
import com.brivinex.utils.HttpConnector;
import com.brivinex.utils.RolloutType;
import com.brivinex.utils.TelcoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class GenerateOtpActivity extends AppCompatActivity {
	/**
	 * Read from the `ROLLOUT_TYPE` extra; `doNextOperator` makes the skip button visible only when
	 * this is `Exceptional`.
	 */
	private RolloutType rolloutType;

	private String sessionKey;
	private int leadershipOperatorId;

	/**
	 * Parallel arrays: slot i of `operatorDemoNumbers` belongs to operator `operatorOrder[i]` and
	 * ends up holding either the validated number or " Skipped".
	 */
	private int[] operatorOrder = null;
	private String[] operatorDemoNumbers = null;
	private int currentOperatorIndex = 0;

	private int currentOperatorId;
	/**
	 * Captured when the OTP is generated and reused by `doValidateOtp`, so validation posts this
	 * value rather than re-reading the text field.
	 */
	private String demoNumber;
	private String otp;

	private boolean isPrimaryNumber;

	private ImageView imgViewOperatorBackground;
	private TextView textViewDemoNumber;
	private EditText etDemoNumber;
	private RelativeLayout layoutValidateOtp;
	private EditText etOtp;
	private Button btnSkipOtp;

	/**
	 * Each request replaces this dialog, and the UI callbacks dismiss whichever dialog the field
	 * holds when they run.
	 */
	private ProgressDialog pd;

	private boolean validDemoNumberFoundForExceptionalRollout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generate_otp_activity);

		etDemoNumber 		= (EditText) findViewById(R.id.etDemoNumber);
		layoutValidateOtp 	= (RelativeLayout) findViewById(R.id.layoutValidateOtp);
		etOtp 				= (EditText) findViewById(R.id.etOtp);
		btnSkipOtp			= (Button) findViewById(R.id.btnSkipOtp);

		Bundle bundle = getIntent().getExtras();
		sessionKey = (String) bundle.getSerializable("SESSION_KEY");
		leadershipOperatorId = (int) bundle.getSerializable("OPERATOR_ID");
		rolloutType = (RolloutType) bundle.getSerializable("ROLLOUT_TYPE");

		// An operator id that `getOperatorOrder` rejects ends the activity; the return keeps the
		// array allocation below from running with a null order.
		try
		{
			operatorOrder = Global.getOperatorOrder(leadershipOperatorId);
		}
		catch (Exception e)
		{
			String errorMessage = "Unknown Leadership Operator!";
			DialogUtils.showErrorDialog(this, errorMessage);
			finish();
			return;
		}
		
		// One slot per operator, filled as each one is validated or skipped.
		operatorDemoNumbers = new String[operatorOrder.length];

		// Index 0 is the first operator to verify.
		initializeOperator(operatorOrder[currentOperatorIndex]);
	}

	/**
	 * Resets the per-operator state and screen. If the name lookup throws or returns null, it
	 * shows an error and finishes instead.
	 */
	private void initializeOperator(int operatorId)
	{
		String operatorName = null;
		try
		{
			operatorName = Global.getOperatorName(operatorId);
		}
		catch (Exception e)
		{
		}

		if (operatorName == null)
		{
			String errorMessage = "Unknown Operator!";
			DialogUtils.showErrorDialog(this, errorMessage);
			finish();
		}
		else
		{
			imgViewOperatorBackground = (ImageView) findViewById(R.id.imgViewOperatorBackground);
			textViewDemoNumber = (TextView) findViewById(R.id.textViewDemoNumber);
			
			textViewDemoNumber.setText(operatorName + " Demo Number:");

			demoNumber = null;
			otp = null;

			currentOperatorId = operatorId;
			
			etDemoNumber.setText("");
			etOtp.setText("");
			// Hiding the OTP section means an OTP must be generated for this operator before
			// validation can be attempted.
			layoutValidateOtp.setVisibility(View.GONE);
			etDemoNumber.requestFocus();
		}
	}

	/**
	 * Marks the current slot with " Skipped" (leading space kept) and advances; the name lookup
	 * here only feeds the toast.
	 */
	public void doSkipOtp(View v)
	{
		String operatorName = null;
		try
		{
			operatorName = Global.getOperatorName(currentOperatorId);
		}
		catch (Exception e)
		{
		}

		if (operatorName == null)
		{
			String errorMessage = "Unknown Operator!";
			DialogUtils.showErrorDialog(this, errorMessage);
			finish();
		}
		else
		{
			operatorDemoNumbers[currentOperatorIndex] = " Skipped";
			Toast.makeText(this, "OTP for operator " + operatorName + "Skipped!", Toast.LENGTH_SHORT).show();
			doNextOperator();
		}
	}

	public void doGenerateOtp(View v)
	{
		// Trimming first means " 9876543210 " passes the length check below, while "98765" shows a
		// dialog and sends no request.
		demoNumber = etDemoNumber.getText().toString().trim();

		if (demoNumber.length() != 10)
		{
			String errorMessage = "Please enter a valid demo number!";
			DialogUtils.showErrorDialog(this, errorMessage);
		}
		else
		{
			pd = new ProgressDialog(this);
			pd.setTitle("Generating OTP...");
			pd.setMessage("Please wait.");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();

			new Thread()
			{
				public void run()
				{
					HashMap<String, String> postValues = new HashMap<String, String>();
					postValues.put("SessionId", sessionKey);
					postValues.put("OperatorId", Integer.toString(currentOperatorId));
					postValues.put("DemoNumber", demoNumber);
					// True only for the operator whose id came in through `OPERATOR_ID`.
					postValues.put("IsMainDemoNumber", Boolean.toString(currentOperatorId == leadershipOperatorId));
					
					String respString = null;
					try
					{
						HttpConnector con = HttpConnector.getInstance();
						respString = con.postData("api/GenerateOTP", postValues);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pd.dismiss();

								String errorMessage = "Error in sending/receiving data!";
								DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
							}
						});

						// Returning here skips the response parsing below, which would otherwise
						// run on a null string.
						return;
					}

					// The anonymous `TypeToken` subclass keeps the generic argument, so Gson knows
					// `Items` is a Boolean.
					Type returnType = new TypeToken<TelcoResponse<Boolean>>() {}.getType();
					final TelcoResponse<Boolean> response = new Gson().fromJson(respString, returnType);

					// Success here only means an OTP was issued; the user still has to enter it.
					if (response.isSuccess() )
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pd.dismiss();

								etOtp.setText("");
								layoutValidateOtp.setVisibility(View.VISIBLE);
								etOtp.requestFocus();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pd.dismiss();

								// The server's error text is shown unchanged.
								String errorMessage = response.getErrors();
								DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
							}
						});
					}
				};
			}.start();
		}
	}

	public void doValidateOtp(View v)
	{
		otp = etOtp.getText().toString().trim();

		// Exactly six characters after trimming, or no request is sent.
		if (otp.length() != 6)
		{
			String errorMessage = "Please enter a valid OTP!";
			DialogUtils.showErrorDialog(this, errorMessage);
		}
		else
		{
			pd = new ProgressDialog(this);
			pd.setTitle("Validating OTP...");
			pd.setMessage("Please wait.");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();

			new Thread()
			{
				public void run()
				{
					HashMap<String, String> postValues = new HashMap<String, String>();
					postValues.put("SessionId", sessionKey);
					postValues.put("OperatorId", Integer.toString(currentOperatorId));
					postValues.put("DemoNumber", demoNumber);
					postValues.put("OTP", otp);

					String respString = null;
					try
					{
						HttpConnector con = HttpConnector.getInstance();
						respString = con.postData("api/ValidateOTP", postValues);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pd.dismiss();

								String errorMessage = "Error in sending/receiving data!";
								DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
							}
						});

						return;
					}

					Type returnType = new TypeToken<TelcoResponse<Boolean>>() {}.getType();
					final TelcoResponse<Boolean> response = new Gson().fromJson(respString, returnType);


					// `isSuccess` says the request was handled; `getItems` says whether the OTP
					// matched. Only when both are true does the flow advance.
					if (response.isSuccess())
					{
						if (response.getItems().booleanValue())
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									pd.dismiss();

									// Done inside the UI runnable, so the array write and the
									// index change in `doNextOperator` both happen on the main
									// thread.
									operatorDemoNumbers[currentOperatorIndex] = demoNumber;
									Toast.makeText(GenerateOtpActivity.this, "OTP Validated Successfully!", Toast.LENGTH_LONG).show();

									doNextOperator();
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									pd.dismiss();

									String errorMessage = "OTP Validation failed. Please enter a valid OTP";
									DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
								}
							});
						}
						
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pd.dismiss();

								String errorMessage = response.getErrors();
								DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
							}
						});
					}
				};
			}.start();
		}
	}
	
	/**
	 * Increments first and then compares to the length. With 3 operators, finishing index 2 makes
	 * the index 3, which equals the length, so the summary screen opens instead of another
	 * operator.
	 */
	public void doNextOperator()
	{
		currentOperatorIndex ++;
		
		if (currentOperatorIndex == operatorOrder.length)
		{
			MoveToNextIntent();
			return;
		}
		
		initializeOperator(operatorOrder[currentOperatorIndex]);
		
		// Set after `initializeOperator`, so the button is shown for the operator just loaded.
		if (rolloutType == RolloutType.Exceptional)
		{
			btnSkipOtp.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The two arrays stay index-aligned for the next screen. `CLEAR_TASK` with `NEW_TASK` removes
	 * this activity stack, so Back cannot return to the OTP steps.
	 */
	private void MoveToNextIntent()
	{
		Intent intent = new Intent(GenerateOtpActivity.this, OtpSuccessActivity.class);
		intent.putExtra("SESSION_KEY", sessionKey);
		intent.putExtra("OPERATORS", operatorOrder);
		intent.putExtra("DEMO_NUMBERS", operatorDemoNumbers);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
