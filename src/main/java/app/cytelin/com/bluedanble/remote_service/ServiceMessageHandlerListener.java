/*
 * Lets a message handler pass client registration, unregistration and each client's Bundle payload
 * on to the service that implements it.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Messenger;

/**
 * Der Service, an den ein Message-Handler die Nachrichten seiner Clients weitergibt.
 */
public interface ServiceMessageHandlerListener {

    void registerClient(Messenger messengerOfClient);

    void unregisterClient(Messenger messengerOfClient);

    void parseMessageFromClient(Bundle messageData);
}
