/*
 * Result of a B37 reply, holding a list of measurement-series metadata. Its CRC counts as valid
 * only when that list exists, is itself CRC-valid and no broken lines are recorded.
 * applyCorrection merges a follow-up parse into this result. Series the follow-up delivers are
 * added, and their broken-line entries are cleared.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;

import java.util.ArrayList;

public class B37ParseResult  extends AmlogParserResult{

	private MessreihenMetaInfoList messreihenMetaInfoList;

	public MessreihenMetaInfoList getMessreihenMetaInfoList() {
		return messreihenMetaInfoList;
	}

	public void setMessreihenMetaInfo(MessreihenMetaInfoList messreihenMetaInfo) {
		this.messreihenMetaInfoList = messreihenMetaInfo;
	}

	@Override
	public boolean calcIsCRCOK() {
		// Recomputed on every call, overwriting whatever flag was stored by setCRCOK.
		if (messreihenMetaInfoList != null && !brokenLines.hasBrokenLines()){
			super.setCRCOK(messreihenMetaInfoList.calcIsCRCOK());
		}
		else{
			super.setCRCOK(false);
		}
		return super.calcIsCRCOK();
	}

	@Override
	public boolean isSuccessfulParsed() {
		return (calcIsCRCOK() && parseErrors.size() == 0 );
	}

	@Override
	public boolean isDataComplete() {
		return true;
	}

	public void applyCorrection(B37ParseResult correctedResultB37) {
		MessreihenMetaInfoList correctionsInfoList = correctedResultB37.getMessreihenMetaInfoList();
		// Expects both this result and the correction to hold a metadata list.
		int countOfCorrectedLines = correctionsInfoList.getCount();
		for (int i=0;i < countOfCorrectedLines; i++){
			messreihenMetaInfoList.addMessreihenInfo(correctionsInfoList.getMessreihenInfoByIndex(i));
			int fixedMessreihenNummer = correctionsInfoList.getMessreihenInfoByIndex(i).getMessreihenNummer();
			// Broken-line entries here are series numbers, so delivering series 5 clears entry 5.
			if (brokenLines.contains(fixedMessreihenNummer)){
				brokenLines.removeBrokenLine(fixedMessreihenNummer);
			}
		}
		//Korrektur der brokenlines: bei Fehlerzeile 0 die neuen Fehlerzeilen der Korrektur uebernehmen
		if (brokenLines.contains(0) && correctedResultB37.hasFixableBrokenLines()){
			ArrayList<Integer> newBrokenLines = correctedResultB37.getBrokenLines();
			for (Integer newBrokenLine: newBrokenLines){
				brokenLines.addBrokenLine(newBrokenLine);
			}

		}

		// Entry 0 is dropped unless the correction reported it again or it was already marked as
		// unfixable.
		if (!correctedResultB37.containsBrokenLine(0) && !brokenLines.getListOfBrokenLinesWhichCouldNotBeFixed().contains(0)){
			brokenLines.removeBrokenLine(0);
		}
	}


	/**
	 * Markiert die Fehlerzeile 0 als nicht korrigierbar.
	 */
	public void removeBrokenLineWithValueZero() {
		brokenLines.setLineUnfixable(0);
	}
}
