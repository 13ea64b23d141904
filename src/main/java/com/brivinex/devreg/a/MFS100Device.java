/*
 * Adapts the `MFS100Interface` reader SDK to `IDetectDevice`. `Connect` initializes the SDK with a
 * license key and registers this object as its listener. The SDK's callbacks are then forwarded:
 * on connection, make plus model and the serial number; on permission or connection failure, an
 * error message.
 */
package com.brivinex.devreg.a;

import android.content.Context;

import com.torletec.mfs100.IMFS100;
import com.torletec.mfs100.MFS100Interface;
import com.mantra.mfs100.DeviceInfo;

public class MFS100Device implements IMFS100
{
	private Context context;
	private IDetectDevice iFace;
	private MFS100Interface mantra;
	
	/**
	 * Guards `Connect` so a second call does not reinitialize an SDK that initialized without
	 * error.
	 */
	private boolean isConnected;
	
	public MFS100Device(Context ctx, IDetectDevice iFace)
	{
		this.context 		= ctx;
		this.iFace 			= iFace;
		
		mantra 				= new MFS100Interface();
	}

	/**
	 * Returns true when `initialize` did not throw; device details arrive separately through
	 * `onMFS100DeviceConnected`.
	 */
	public boolean Connect(String licenseKey)
	{
		if (!isConnected)
		{
			try
			{
				mantra.initialize(context, licenseKey, this);
				isConnected = true;
			}
			catch (Exception e)
			{
				isConnected = false;
			}
		}

		return isConnected;
	}
	
	
	public void CloseDevice()
	{
		try
		{
			mantra.unInitialize();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Cleared even when `unInitialize` throws, so a later `Connect` tries again.
		isConnected = false;
	}

	@Override
	public void onMFS100PermissionDevice()
	{
		iFace.DeviceError("Permission denied!");
	}

	@Override
	public void onMFS100CaptureCompleted(byte[] isoTemplate)
	{
	}

	@Override
	public void onMFS100CaptureError(String error)
	{
	}

	@Override
	public void onMFS100DeviceConnected()
	{
		DeviceInfo dInfo = mantra.GetDeviceInfo();
		// Make and model are joined with a space to form the single description argument.
		iFace.onDeviceInfo(dInfo.Make() + " " + dInfo.Model(), dInfo.SerialNo());
	}

	@Override
	public void onMFS100DeviceConnectError(String error)
	{
		iFace.DeviceError(error);
	}

	@Override
	public void onMFS100DeviceRemoved()
	{
	}
}
