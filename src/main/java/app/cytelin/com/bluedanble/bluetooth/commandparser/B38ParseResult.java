/*
 * Collects the parsed data lines of a B38 reply for a requested line range. A line number that
 * arrives again replaces the earlier entry instead of adding a second one. Success needs every
 * stored line to be CRC-valid, no parse errors, and stored first and last lines matching the range
 * ends. updateLineWith merges a re-requested line into its existing entry and clears that line's
 * broken-line mark.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

public class B38ParseResult extends AmlogParserResult {
	private static final String TAG = B38ParseResult.class.getSimpleName();

	private final int firstLine;
	private final int lastLine;

	private ArrayList<ParsedDataLineResult> values ;

	public ArrayList<ParsedDataLineResult> getValues() {
		// Each call logs positions with line numbers, e.g. "1.120 2.121 ". isDataComplete calls
		// this twice, so it logs twice.
		String lines ="";
		for (int i =0; i< values.size(); i++){
			lines+= (i+1) + "." + values.get(i).getLineNumber() + " ";
		}
		Log.v(TAG, lines);
		return values;
	}

	/**
	 * Wenn der Wert schon da ist, dann wird er ersetzt und true returned
	 * @param newValue
	 * @return true, wenn ein vorhandener Wert ersetzt wurde
	 */
	public boolean addValue(ParsedDataLineResult newValue) {
		boolean found = false;
		// lineAddedMap records every line number already stored, together with whether that line
		// was clean, meaning CRC-valid with no errors.
		if (lineAddedMap.indexOfKey(newValue.getLineNumber()) >=0){
			for (int i =0; i<values.size(); i++){
				if (values.get(i).getLineNumber() == newValue.getLineNumber()){
					// Inserting before the old entry and then removing it replaces the entry in
					// place. For example, replacing 121 in [120, 121, 122] goes through [120,
					// 121new, 121old, 122] and removing index 2.
					values.add(i, newValue);
					values.remove(i+1);
					found= true;
					break;
				}
			}
		}
		else{
			// New lines are appended, so list order is arrival order; isDataComplete assumes that
			// order runs from firstLine to lastLine.
			values.add(newValue);
		}
		lineAddedMap.put(newValue.getLineNumber(), newValue.isCRCOK() && newValue.getErrors().size() ==0);

		return found;
	}


	private SparseBooleanArray lineAddedMap;

	public B38ParseResult(int firstLine, int lastLine) {
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		values = new ArrayList<ParsedDataLineResult>();
		lineAddedMap = new SparseBooleanArray(lastLine-firstLine+1);
	}

	@Override
	protected boolean isDataComplete() {
		return isDataComplete(firstLine, lastLine);
	}

	public boolean isDataComplete(int firstLine, int lastLine) {
		boolean result = false;

		if (values !=null && values.size() > 0){
			result = (getValues().get(0).getLineNumber() == firstLine && getValues().get(values.size()-1).getLineNumber() == lastLine );

		}
		return result;
	}

	@Override
	public boolean calcIsCRCOK() {
		// Starts true, so an empty list counts as CRC-valid.
		super.setCRCOK(true);
		for (ParsedDataLineResult value: values){
			if (!value.isCRCOK()){
				super.setCRCOK (false);
				break;
			}
		}
		return super.calcIsCRCOK();
	}

	@Override
	public boolean isSuccessfulParsed(){
		// Unlike the base class, success also requires the requested range to be complete.
		return ( calcIsCRCOK() && parseErrors.size() == 0 && isDataComplete());
	}

	public void updateLineWith(ParsedDataLineResult correctedLine) {
		long lineNumberToCorrect = correctedLine.getLineNumber();
		boolean wasFound = false;
		for (ParsedDataLineResult mainLine: values){
			if (mainLine.getLineNumber() == lineNumberToCorrect){
				mainLine.setStatus(correctedLine.getStatus());
				mainLine.setStatusValid(correctedLine.isStatusValid());
				mainLine.setCRCOK(correctedLine.isCRCOK());
				mainLine.setCRC(correctedLine.getCRC());
				mainLine.setMessreihenType(correctedLine.getType());
				mainLine.setErrors(correctedLine.getErrors());
				mainLine.setMessreihenNummer(correctedLine.getMessreihenNummer());
				mainLine.setTimeStamp(correctedLine.getTimeStamp());

				// Slots 1 to 11 are copied one by one, read from the corrected line by the names
				// "Slot1" to "Slot11".
				mainLine.setDynamicValueOfSlot(1, correctedLine.getDynamicValueFor("Slot1"));
				mainLine.setDynamicValueOfSlot(2, correctedLine.getDynamicValueFor("Slot2"));
				mainLine.setDynamicValueOfSlot(3, correctedLine.getDynamicValueFor("Slot3"));
				mainLine.setDynamicValueOfSlot(4, correctedLine.getDynamicValueFor("Slot4"));
				mainLine.setDynamicValueOfSlot(5, correctedLine.getDynamicValueFor("Slot5"));
				mainLine.setDynamicValueOfSlot(6, correctedLine.getDynamicValueFor("Slot6"));
				mainLine.setDynamicValueOfSlot(7, correctedLine.getDynamicValueFor("Slot7"));
				mainLine.setDynamicValueOfSlot(8, correctedLine.getDynamicValueFor("Slot8"));
				mainLine.setDynamicValueOfSlot(9, correctedLine.getDynamicValueFor("Slot9"));
				mainLine.setDynamicValueOfSlot(10, correctedLine.getDynamicValueFor("Slot10"));
				mainLine.setDynamicValueOfSlot(11, correctedLine.getDynamicValueFor("Slot11"));
				mainLine.setLine(correctedLine.getLine());
				// Here the broken-line key is the data line number, unlike B37, which keys broken
				// lines by series number.
				brokenLines.removeBrokenLine(Integer.valueOf(mainLine.getLineNumber()));
				wasFound = true;
				break;
			}
		}
		if (!wasFound){
			// A line that is not stored yet is added as a new value.
			addValue(correctedLine);
		}
	}

}
