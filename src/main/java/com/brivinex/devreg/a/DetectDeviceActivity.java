/*
 * Finds which fingerprint reader is attached and shows its make and serial number. onCreate reads
 * each device's key from the intent extras and, on a background thread, tries MFS100, Morpho and
 * Valdator in that order while a non-cancelable progress dialog is shown. ValdatorDevice reports
 * back through onDeviceInfo and DeviceError, which set reported and move UI work onto the UI
 * thread. onDestroy closes the device that connected.
 */
package com.brivinex.devreg.a;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.brivinex.utils.DialogUtils;

public class DetectDeviceActivity extends AppCompatActivity implements IDetectDevice
{
	private String mfs100Key;
	private String fm220Key;
	private String valdatorKey;
	private String morphoRegisterKey;
	private String morphoUnlockKey;

	private MFS100Device mfs100Device;
	private MorphoDevice morphoDevice;
	private ValdatorDevice valdatorDevice;

	private boolean mfs100Connected;
	private boolean morphoConnected;
	private boolean valdatorConnected;
	/**
	 * Set by either callback; stops the generic no-device error from covering a device that
	 * already reported its info or its own error.
	 */
	private boolean reported;

	private TextView textViewDeviceMake;
	private TextView textViewDeviceSerial;

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_device_activity);

		textViewDeviceMake 		= (TextView) findViewById(R.id.textViewDeviceMake);
		textViewDeviceSerial 	= (TextView) findViewById(R.id.textViewDeviceSerial);

		Bundle bundle = getIntent().getExtras();
		mfs100Key 			= bundle.getString("MFS100_KEY");
		fm220Key 			= bundle.getString("FM220_KEY");
		valdatorKey 		= bundle.getString("VALDATOR_KEY");
		morphoRegisterKey 	= bundle.getString("MORPHO_REGISTER_KEY");
		morphoUnlockKey 	= bundle.getString("MORPHO_UNLOCK_KEY");

		mfs100Device 		= new MFS100Device(this, this);
		morphoDevice 		= new MorphoDevice(this, this);
		valdatorDevice 		= new ValdatorDevice(this, this);

		pd = new ProgressDialog(this);
		pd.setTitle("Detecting device...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

		new Thread()
		{
			public void run()
			{
				// The first device that is plugged in is connected with its key
				mfs100Connected = mfs100Device.Connect(mfs100Key);
				// Short-circuiting && means Morpho is tried only when MFS100 failed, and Valdator
				// only when both failed; for example MFS100 false and Morpho true leaves Valdator
				// untried and valdatorConnected false.
				morphoConnected = !mfs100Connected && morphoDevice.Connect(morphoUnlockKey);
				valdatorConnected = !mfs100Connected && !morphoConnected && valdatorDevice.Connect(valdatorKey);

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						pd.dismiss();

						if (!mfs100Connected && !morphoConnected && !valdatorConnected && !reported)
						{
							DeviceError("No fingerprint device connected!");
						}
					}
				});
			};
		}.start();
	}

	@Override
	public void onDeviceInfo(final String make, final String serial)
	{
		// May be called off the UI thread, so the TextViews are only touched inside runOnUiThread.
		reported = true;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				textViewDeviceMake.setText(make);
				textViewDeviceSerial.setText(serial);
			}
		});
	}

	@Override
	public void DeviceError(final String errorMessage)
	{
		reported = true;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				DialogUtils.showErrorDialog(DetectDeviceActivity.this, errorMessage);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// At most one flag can be true, because each device in onCreate is tried only when the
		// earlier ones failed.
		if (mfs100Connected)
		{
			mfs100Device.CloseDevice();
		}
		if (morphoConnected)
		{
			morphoDevice.CloseDevice();
		}
		if (valdatorConnected)
		{
			valdatorDevice.CloseDevice();
		}
	}
}
