/*
 * Defines one step of a device command exchange: it takes incoming byte values together with the
 * owning CommandProcess and supplies the next Android Message to send.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Message;

import app.cytelin.com.bluedanble.bluetooth.commandprocess.CommandProcess;

public abstract class CommandProcessPhase {
	public abstract void processData(byte[] value, CommandProcess commandProcess);
	public abstract Message getNextMessage(CommandProcess context);

    public abstract CommandProcessPhase getPhase();

    public abstract String name();

    public abstract void parse(byte[] value, CommandProcess context);
}
