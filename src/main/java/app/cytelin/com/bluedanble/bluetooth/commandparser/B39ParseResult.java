/*
 * Holds the parsed lines of a multi-line answer, one entry per line number. Alongside them it
 * keeps a map from line number to whether that line arrived with a good checksum and no errors,
 * plus the broken-line bookkeeping inherited from AmlogParserResult. New lines go through
 * addOrReplaceValue. Later corrections go through updateLineWith, which overwrites the stored line
 * in place and clears its broken mark. Success needs every stored line to pass its checksum, no
 * parse errors and enough complete data.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class B39ParseResult extends AmlogParserResult {

    private static final String TAG = B38ParseResult.class.getSimpleName();

    private ArrayList<ParsedDataLineResult> values;
    private HashMap<Integer,Boolean> lineAddedMap;

    public B39ParseResult() {
        super();
        values = new ArrayList<ParsedDataLineResult>();
        lineAddedMap = new HashMap<>();
    }

    /**
     * Logs each stored line as position.lineNumber, then returns the live list itself.
     */
    public ArrayList<ParsedDataLineResult> getValues() {
        String lines = "";
        int i=0;
        for(ParsedDataLineResult line : values){
            i++;
            lines += ""+i+"."+line.getLineNumber()+" ";
        }
        Log.v(TAG, lines);
        return values;
    }

    public boolean addOrReplaceValue(ParsedDataLineResult value) {
        boolean valueWasReplaced = false;
        // The map is consulted first, so the list is only scanned for line numbers already seen; a
        // found entry is swapped at the same position, keeping list order.
        if (lineAddedMap.containsKey(value.getLineNumber())){
            for(int i=0; i<values.size(); i++){
                ParsedDataLineResult element = values.get(i);
                if (element.getLineNumber() == value.getLineNumber()){
                    values.add(i, value);
                    values.remove(i+1);
                    valueWasReplaced = true;
                    break;
                }
            }
        }else{
            values.add(value);
        }
        //Only if CRC ok & no errors we take the chance of correct values
        lineAddedMap.put(value.getLineNumber(), value.isCRCOK() &&  value.getErrors().size() == 0 ? true : false);
        return valueWasReplaced;
    }


    @Override
    protected boolean isDataComplete() {
        // Example: 120 lines with 30 fixable broken lines counts as complete; 80 lines count only
        // when no fixable broken line remains.
        return values == null || (values.size() > 100 && brokenLines.getCountOfFixableLines() < 50) || (brokenLines.getCountOfFixableLines() == 0);
    }

    @Override
    public boolean calcIsCRCOK() {

        // Starts as passing and drops to failing at the first stored line with a bad checksum; an
        // empty list leaves it passing before the parent's check.
        super.setCRCOK(true);

        for (ParsedDataLineResult lineResult : values) {
            if (lineResult.isCRCOK() == false) {
                super.setCRCOK(false);
                break;
            }
        }

        return super.calcIsCRCOK();
    }

    @Override
    public boolean  isSuccessfulParsed(){
        return calcIsCRCOK() && parseErrors.size() == 0 && isDataComplete();
    }

    public void updateLineWith(ParsedDataLineResult correctedLine) {
        // Copies into the existing object rather than replacing it, so references already held to
        // that line see the corrected data.
        long lineNumberToCorrect = correctedLine.getLineNumber();
        boolean wasFound = false; //we check if the same line is already available..
        for (ParsedDataLineResult mainLine : values) {
            if (mainLine.getLineNumber() == lineNumberToCorrect) {
                mainLine.setStatus(correctedLine.getStatus());
                mainLine.setStatusValid(correctedLine.isStatusValid());
                mainLine.setCRCOK(correctedLine.isCRCOK());
                mainLine.setCRC(correctedLine.getCRC());
                mainLine.setMessreihenType(correctedLine.getType());
                mainLine.setErrors(correctedLine.getErrors());
                mainLine.setMessreihenNummer(correctedLine.getMessreihenNummer());
                mainLine.setTimeStamp(correctedLine.getTimeStamp());
                // Slots 1 to 11 are copied by their names Slot1 to Slot11.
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
                brokenLines.removeBrokenLine(Integer.valueOf(mainLine.getLineNumber()));
                wasFound = true;
                break;
            }
        }
        // The in-place path above leaves lineAddedMap unchanged; only a line not yet stored goes
        // through addOrReplaceValue, which records its map flag.
        if (!wasFound)
            addOrReplaceValue(correctedLine); //otherwise it is added as new line
    }

    public ParsedDataLineResult getLine(int lineNumber) {
        // Only line numbers recorded in the map are searched; the first entry with that number is
        // returned, otherwise null.
        if(lineAddedMap.containsKey(lineNumber)){
            Iterator<ParsedDataLineResult> iterator = values.iterator();
            while (iterator.hasNext()) {
                ParsedDataLineResult result = iterator.next();
                if(result.getLineNumber() == lineNumber)
                    return result;
            }
        }
        return null;
    }


}
