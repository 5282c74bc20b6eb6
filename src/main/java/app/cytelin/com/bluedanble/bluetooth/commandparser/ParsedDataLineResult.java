/*
 * Collects everything learned about one data line: the raw text, CRC string and verdict, status
 * and whether it parsed, series type, series number, line number, UTC timestamp in milliseconds,
 * error messages and numbered dynamic values. B39Parser fills one instance per line step by step
 * and hands it to the parse result. isCompletelyOK then decides whether the line needs no further
 * request.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Result of parsing a data line.
 */
public class ParsedDataLineResult {

    /**
     * Stays false until a status is parsed, which keeps isCompletelyOK false for lines whose
     * status never parsed.
     */
    private boolean isStatusValid;
    private int status;
    private boolean isCRCOK;
    /**
     * Null until the status has been read, so getType returns null for lines with a broken CRC or
     * status.
     */
    private MessreihenType messreihenType;
    private ArrayList<String> errors = new ArrayList<>();
    private int lineNumber;
    private int messreihenNummer;
    private long timeStamp;
    private String CRC;
    private String line;
    private  HashMap<String, Double> dynamicValues = new HashMap<>();
    private DynamicValuesMapper dynamicValuesMapper;
    private AmlogVersion amlogVersion;

    public ParsedDataLineResult(DynamicValuesMapper dynamicValuesMapper, AmlogVersion amlogVersion) {
        this.dynamicValuesMapper = dynamicValuesMapper;
        this.amlogVersion = amlogVersion;
    }

    public boolean isStatusValid() {
        return isStatusValid;
    }

    public void setStatusValid(boolean isStatusValid) {
        this.isStatusValid = isStatusValid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() { return status; }

    public void setCRCOK(boolean isCRCOK) {
        this.isCRCOK = isCRCOK;
    }

    public boolean isCRCOK() {
        return isCRCOK;
    }

    public MessreihenType getType() { return messreihenType; }

    public void setMessreihenType(MessreihenType messreihenType) {
        this.messreihenType = messreihenType;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setMessreihenNummer(int messreihenNummer) {
        this.messreihenNummer = messreihenNummer;
    }

    public int getMessreihenNummer() {
        return messreihenNummer;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getCRC() {
        return CRC;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    public void setLine(String parsedLine) {
        this.line = parsedLine;
    }

    public String getLine() {
        return line;
    }

    /**
     * Copies the given messages into the existing list instead of keeping the caller's list.
     */
    public void setErrors(ArrayList<String> errors) {
        this.errors.clear();
        this.errors.addAll(errors);
    }

    /**
     * Returns the live list, so changes by the caller affect isCompletelyOK.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return lineNumber + " CRC: " + isCRCOK;
    }

    public boolean isCompletelyOK() {
        // A line counts as OK only with a matching CRC, a parsed status and no error message
        // recorded.
        return isCRCOK && errors.size() == 0 && isStatusValid();
    }

    /**
     *
     * @param counter Counter which counts the dynamic elements of the line, beginning by 1.
     */
    public void setDynamicValueOfSlot(int counter, double value) {
        // Keys are built as "Slot" plus the counter, e.g. counter 3 is stored under "Slot3";
        // setting the same slot again overwrites it.
        dynamicValues.put("Slot" + counter, value);
    }

    public double getDynamicValueFor(String nameOfValue) {
        // Unboxes the map value, so asking for a name that was never set throws
        // NullPointerException.
        return dynamicValues.get(nameOfValue);
    }

    public AmlogVersion getAmlogVersion() {
        return amlogVersion;
    }

    public int getCountOfDynamicValues() {
        return dynamicValues.size();
    }
}
