/*
 * Keeps an ordered, duplicate-free list of broken line numbers, each with a flag telling whether
 * it may still be requested again. A number enters as fixable through addBrokenLine, and
 * setLineUnfixable clears its flag. That removes it from getNextBrokenLineForCorrection and the
 * fixable counts, but it stays in getCount, contains and the unfixable list. In B39Parser a line
 * that parses completely OK is marked this way so it is not requested again.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;

import java.util.ArrayList;

public class BrokenLines {
    private static final String TAG = BrokenLines.class.getSimpleName();
    public boolean hasBrokenLines() {
        if (brokenLineNumbers != null && brokenLineNumbers.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entries are equal when their line numbers are equal, so the list lookup in addBrokenLine
     * ignores the flag.
     */
    private class BrokenLineInfo {
        Integer lineNumber;
        boolean isFixable;

        protected BrokenLineInfo(int num) {
            lineNumber = num;
            isFixable = true;
        }

        protected void setCannotBeFixed() {
            isFixable = false;
        }

        protected boolean isFixable() {
            return isFixable;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }

        @Override
        public String toString() {
            return lineNumber + (isFixable == true ? "+" : "-");
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof BrokenLineInfo) {
                BrokenLineInfo b = (BrokenLineInfo) o;
                if (b.lineNumber.equals(this.lineNumber)) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Matches equals, which looks only at the line number.
            return lineNumber;
        }
    }
    protected ArrayList<BrokenLineInfo> brokenLineNumbers = new ArrayList<BrokenLineInfo>();

    public void addBrokenLine(int lineNumber) {
        // A number already listed is not added again and keeps its current flag, so a line marked
        // unfixable stays unfixable when it is reported broken a second time.
        if (brokenLineNumbers.contains(new BrokenLineInfo(lineNumber)) == false) {
            brokenLineNumbers.add(new BrokenLineInfo(lineNumber));
        }
    }

    public void removeBrokenLine(int lineNumber) {
        // Stops after the first match; addBrokenLine keeps numbers unique, so there is at most
        // one.
        for(int i = 0; i < brokenLineNumbers.size(); i++) {
            if (brokenLineNumbers.get(i).getLineNumber() == lineNumber) {
                brokenLineNumbers.remove(i);
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Each entry is followed by a space, e.g. 5 fixable and 7 not give "5+ 7- "; only the
        // logged copy is trimmed.
        String result = "";
        for(BrokenLineInfo bInfo : brokenLineNumbers) {
            result += (bInfo.toString() + " ");
        }
        Log.v(TAG, "List of broken lines: " + result.trim());
        return result;
    }

    public boolean contains(int value) {
        for(int i = 0; i < brokenLineNumbers.size(); i++) {
            if (brokenLineNumbers.get(i).getLineNumber() == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first broken line which is still fixable, or null if there is none
     */
    public Integer getNextBrokenLineForCorrection() {
        if (brokenLineNumbers.size() > 0) {
            // Walks in insertion order, so the earliest added line that is still fixable is
            // returned first.
            for (int i = 0; i < brokenLineNumbers.size(); i++) {
                if (brokenLineNumbers.get(i).isFixable) {
                    return brokenLineNumbers.get(i).getLineNumber();
                }
            }

        }
        return null;
    }

    public int getCount() {
        return brokenLineNumbers.size();
    }

    /**
     * A number that is not listed is ignored; it is not added.
     */
    public void setLineUnfixable(int lineNumber) {
        for(int i = 0; i < brokenLineNumbers.size(); i++) {
            if (brokenLineNumbers.get(i).getLineNumber() == lineNumber) {
                brokenLineNumbers.get(i).setCannotBeFixed();
                break;
            }
        }
    }

    public int getCountOfFixableLines() {
        int result = 0;

        for(BrokenLineInfo b : brokenLineNumbers) {
            if (b.isFixable()) {
                result++;
            }
        }
        return result;
    }

    public boolean hasFixableBrokenLines() {
        return getCountOfFixableLines() > 0;
    }

    public ArrayList<Integer> getListOfBrokenLinesWhichCouldNotBeFixed() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        for(BrokenLineInfo b : brokenLineNumbers) {
            if (b.isFixable() == false) {
                list.add(b.getLineNumber());
            }
        }

        return list;
    }

    public int countOfUnfixableBrokenLines() {
        return getListOfBrokenLinesWhichCouldNotBeFixed().size();
    }

    public ArrayList<Integer> getListOfFixableBrokenLines() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        for(BrokenLineInfo b : brokenLineNumbers) {
            if (b.isFixable() == true) {
                list.add(b.getLineNumber());
            }
        }

        return list;
    }
}
