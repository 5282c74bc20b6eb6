/*
 * Keeps a list of Bluetooth devices without duplicate device IDs: include adds an unknown device
 * or updates the existing entry.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;

import java.util.ArrayList;

public class EsysBluetoothDevices {

	private ArrayList<IEsysBluetoothDevice> devices;


	public EsysBluetoothDevices()
	{
		devices = new ArrayList<>();
	}

	public void include(EsysBluetoothDevice device)
	{
		IEsysBluetoothDevice d = find(device);
		if(d == null) {
			devices.add(device);
		}
		else
		{
			d.update(device,false);
		}
	}


	public IEsysBluetoothDevice find(IEsysBluetoothDevice device) {
		for (IEsysBluetoothDevice d : devices) {
			// Linear scan comparing IDs with equals, so each stored device needs a non-null ID.
			if (d.getDeviceID().equals(device.getDeviceID())) {
				return d;
			}
		}
		return null;
	}
}
