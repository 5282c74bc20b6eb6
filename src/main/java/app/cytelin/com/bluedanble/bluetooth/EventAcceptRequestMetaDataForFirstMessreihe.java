/*
 * Marker event with no members beyond its timed base class.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.events.BaseTimedEvent;

public class EventAcceptRequestMetaDataForFirstMessreihe extends BaseTimedEvent {
}
