/*
 * Collects received bytes: it starts with one package and its time, and each append adds the new
 * bytes after the stored ones through ByteManipulator.concat and moves the time to the latest
 * package.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;

public class LastReceivedData {

    private byte[] data;
    private long timeOfLastDataPackage;

    public LastReceivedData(byte[] receivedData, long millis) {
        this.data = receivedData;
        this.timeOfLastDataPackage = millis;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimeOfLastDataPackage() {
        return timeOfLastDataPackage;
    }

    public void append(byte newReceivedData[], long millis) {
        timeOfLastDataPackage = millis;
        data = ByteManipulator.concat(data, newReceivedData);
    }
}
