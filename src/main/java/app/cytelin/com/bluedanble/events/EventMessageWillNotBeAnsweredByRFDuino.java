/*
 * Immutable event with the Bundle of the unanswered request, the error and the retry count. The
 * Bundle is kept by reference, not copied, so changes made to it after posting show through
 * getData.
 */
package app.cytelin.com.bluedanble.events;

import android.os.Bundle;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that a request will not be answered by the RFduino, with its data, the error and the retry count.
 */
public class EventMessageWillNotBeAnsweredByRFDuino extends BaseTimedEvent {

    private final Bundle data;
    private final BLELoggingError error;
    private final int retryCount;

    public EventMessageWillNotBeAnsweredByRFDuino(Bundle data, BLELoggingError error, int retryCount) {
        this.data = data;
        this.error = error;
        this.retryCount = retryCount;
    }

    public Bundle getData() {
        return data;
    }

    public BLELoggingError getError() {
        return error;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
