/*
 * Start screen with three actions, each posting to the server on a background thread behind a
 * progress dialog. The two rollout actions request `api/NewSession` with a rollout type and the
 * leadership operator id, then open `GenerateOtpActivity` with the returned session key. The
 * add-operator action fetches a comma-separated list of encoded device keys from
 * `api/GetExtraData`. It unpacks each key by Base64 decoding, a repeating XOR and an index
 * permutation, then passes the results to `DetectDeviceActivity`. Each action first sets
 * `Global.setAddOperator` to say which path was taken.
 */
package com.brivinex.devreg.a;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;

import com.brivinex.utils.DialogUtils;
import com.brivinex.utils.Global;
import com.brivinex.utils.HttpConnector;
import com.brivinex.utils.RolloutType;
import com.brivinex.utils.TelcoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
{
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	
	/**
	 * Identical to `doExceptionRollout` except for the `RolloutType` string posted and the enum
	 * put in the intent.
	 */
	public void doLeadershipRollout(View v)
	{
		Global.setAddOperator(false);
		
		pd = new ProgressDialog(this);
		pd.setTitle("Processing...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

		new Thread()
		{
			public void run()
			{
				HashMap<String, String> postValues = new HashMap<String, String>();
				postValues.put("RolloutType", "NORMAL");
				postValues.put("MainOperatorId", Integer.toString(Global.leadershipOperatorId));
				// Concatenating with an empty string turns the version code into its decimal text.
				postValues.put("VersionCode", Global.getVersionCode() + "");

				String respString = null;
				try
				{
					HttpConnector con = HttpConnector.getInstance();
					respString = con.postData("api/NewSession", postValues);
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
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});

					return;
				}

                Type returnType = new TypeToken<TelcoResponse<String>>()  {}.getType();
                final TelcoResponse<String> response = new Gson().fromJson(respString, returnType);

				if (response.isSuccess())
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							pd.dismiss();
							
							Intent intent = new Intent(MainActivity.this, GenerateOtpActivity.class);
							// The session key is the `String` payload of the `NewSession`
							// response.
							intent.putExtra("SESSION_KEY", response.getItems());
							intent.putExtra("OPERATOR_ID", Global.leadershipOperatorId);
							intent.putExtra("IS_PRIMARY_NUMBER", true);
							intent.putExtra("ROLLOUT_TYPE", RolloutType.Normal);
							startActivity(intent);
							// Finishing removes the start screen, so Back from the OTP flow does
							// not return here.
							finish();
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

							String errorMessage = response.getErrors();
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Same request as the leadership rollout, but marked `EXCEPTIONAL`, which later lets the OTP
	 * screen offer skipping.
	 */
	public void doExceptionRollout(View v)
	{
		Global.setAddOperator(false);
		
		pd = new ProgressDialog(this);
		pd.setTitle("Processing...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

		new Thread()
		{
			public void run()
			{
				HashMap<String, String> postValues = new HashMap<String, String>();
				postValues.put("RolloutType", "EXCEPTIONAL");
				postValues.put("MainOperatorId", Integer.toString(Global.leadershipOperatorId));
				postValues.put("VersionCode", Global.getVersionCode() + "");

				String respString = null;
				try
				{
					HttpConnector con = HttpConnector.getInstance();
					respString = con.postData("api/NewSession", postValues);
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
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});

					return;
				}

                Type returnType = new TypeToken<TelcoResponse<String>>()  {}.getType();
                final TelcoResponse<String> response = new Gson().fromJson(respString, returnType);

				if (response.isSuccess())
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							pd.dismiss();
							
							Intent intent = new Intent(MainActivity.this, GenerateOtpActivity.class);
							intent.putExtra("SESSION_KEY", response.getItems());
							intent.putExtra("OPERATOR_ID", Global.leadershipOperatorId);
							intent.putExtra("IS_PRIMARY_NUMBER", true);
							intent.putExtra("ROLLOUT_TYPE", RolloutType.Exceptional);
							startActivity(intent);
							finish();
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

							String errorMessage = response.getErrors();
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Needs no session: it posts a fixed literal as `SessionId` together with the key name.
	 */
	public void doAddOperator(View v)
	{
		Global.setAddOperator(true);
		
		pd = new ProgressDialog(this);
		pd.setTitle("Processing...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

		new Thread()
		{
			public void run()
			{
				HashMap<String, String> postValues = new HashMap<String, String>();
				postValues.put("SessionId", "ABCD");
				postValues.put("KeyName", "devicekeys");

				String respString = null;
				try
				{
					HttpConnector con = HttpConnector.getInstance();
					respString = con.postData("api/GetExtraData", postValues);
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
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});

					return;
				}

                Type returnType = new TypeToken<TelcoResponse<String>>()  {}.getType();
                final TelcoResponse<String> response = new Gson().fromJson(respString, returnType);

				if (response.isSuccess())
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							pd.dismiss();

							// The payload must hold at least five comma-separated fields; indices
							// 0 to 4 are read in the fixed order used below.
							String keys[] = response.getItems().split(",");
							
							Intent intent = new Intent(MainActivity.this, DetectDeviceActivity.class);
							// The keys leave in different encodings: the MFS100 key is re-encoded
							// as Base64, the FM220 and validator keys become Strings in the
							// default charset, and the two Morpho keys become uppercase hex.
							intent.putExtra("MFS100_KEY", new String(Base64.encode(decryptMfsKey(keys[0]), Base64.NO_WRAP)));
							intent.putExtra("FM220_KEY", new String(decryptFm220Key(keys[1])));
							intent.putExtra("VALDATOR_KEY", new String(decryptValdatorKey(keys[2])));
							intent.putExtra("MORPHO_REGISTER_KEY", bytesToHex(decryptMorphoKey(keys[3], 59)));
							intent.putExtra("MORPHO_UNLOCK_KEY", bytesToHex(decryptMorphoKey(keys[4], 24)));
							startActivity(intent);

							finish();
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
							
							// A fixed message is shown here instead of the server's error text.
							String errorMessage = "Internal Server error!";
							DialogUtils.showErrorDialog(MainActivity.this, errorMessage);
						}
					});
				}
			};
		}.start();
	}
	
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Writes two uppercase hex digits per byte, high nibble first; the mask makes byte -1 read as
	 * 255, giving "FF", and 10 gives "0A". An empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * XOR-decodes the Base64 value, then keeps 81 bytes chosen by `permuteKey`.
	 */
	private byte[] decryptMfsKey(String value) {
		byte[] data = Base64.decode(value, Base64.NO_WRAP);
		byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
		return permuteKey(xorDecrypt(data, key), 81);
	}
	
	/**
	 * Uses the letter-offset permutation and yields 8 bytes.
	 */
	private byte[] decryptFm220Key(String value) {
		byte[] data = Base64.decode(value, Base64.NO_WRAP);
		byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
		return permuteKeyOffset(xorDecrypt(data, key), 8);
	}
	
	/**
	 * Same steps as the FM220 key, but yields 16 bytes.
	 */
	private byte[] decryptValdatorKey(String value) {
		byte[] data = Base64.decode(value, Base64.NO_WRAP);
		byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
		return permuteKeyOffset(xorDecrypt(data, key), 16);
	}
	
	/**
	 * The caller picks the output length: 59 for the register key and 24 for the unlock key.
	 */
	private byte[] decryptMorphoKey(String value, int arrlength) {
		byte[] data = Base64.decode(value, Base64.NO_WRAP);
		byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
		return permuteKey(xorDecrypt(data, key), arrlength);
	}

	// Each leading byte, taken relative to 'A', is the index of the real key byte
	private static byte[] permuteKeyOffset(byte[] randomData, int keyLength) {
		byte[] key = new byte[keyLength];
		for (int i = 0;i<keyLength;i++) {
			// For example, a leading byte 'D' (68) gives index 3, so `key[i]` becomes
			// `randomData[3]`; every leading byte must be at least 'A' and point inside the array.
			int loc = randomData[i] - 'A';
			key[i] = randomData[loc];
		}
		
		return key;
	}

	/**
	 * The key repeats cyclically: with a 4-byte key, input byte 5 is XORed with `key[1]`. The
	 * output has the same length as the input.
	 */
	private static byte[] xorDecrypt(byte[] input, byte[] key) {
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			output[i] = (byte) (input[i] ^ key[i % key.length]);
		}
		return output;
	}
	
	// Each leading byte, read unsigned, is the index of the real key byte
	private static byte[] permuteKey(byte[] randomData, int keyLength) {
		byte[] key = new byte[keyLength];
		for (int i = 0;i<keyLength;i++) {
			int loc = randomData[i];
			// Masking reads negative bytes as unsigned, so 0x90 (-112) selects index 144; the data
			// must be long enough for any such index.
			key[i] = randomData[loc&0xFF];
		}
		
		return key;
	}
}
