/*
 * Connects the Valdator library to the device-detection screen: Connect initializes the library
 * with the key as bytes, and the library's connection and permission callbacks are passed on to
 * IDetectDevice as device info or error text.
 */
package com.brivinex.devreg.a;

import android.content.Context;

import com.torletec.valdator.IValdator;
import com.torletec.valdator.ValdatorInterface;

public class ValdatorDevice implements IValdator
{
	private Context context;
	private IDetectDevice iFace;
	private ValdatorInterface valdator;
	
	private boolean isConnected;
	
	public ValdatorDevice(Context ctx, IDetectDevice iFace)
	{
		this.context 		= ctx;
		this.iFace 			= iFace;
		
		valdator 			= new ValdatorInterface();
	}

	/**
	 * Once connected, later calls return true without initializing again; any exception, including
	 * one from a null key, leaves it unconnected and returns false.
	 */
	public boolean Connect(String password)
	{
		if (!isConnected)
		{
			try
			{
				valdator.initialize(context, this, password.getBytes());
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
			valdator.unInitialize();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Cleared even when unInitialize throws, so a later Connect initializes again.
		isConnected = false;
	}

	@Override
	public void onPermissionDevice()
	{
		iFace.DeviceError("Permission denied!");
	}

	@Override
	public void onCaptureCompleted(byte[] isoTemplate)
	{
	}

	@Override
	public void onCaptureError(String error)
	{
	}

	@Override
	public void onDeviceConnected()
	{
		// The description and serial are read from the library only after it reports the
		// connection.
		iFace.onDeviceInfo(valdator.getDeviceDescription(), valdator.getSerialNumber());
	}

	@Override
	public void onDeviceConnectError(String error)
	{
		iFace.DeviceError(error);
	}
}
