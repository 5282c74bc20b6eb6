package app.cytelin.com.bluedanble.events;

import java.util.ArrayList;

/**
 * Event wird geschickt wenn ein start Logger request verweigert wurde.
 */
public class EventStartLoggerRequestDenied extends BaseTimedEvent {

    /**
     * No field stores the passed errors, so receivers learn only that the request was denied.
     */
    public EventStartLoggerRequestDenied(ArrayList<String> errors){

    }

}
