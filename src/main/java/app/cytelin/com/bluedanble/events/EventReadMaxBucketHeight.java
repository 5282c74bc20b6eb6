/*
 * Immutable event with the height as a plain int; this class sets no unit or range for it.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Carries the max bucket height read from the device.
 */
public class EventReadMaxBucketHeight extends BaseTimedEvent {

    private final int height;

    public EventReadMaxBucketHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
