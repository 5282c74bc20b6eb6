package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.bluetooth.commandparser.B38Answer;

/**
 * Holds one final B38Answer. Unlike the other event classes here, it does not extend
 * BaseTimedEvent.
 */
public class EventAnswerValuesOfFirstMessageReihe {
    private final B38Answer b38Answer;

    public EventAnswerValuesOfFirstMessageReihe(B38Answer b38Answer) {
        this.b38Answer = b38Answer;
    }

    public B38Answer getB38Answer() {
        return b38Answer;
    }
}
