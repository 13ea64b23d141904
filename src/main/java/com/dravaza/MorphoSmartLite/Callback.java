package com.dravaza.MorphoSmartLite;

/**
 * Gets the MSO device's answer to a message that USBDriver.send wrote.
 */
interface Callback {
    /**
     * @param message The answer frame, as USBDriver.receive returns it
     */
    void onAnswer(byte[] message);
}
