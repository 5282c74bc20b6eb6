/*
 * Binds to AmlogService and exchanges Bundle messages with it through a pair of Messengers. When
 * binding completes, onServiceConnected wraps the binder in mService and sends a registration
 * message whose replyTo is mMessenger, so the service can answer this client. Replies arrive in
 * ServiceCommunicatorMessageHandler and, if they pass its filter, go to the context as a
 * ServiceMessageListener. Outgoing bundles go through sendMessageToService, which is a no-op while
 * mService is null. doUnbindService sends an unregister message before it unbinds.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class ServiceCommunicator
{
	private final static String TAG = ServiceCommunicator.class.getSimpleName();
	/**
	 * Null until onServiceConnected and again after a disconnect or onDestroy; every send checks
	 * or relies on it being set.
	 */
	Messenger	   	mService = null;
    boolean		   	mIsServiceBound;
	boolean			mIsRegistered;
	boolean			mIsConnected;
    Context		   	mContext;
	/**
	 * Passed as replyTo in the register and unregister messages so the service can address this
	 * client; its Handler uses the Looper of the thread that constructs this object.
	 */
	final Messenger mMessenger = new Messenger(new ServiceCommunicatorMessageHandler());

	public ServiceCommunicator(Context context)
	{
		this.mContext = context;
		mIsConnected = false;
		mIsRegistered = false;
	}
	
	private void sendRegistrationRequest() throws RemoteException
	{
		Message msg = createRegistrationMessage();
		mService.send(msg);
	}

	public Message createRegistrationMessage()
	{
		// The service's ServiceMessageHandler routes this what value to registerClient with
		// msg.replyTo.
		Message msg = Message.obtain(null, ServiceMessageHandler.MSG_REGISTER_CLIENT);
		msg.replyTo = mMessenger;
		return msg;
	}

	public void doBindWachtelService()
	{
		mContext.bindService(new Intent(mContext, AmlogService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as binding is requested, before onServiceConnected, so doUnbindService still
		// unbinds if the connection never arrived.
		mIsServiceBound = true;
		Log.d(TAG, "Binding.");
	}

	public void doUnbindService()
	{
		if (mIsServiceBound)
		{
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null)
			{
				try
				{
					// Carries the same mMessenger that was registered, so the service can remove
					// that exact client.
					Message msg = Message.obtain(null, ServiceMessageHandler.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				catch (RemoteException e)
				{
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			mContext.unbindService(mServiceConnection);
			mIsServiceBound = false;
			Log.d(TAG, "Unbinding");
		}
	}

	public void parseRecvMessage(Bundle data)	{
		// After unbinding, incoming data is dropped; otherwise mContext must implement
		// ServiceMessageListener or the cast throws ClassCastException.
		if (!mIsServiceBound) return;
		((ServiceMessageListener) mContext).parseRecvMessage(data);
	}

	private void sendMessage(Message message) {
		if (mService == null || message == null) return;
			
		try {
			mService.send(message);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessageToService fehlgeschlagen");
		}
	}
	public void sendMessageToService(Bundle data) {
		Log.d(TAG, "SendMessageToService data="+data.toString());
		// Message.obtain() leaves what at 0, which is neither register nor unregister, so the
		// service hands the bundle to parseMessageFromClient.
		Message message = Message.obtain();
		message.setData(data);
		sendMessage(message);
	}

    /**
     * Unbinding uses mContext, so doUnbindService has to run before this clears it.
     */
    public void onDestroy()	{
        this.mContext = null;
        this.mIsConnected = false;
        this.mService = null;
    }
    
    public boolean isBound() {
    	return mIsServiceBound;
    }
	
	class ServiceCommunicatorMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			// Lets Parcelable values in the bundle be unmarshalled with the app's class loader.
			data.setClassLoader(getClass().getClassLoader());
			
			Log.v(TAG, "messagedata=" + data.toString());
			
			// Only messages with arg1 -1 are processed; one with arg1 -1 but a MESSAGE_TYPE equal
			// to NONE's id is still dropped.
			if (msg.arg1 == -1){
				if (data.containsKey(MessageKey.MESSAGE_TYPE.toString()) && 
						(data.getInt(MessageKey.MESSAGE_TYPE.toString()) != MessageType.NONE.getID()) ) {
					parseRecvMessage(data);
				}			
			}
		}
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "onServiceConnected");
			mService = new Messenger(service);
			Log.d(TAG, "Attached.");
			// Now have the service connected, send a message
			try
			{
				// If sending throws RemoteException, mIsConnected is still set to true below.
				sendRegistrationRequest();
				Log.d(TAG, "message send successfully");
			}
			catch (RemoteException e)
			{
				Log.d(TAG, "hallo");
			}
			mIsConnected = true;
			Log.v(TAG, "Connected to Service");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// mIsServiceBound stays true here, so a later doUnbindService still calls
			// unbindService but skips the unregister message.
			mService = null;
			mIsConnected = false;
			Log.v(TAG, "Disconnected from Service");
		}
	};	
}
