/*
 * Its constructor discards both arguments, so instances carry no state.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import java.util.ArrayList;

public class B38Answer {

	public B38Answer(ArrayList<ParsedDataLineResult> values, int number) {
	}

}
