/*
 * One value per listed device; NONE means neither connecting nor connected.
 */
package app.cytelin.com.bluedanble.models;

/**
 * Verbindungszustand eines Gerätes in der Geräteliste.
 */
public enum BLEDeviceWorkingState {
    NONE,
    CONNECTING,
    CONNECTED
}
