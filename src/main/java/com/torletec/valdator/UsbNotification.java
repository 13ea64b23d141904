/*
 * Posts, replaces and cancels a single notification under one fixed id on its own channel, through
 * one static instance tied to the application context.
 */
package com.torletec.valdator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The app's one notification about the Valdator device. */
public class UsbNotification {
	private static final String CHANNEL_ID = "valdator";
	/**
	 * Fixed id: each createNotification replaces the notification already shown, and
	 * cancelNotifications removes it.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Read and replaced only inside the synchronized getInstance.
	 */
	private static UsbNotification instance;

	private final Context context;
	private final NotificationManager manager;

	private UsbNotification(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists with the same values does nothing, so building a
		// second instance leaves the channel as it was.
		manager.createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, "Valdator device", NotificationManager.IMPORTANCE_DEFAULT));
	}

	/** One per app: a new one only for another application. */
	public static synchronized UsbNotification getInstance(Context context) {
		// Compares by reference with the application context. Calls from different activities of
		// one app share the instance, while a different application context replaces it.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UsbNotification(context.getApplicationContext());
		}
		return instance;
	}

	public void createNotification(String text) {
		// The builder takes CHANNEL_ID, so the notification uses the channel created in the
		// constructor.
		manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle("Valdator")
				.setContentText(text)
				.build());
	}

	public void cancelNotifications() {
		manager.cancel(NOTIFICATION_ID);
	}
}
