/*
 * A bound client implements this to receive each Bundle the service sends it.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;

/**
 * Empfänger der Nachrichten, die der Service an einen gebundenen Client schickt.
 */
public interface ServiceMessageListener {

    void parseRecvMessage(Bundle bundle);
}
