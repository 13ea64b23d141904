package com.dravaza.MorphoSmartLite;

import android.content.Context;

import java.io.IOException;

/**
 * Interface for Morpho USB driver.
 */
interface USBDriver {
    /**
     * Interface fields are implicitly public static final, so every USBDriver implementation sees
     * this same zero value, and changing it affects all of them at once.
     */
    int DEFAULT_TIMEOUT = 0;

    /**
     * Method used to receive message from MSO device
     * @return Message from MSO device
     * @throws IOException Failed to receive message from MSO device
     * @throws IllegalArgumentException No message received from MSO device
     */
    byte[] receive(Context context) throws IOException, IllegalArgumentException;

    /**
     * Method used to receive message instantly from MSO device
     * @return Message from MSO device
     * @throws IOException Failed to receive message from MSO device
     * @throws IllegalArgumentException No message received from MSO device
     */
    byte[] instantReceive(Context context) throws IOException, IllegalArgumentException;

    /**
     * Method used to send message to MSO device
     * @param message Message to be send to Morpho
     */
    void send(byte[] message, Context context, Callback callback) throws IOException, IllegalArgumentException;
}
