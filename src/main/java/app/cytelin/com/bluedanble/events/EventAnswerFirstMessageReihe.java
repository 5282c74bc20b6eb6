package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.bluetooth.B37Answer;

/**
 * Event derived from BaseTimedEvent that holds the single B37Answer passed at construction.
 */
public class EventAnswerFirstMessageReihe extends BaseTimedEvent {
    private B37Answer answer;

    public EventAnswerFirstMessageReihe(B37Answer answer) {
        this.answer = answer;
    }

    public B37Answer getAnswer() {
        return answer;
    }
}
