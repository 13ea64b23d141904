/*
 * Adapts the `MorphoInterface` reader SDK to `IDetectDevice`. It follows the same connect, close
 * and forward-callbacks pattern as the MFS100 wrapper, using the SDK's own description and serial
 * number. It also passes through lock, registration, register and unregister calls to the SDK.
 */
package com.brivinex.devreg.a;

import android.content.Context;

import com.torletec.morpho.IMorpho;
import com.torletec.morpho.MorphoInterface;

public class MorphoDevice implements IMorpho
{
	private Context context;
	private IDetectDevice iFace;
	private MorphoInterface morpho;
	
	/**
	 * Guards `Connect` against reinitializing an SDK that initialized without error.
	 */
	private boolean isConnected;
	
	public MorphoDevice(Context ctx, IDetectDevice iFace)
	{
		this.context 		= ctx;
		this.iFace 			= iFace;
		
		morpho 				= new MorphoInterface();
	}

	public boolean Connect(String licenseKey)
	{
		if (!isConnected)
		{
			try
			{
				// The argument order differs from the MFS100 wrapper: listener first, then license
				// key.
				morpho.initialize(context, this, licenseKey);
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
			morpho.unInitialize();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Cleared even if `unInitialize` throws, so `Connect` can run again.
		isConnected = false;
	}

	@Override
	public void onMorphoPermissionDevice()
	{
		iFace.DeviceError("Permission denied!");
	}

	@Override
	public void onMorphoCaptureCompleted(byte[] isoTemplate)
	{
	}

	@Override
	public void onMorphoCaptureError(String error)
	{
	}

	@Override
	public void onMorphoDeviceConnected()
	{
		iFace.onDeviceInfo(morpho.getDeviceDescription(), morpho.getDeviceSerialNumber());
	}

	@Override
	public void onMorphoDeviceConnectError(String error)
	{
		iFace.DeviceError(error);
	}
	
	/**
	 * Passes through the SDK check, and any exception it throws reaches the caller.
	 */
	public boolean isLockedDevice() throws Exception
	{
		return morpho.isLockedDevice();
	}
	
	public boolean isRegistered()
	{
		return morpho.isRegistered();
	}
	
	/**
	 * `Register` and `Unregister` return the SDK's result unchanged.
	 */
	public boolean Register(String license)
	{
		return morpho.Register(license);
	}
	
	public boolean Unregister(String license)
	{
		return morpho.Unregister(license);
	}
}
