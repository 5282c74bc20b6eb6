/*
 * Dispatches messages that clients send to the service, based on the what value. Register and
 * unregister pass the client's replyTo Messenger to AmlogService, and any other value hands the
 * message bundle to parseMessageFromClient. The service is held through a WeakReference, so this
 * handler does not keep it alive.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ServiceMessageHandler extends Handler {
	private final static String TAG = ServiceMessageHandler.class.getSimpleName();
    /**
     * Command sent by a client to the service, to register itself for the "call".
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Command sent by a client to the service, to unregister.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * handleMessage calls get() for every message, so the service must still be alive while
     * messages arrive.
     */
    private final WeakReference<AmlogService> mService;
	ServiceMessageHandlerListener mListener;
    
    public ServiceMessageHandler(ServiceMessageHandlerListener listener, AmlogService myself) {
		mListener = listener;		
		mService = new WeakReference<AmlogService>(myself);		
	}

	@Override
    public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		// Lets Parcelable values in the bundle resolve with the app's class loader.
		data.setClassLoader(getClass().getClassLoader());
		Log.d(TAG, "HandleMessage what="+msg.what);
		switch (msg.what) {
            case MSG_REGISTER_CLIENT:
            	Log.d(TAG, "Register client");
            	mService.get().registerClient(msg.replyTo);            	
                break;
            case MSG_UNREGISTER_CLIENT:
            	Log.d(TAG, "Unregister client");
         	   	mService.get().unregisterClient(msg.replyTo);
            	break;
            // Includes what 0, which is what ServiceCommunicator.sendMessageToService sends.
            default:
            	mService.get().parseMessageFromClient(data);
                break;
        }
    }
}
