/*
 * Static helpers that check whether a device reply echoes the expected command and is framed
 * correctly, recording the outcome in a parser result. The string variant looks only at the text
 * just before the last "BEGINN" marker. The line variant expects the echo on the first line,
 * "Beginn" on the second and "Ende" on the last. Both set the command-answer flag and append error
 * texts to the result passed in.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import java.util.ArrayList;

public class AmlogParserHelper {
	public static boolean parseCommandAnswer(String expectedCommandAnswer,
			AmlogParserResult result, String trimmed) {
		// Spaces are stripped from both sides before comparing, so an echo sent as "B 37" still
		// matches "B37".
		trimmed = trimmed.replace(" ", "");
		expectedCommandAnswer =expectedCommandAnswer.replace(" ", "") ;
		String commandAnswer;
		//die Kommandoantwort steht direkt vor dem letzten BEGINN-Tag
		int indexBeginn = trimmed.lastIndexOf("BEGINN");
		if (isThereABeginnTag(indexBeginn)) {
			// The window is one character longer than the expected echo. For example, expected
			// "B37" (length 3) with BEGINN at index 10 gives substring(6, 10). Math.max keeps the
			// start at 0 when BEGINN sits near the beginning.
			commandAnswer = trimmed.substring(Math.max(0, indexBeginn -(expectedCommandAnswer.length() +1)) , indexBeginn);

			if (commandAnswer.contains(expectedCommandAnswer)){
				result.setIsCommandAnswerOK(true);
			}
			else{
				result.setIsCommandAnswerOK(false);
			}

			// "+" is removed only for the stored copy; the check above ran on the raw window.
			commandAnswer = commandAnswer.replace("+", "").trim();
			result.setCommandAnswer(commandAnswer);
			if (!result.isCommandAnswerOK()){
				result.addError("CommandAnswer is wrong");
			}
		}
		else{
			// Without a BEGINN tag, a reply naming an unknown parameter with a colon is kept whole
			// as the answer so the device's message is not lost.
			if (trimmed.contains("UNBEKANNTERPARAMETER") && trimmed.contains(":")){
				result.setIsCommandAnswerOK(false);
				result.setCommandAnswer(trimmed);
				result.addError("Unbekannter Parameter in Command:" + trimmed); ;
			}
			else{
				result.addError("CommandAnswer not parseable because there is no Beginn tag");
				result.setIsCommandAnswerOK(false);
			}
		}
		return result.isCommandAnswerOK();
	}

	private static boolean isThereABeginnTag(int indexBeginn) {
		return indexBeginn != -1;
	}

	/**
	 * Reads the number between the first space and the first comma, e.g. "B38 120,150" gives 120.
	 * Returns -1 if either separator is missing or the text is not an integer.
	 */
	public static int parseForLineNumberInCommand(String command) {
		int result = -1;
		int startOfLineNumber = command.indexOf(' ') ;
		int endOfLineNumber = command.indexOf(',');

		if (startOfLineNumber != -1 && endOfLineNumber != -1){
			String valueAsString = command.substring(startOfLineNumber +1 , endOfLineNumber );
			try{
				result = Integer.parseInt(valueAsString);
			}
			catch(NumberFormatException ex){
			}
		}
		return result;
	}

	public static boolean parseCommandAnswerFromLines(String command, B37ParseResult  currentResult, ArrayList<String> lines) {
		boolean result = true;

		if (lines != null && lines.size() >= 3){
			// A wrong echo only adds an error text; the returned flag depends solely on the Beginn
			// and Ende markers.
			if (lines.get(0).contains(command)) {
				currentResult.setCommandAnswer(lines.get(0));
				if (lines.get(0).contains("Unbekannter Parameter")) {
					currentResult.addError("Unbekannter Parameter in Command:" + lines.get(0)); ;
				}
			} else {
				currentResult.setCommandAnswer(lines.get(0));
				currentResult.addError("CommandAnswer is wrong");
			}
			if (!lines.get(1).contains("Beginn")){
				result = false;
				currentResult.addError("CommandAnswer not parseable because there is no Beginn tag");
			}
			// A missing "Ende" fails the parse without adding an error text.
			if (!lines.get(lines.size()-1).contains("Ende")){
				result = false;
			}
		}
		else{
			result = false;
		}
		currentResult.setIsCommandAnswerOK(result);
		return result;
	}
}
