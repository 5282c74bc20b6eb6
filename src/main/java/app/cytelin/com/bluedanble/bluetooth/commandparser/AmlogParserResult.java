/*
 * Base result of parsing one device reply: error texts, a CRC flag, the command-answer flag and
 * echo, and a BrokenLines tracker for lines that can be requested again. A result counts as parsed
 * only when the CRC flag is set and no error was added. Subclasses override calcIsCRCOK to derive
 * that flag from their own data. The broken-line methods pass straight through to the tracker.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import java.util.ArrayList;

public class AmlogParserResult {
	private static final String TAG = AmlogParserResult.class.getSimpleName();
	/**
	 * Errors are only ever appended; a single entry makes isSuccessfulParsed false.
	 */
	protected ArrayList<String> parseErrors = new ArrayList<String>();
	/**
	 * Starts false, so a result whose CRC is never set never counts as successfully parsed.
	 */
	private boolean CRCOK = false;
	protected boolean isCommandAnswerOK = false;
	protected BrokenLines brokenLines = new BrokenLines();
	
	private String commandAnswer;
	
	public void addError(String error){
		parseErrors.add( error);
	}
	
	
	/**
	 * Here this only returns the stored flag; subclasses recompute it from their data before
	 * returning.
	 */
	public boolean calcIsCRCOK() {
		return CRCOK;
	}
	/**
	 * 
	 * @param calcIsCRCOK Achtung, muss immer passend gesetzt werden, bezieht sich auf die Parseergebnisse.
	 */
	public void setCRCOK(boolean calcIsCRCOK) {
		this.CRCOK = calcIsCRCOK;
	}
	public boolean isSuccessfulParsed() {
		// Reads the field rather than calling calcIsCRCOK, so subclasses that recompute the flag
		// override this method as well.
		return (CRCOK && parseErrors.size() == 0);
	}
	/**
	 * Prueft ob alle erwarteten Daten in diesem Result vorhanden sind.
	 */
	protected boolean isDataComplete() {
		// The base result always counts as complete; B38ParseResult overrides this to check its
		// line range.
		return true;
	}

	public String getCommandAnswer() {
		return commandAnswer;
	}
	public void setCommandAnswer(String commandAnswer) {
		this.commandAnswer = commandAnswer;
	}
	public void setIsCommandAnswerOK(boolean isCommandAnswerOK) {
		this.isCommandAnswerOK = isCommandAnswerOK;
	}
	public boolean isCommandAnswerOK() {
		return isCommandAnswerOK;
	}
	
	public boolean hasFixableBrokenLines(){
		return brokenLines.hasFixableBrokenLines();
	}
	public void addBrokenLine(int lineNumber){
		brokenLines.addBrokenLine(lineNumber);
	}
	/**
	 * Markiert die Zeile als nicht korrigierbar.
	 * @param lineNumber
	 */
	public void setLineUnfixable(int lineNumber){
		brokenLines.setLineUnfixable(lineNumber) ;
	}
	public ArrayList<String> getErrors(){
		// Returns the live list, so changes a caller makes to it affect isSuccessfulParsed.
		return parseErrors;
	}
	public boolean containsBrokenLine(int questionedBrokenLine){
		return brokenLines.contains(questionedBrokenLine);
	}
	public int getNextBrokenLineForCorrection() {
		return brokenLines.getNextBrokenLineForCorrection();
	}
	public int getBrokentLinesCount() {
		return brokenLines.getCount();
	}
	public int getCountOfFixableLines() {
		return brokenLines.getCountOfFixableLines();
	}
	public ArrayList<Integer> getListOfBrokenLinesWhichCouldNotBeFixed() {
		return brokenLines.getListOfBrokenLinesWhichCouldNotBeFixed();
	}
	public int getCountOfUnfixableBrokenLines() {
		return brokenLines.countOfUnfixableBrokenLines();
	}
	public ArrayList<Integer> getBrokenLines(){
		// Despite the name, only the fixable broken lines are returned.
		return brokenLines.getListOfFixableBrokenLines();
	}

}
