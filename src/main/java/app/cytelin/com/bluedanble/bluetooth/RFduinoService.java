/*
 * Bridges client apps to a BLE device: clients reach the service through the Messenger returned by
 * onBind, and the listener methods register them, reply to them and turn each request Bundle into
 * a connect, a disconnect or a command write. A connect request runs initialize() and then
 * connect(), after which mGattCallback starts service discovery, enables notifications on the
 * receive characteristic and broadcasts ACTION_CONNECTED. Data the device notifies on UUID_RECEIVE
 * goes out as ACTION_DATA_AVAILABLE broadcasts, not as Messenger replies. mBluetoothGatt and
 * mBluetoothGattService are shared by the callback, send() and read(), so writes only succeed once
 * discovery has found the service.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.remote_service.ServiceMessageHandlerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class RFduinoService extends Service implements ServiceMessageHandlerListener {
    private final static String TAG = RFduinoService.class.getSimpleName();
    /**
     * Largest payload of a single characteristic write; generateAndSendCommand cuts longer
     * commands into chunks of this many bytes.
     */
    public static final int MAX_SIZE_OF_PACKAGE_TO_SEND = 18;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Copies the input and appends the two bytes from CRC.calcInBytes; a 5-byte input yields 7
     * bytes, with the CRC at indexes 5 and 6.
     */
    public byte[] getDataWithCRC(byte[] data) {
        byte[] crcInBytes = CRC.calcInBytes(data);
        byte[] bytes = new byte[data.length + 2];
        System.arraycopy(data, 0, bytes, 0, data.length);
        bytes[bytes.length - 2] = crcInBytes[0];
        bytes[bytes.length - 1] = crcInBytes[1];
        return bytes;
    }

    /**
     * Static, so each new service instance replaces it in its constructor, and onDestroy clears
     * it.
     */
    private static RFDuinoServiceMessageHandler mIncomingMessageHandler;
    private Messenger mMessenger;
    /**
     * Created lazily on the first registration and null before that, which is why every reader
     * checks it for null.
     */
    private ArrayList<Messenger> mClients;
    /**
     * The RECEIVE characteristic is the one notified and read, and SEND is the one written by
     * send().
     */
    public final static UUID UUID_SERVICE = BluetoothHelper.sixteenBitUuid(0x2220);
    public final static UUID UUID_RECEIVE = BluetoothHelper.sixteenBitUuid(0x2221);
    public final static UUID UUID_SEND = BluetoothHelper.sixteenBitUuid(0x2222);
    public final static UUID UUID_DISCONNECT = BluetoothHelper.sixteenBitUuid(0x2223);
    public final static UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper.sixteenBitUuid(0x2902);
    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Sent with the BLUETOOTH permission, so only receivers holding it get them; getIntentFilter
     * matches all three.
     */
    public final static String ACTION_CONNECTED = "com.rfduino.ACTION_CONNECTED";
    public final static String ACTION_DISCONNECTED = "com.rfduino.ACTION_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.rfduino.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.rfduino.EXTRA_DATA";
    /**
     * Set only by a successful discovery; read() and send() refuse to work while it is null.
     */
    private BluetoothGattService mBluetoothGattService;

    /**
     * Builds the handler and Messenger up front so onBind can hand out the binder straight away.
     */
    public RFduinoService() {
        mIncomingMessageHandler = new RFDuinoServiceMessageHandler(this, this);
        mMessenger = new Messenger(mIncomingMessageHandler);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Uses mBluetoothGatt rather than the gatt argument; ACTION_CONNECTED is not sent here
            // but only after discovery succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to RFduino.");
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from RFduino.");
                broadcastUpdate(ACTION_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The service is stored even when it lacks the expected characteristics; only its
                // own absence stops the setup.
                mBluetoothGattService = gatt.getService(RFduinoService.UUID_SERVICE);
                if (mBluetoothGattService == null) {
                    Log.e(TAG, "RFduino GATT service not found!");
                } else {
                    Log.i(TAG, "RFduino Gatt service found!");
                    BluetoothGattCharacteristic receiveCharacteristic = mBluetoothGattService.getCharacteristic(RFduinoService.UUID_RECEIVE);
                    if (receiveCharacteristic != null) {
                        BluetoothGattDescriptor receiveConfigDescriptor = receiveCharacteristic.getDescriptor(RFduinoService.UUID_CLIENT_CONFIGURATION);
                        if (receiveConfigDescriptor != null) {
                            // Notifications are enabled locally first, then the client
                            // configuration descriptor is written; the one-second sleep blocks
                            // this callback between the two steps.
                            gatt.setCharacteristicNotification(receiveCharacteristic, true);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            receiveConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(receiveConfigDescriptor);
                        } else {
                            Log.e(TAG, "RFduino receive config descriptor not found!");
                        }
                    } else {
                        Log.e(TAG, "RFduino receive characteristic not found!");
                    }
                    // Broadcast whenever the service exists, even if the receive characteristic or
                    // its descriptor was missing.
                    broadcastUpdate(ACTION_CONNECTED);
                    if (mBluetoothGatt != null) {
                        // Also enables local notifications on the send characteristic, guarded
                        // only by mBluetoothGatt being non-null.
                        BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID_SEND);
                        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                    }
                }
            } else {
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.v(TAG, "onCharacteristicRead" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Delivers the result of a read() request, but only when the read succeeded.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Device notifications arrive here; broadcastUpdate drops any that do not come from
            // UUID_RECEIVE.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent, "android.permission.BLUETOOTH");
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Only the receive characteristic's value becomes a broadcast, carried as raw bytes under
        // EXTRA_DATA; other characteristics are only logged.
        if (UUID_RECEIVE.equals(characteristic.getUuid())) {
            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent, "android.permission.BLUETOOTH");
        } else {
            Log.v(TAG, "Got Value for Characteristic: " + characteristic.getUuid().toString());
        }

    }

    @Override
    public void registerClient(Messenger messengerOfClient) {
        Log.v(TAG, "registerClient message received");
        if (this.mClients == null) {
            this.mClients = new ArrayList<Messenger>();
        }
        mClients.add(messengerOfClient);
        sendRegistrationMessageToClient(messengerOfClient);
    }

    private void sendRegistrationMessageToClient(Messenger messengerOfClient) {
        Message answer = MessageGenerator.buildRegistrationSuccessfulMessage();
        this.sendMessageToSpecificMessenger(messengerOfClient, answer);
    }

    /**
     * Returns false rather than throwing when the remote side is gone or the messenger is null;
     * callers in this class ignore the result.
     */
    private boolean sendMessageToSpecificMessenger(Messenger replyTo, Message answer) {
        boolean success;
        try {
            replyTo.send(answer);
            success = true;
        } catch (RemoteException | NullPointerException e) {
            success = false;
        }
        return success;
    }

    @Override
    public void unregisterClient(Messenger messengerOfClient) {
        Log.v(TAG, "unregisterClient message received");
        if (this.mClients != null) {
            this.mClients.remove(messengerOfClient);
        }
    }

    @Override
    public void parseMessageFromClient(final Bundle messageData) {
        Log.v(TAG, "parseMsgFromClients Data=" + messageData.toString());
        MessageType messageType = MessageType.fromInt(messageData.getInt(MessageKey.MESSAGE_TYPE.toString()));
        Log.v(TAG, "messageType=" + messageType.toString() + " (" + messageType.getID() + ")");
        switch (messageType) {
            case CLIENT_REQUEST_CONNECT_TO_DEVICE:
                String targetAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
                Log.v(TAG, "Received connect request to:" + targetAddress);
                // Runs on every connect request, so the adapter is fetched again each time before
                // connecting.
                if (initialize()) {
                    Log.v(TAG, "call connecting to:" + targetAddress);
                    connect(targetAddress);
                } else {
                    Log.v(TAG, "Initilization failed");
                }
                break;
            case BLE_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.B37);
                    }
                });
                break;
            case CLIENT_REQUEST_GET_VALUES_FROM_MESSREIHE:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.B38);
                    }
                });
                break;
            case CLIENT_REQUEST_GET_MESSREIHEN_LISTE:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.B37_0);
                    }
                });
                break;
            case BLE_REQUEST_STOP_SPAMMING:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.STOP_SPAMMING_ME);
                    }
                });
                break;
            case SERVICE_REQUEST_SET_DATE:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.SET_DATE_DT);
                    }
                });
                break;
            case SERVICE_REQUEST_SET_TIME:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.SET_TIME_ZT);
                    }
                });
                break;
            case SERVICE_REQUEST_VERSION:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.GET_VERSION);
                    }
                });
                break;
            case BLUEDAN_SERVICE_REQUEST_DISCONNECT_FROM_DEVICE:
                // Unlike the other requests, this is handled synchronously.
                closeGatt();
                break;
            case CLIENT_REQUEST_GET_ALARM_LISTE:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        generateAndSendCommand(messageData, AmlogCommand.B39);
                    }
                });
                break;
            default:
                // Reached by any message type without a case here; nothing is sent back to the
                // client.
                Log.v(TAG, "Unknown message type" + messageType.getID());
                break;
        }
    }

    /**
     * Builds the bytes with BlueDANCommandGenerator; a null result is logged and nothing is
     * written.
     */
    private void generateAndSendCommand(final Bundle messageData, final AmlogCommand command) {
        Log.e(TAG, "command:" + command.toString() + " msg:" + messageData.toString());
        byte[] completeCommand = BlueDANCommandGenerator.generate(command, messageData);
        if (completeCommand != null) {
            Log.e(TAG, "Send Command bytes:" + Arrays.toString(completeCommand));
            // Commands longer than one packet are split into parts of at most MAX_SIZE_OF_PACKAGE_TO_SEND bytes
            if (completeCommand.length > MAX_SIZE_OF_PACKAGE_TO_SEND) {
                // Example with a 40-byte command: bytes 0–17 go first, then bytes 18–35 (count 1)
                // 100 ms later, then bytes 36–39 (count 2, the remaining 4 bytes) 200 ms later. The
                // loop ends at count 3 because 54 is not less than 40.
                byte[] firstPart = new byte[MAX_SIZE_OF_PACKAGE_TO_SEND];
                System.arraycopy(completeCommand, 0, firstPart, 0, MAX_SIZE_OF_PACKAGE_TO_SEND);
                send(firstPart);
                for (int count = 1; count * MAX_SIZE_OF_PACKAGE_TO_SEND < completeCommand.length; count++) {
                    int sizeOfNextPart = MAX_SIZE_OF_PACKAGE_TO_SEND;
                    // When the rest fits in one chunk the part shrinks to it; a 36-byte command
                    // gives two full 18-byte parts and the loop stops at count 2, since 36 is not
                    // less than 36.
                    if (completeCommand.length - count * MAX_SIZE_OF_PACKAGE_TO_SEND <= MAX_SIZE_OF_PACKAGE_TO_SEND) {
                        sizeOfNextPart = completeCommand.length - count * MAX_SIZE_OF_PACKAGE_TO_SEND;
                    }
                    final byte[] nextPart = new byte[sizeOfNextPart];
                    System.arraycopy(completeCommand, count * MAX_SIZE_OF_PACKAGE_TO_SEND, nextPart, 0, nextPart.length);
                    // Write results of the delayed parts are not checked, and a part still runs if
                    // the GATT was closed in the meantime, in which case send() just returns
                    // false.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send(nextPart);
                        }
                    },count*100);
                }
            } else {
                // Exactly 18 bytes or fewer go out as one write.
                send(completeCommand);
            }
        } else {
            Log.v(TAG, "Generated command null: Command:" + command.toString());
        }
    }

    /**
     * Disconnects and releases the GATT, then tells every registered client; mBluetoothGattService
     * keeps its old value, but send() still fails because mBluetoothGatt is null.
     */
    private void closeGatt() {
        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.disconnect();
            this.mBluetoothGatt.close();
            this.mBluetoothGatt = null;
        }
        // Posted even when no GATT existed, so clients are told it is closed in every case.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Message gattClosedMessage = MessageGenerator.buildRFduinoInfoMessageGattClosed();
                sendMessageToRegisteredClients(gattClosedMessage);
            }
        });
    }

    /**
     * Clients whose send fails are not removed, so they are tried again on the next broadcast.
     */
    private void sendMessageToRegisteredClients(Message gattClosedMessage) {
        if (this.mClients != null && this.mClients.size() > 0) {
            for (Messenger client : this.mClients) {
                sendMessageToSpecificMessenger(client, gattClosedMessage);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT without calling disconnect first.
        Log.v(TAG, "onUnbind");
        this.close();
        return super.onUnbind(intent);
    }

    /**
     * Gives direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public RFduinoService getService() {
            Log.v(TAG, "LocalBinder::GetService()");
            return RFduinoService.this;
        }
    }

    /**
     * The manager is cached after the first success, but the adapter is looked up on every call;
     * false means Bluetooth cannot be used.
     */
    public boolean initialize() {
        Log.v(TAG, "initialize()");

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns false for a missing adapter or address, the reconnect result when the same address
     * already has a GATT, and otherwise true as soon as connectGatt (no auto-connect) is called,
     * before any link exists.
     */
    public boolean connect(final String address) {
        boolean ret = false;

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.v(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            ret = mBluetoothGatt.connect();
        } else {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Log.v(TAG, "Trying to create a new connection. (" + address + ")");
            // Remembered so a later request for the same address takes the reuse branch while
            // mBluetoothGatt is still set.
            mBluetoothDeviceAddress = address;
            ret = true;
        }
        return ret;
    }

    /**
     * Drops the link but keeps the GATT object, so connect() can reuse it.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * After this mBluetoothGatt is null, so the next connect() creates a new GATT even for the
     * same address.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Only starts the read; the value arrives later through onCharacteristicRead as a broadcast.
     */
    public void read() {
        if (mBluetoothGatt == null || mBluetoothGattService == null) {
            Log.w(TAG, "Read: BluetoothGatt not initialized");
            return;
        }

        final BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID_RECEIVE);
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes one packet without waiting for a response; false means the GATT or service is not
     * ready, the send characteristic is missing, or the stack refused the write.
     */
    public boolean send(byte[] data) {
        boolean send = false;

        if (mBluetoothGatt == null || mBluetoothGattService == null) {
            Log.w(TAG, "send: BluetoothGatt not initialized");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(UUID_SEND);
        if (characteristic == null) {
            Log.w(TAG, "Send characteristic not found");
        } else {
            characteristic.setValue(data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // The descriptor's value is only changed on the local object; it is not written to the
            // device.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_SEND);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            send = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.v(TAG, "Send:" + send);
        }
        return send;
    }

    /**
     * Matches the three actions this service broadcasts, for receivers of its updates.
     */
    public static IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RFduinoService.ACTION_CONNECTED);
        intentFilter.addAction(RFduinoService.ACTION_DISCONNECTED);
        intentFilter.addAction(RFduinoService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        // Releases the GATT and drops the messaging objects, so no further client messages are
        // handled.
        Log.e(TAG, "onDestroy");
        this.close();
        mMessenger = null;
        mIncomingMessageHandler = null;
        super.onDestroy();
    }
}
