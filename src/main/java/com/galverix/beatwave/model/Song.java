package com.galverix.beatwave.model;

import com.galverix.beatwave.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class Song {
	private int totalPattern;
	private int selectedPatIdx;
	private List<Pattern> lstPattern;

	/**
	 * Create a default song with default total pattern
	 */
	public Song() {
		this(Constants.DEF_TOTAL_PATTERNS);
	}

	/**
	 * Create a song with a given number of pattern
	 * 
	 * @param totalPattern
	 */
	public Song(int totalPattern) {
		this.totalPattern = totalPattern;
		selectedPatIdx = 0;
		lstPattern = new ArrayList<>(totalPattern);

		// Add specific number of pattern
		for (int i = 0; i < totalPattern; i++) {
			// Every pattern has the default sizes, which updateNotes also decodes with.
			lstPattern.add(new Pattern(Constants.DEF_TOTAL_PARTS, Constants.DEF_TOTAL_ROWS,
					Constants.DEF_TOTAL_COLS));
		}
	}

	/**
	 * Add a new pattern to the song
	 */
	public void addPattern() {
		totalPattern++;
		lstPattern.add(new Pattern(Constants.DEF_TOTAL_PARTS, Constants.DEF_TOTAL_ROWS,
				Constants.DEF_TOTAL_COLS));
	}

	/**
	 * Remove a pattern from the song
	 * 
	 * @param pos
	 */
	public void removePattern(int pos) {
		// A selected index past the new end moves to the last pattern.
		if (pos >= 0 && pos < totalPattern) {
			lstPattern.remove(pos);
			totalPattern--;
			selectedPatIdx = Math.max(0, Math.min(selectedPatIdx, totalPattern - 1));
		}
	}

	public Pattern getPattern(int pos) {
		Pattern pattern = null;
		if (pos >= 0 && pos < totalPattern) {
			pattern = lstPattern.get(pos);
		}

		return pattern;
	}

	public void setSelectedPatIdx(int pos) {
		if (pos >= 0 && pos < totalPattern) {
			selectedPatIdx = pos;
		}
	}

	public int getSelectedPatIdx() {
		return selectedPatIdx;
	}

	public Pattern getSelectedPattern() {
		return lstPattern.get(selectedPatIdx);
	}

	public int getMaxSelectedCol() {
		// Stays -1 only when there are no patterns; otherwise it is at least 0.
		int result = -1;

		for (int i = 0; i < totalPattern; i++) {
			int curCol = getPattern(i).getMaxSelectedCol();
			if (curCol > result) {
				result = curCol;
			}
		}

		return result;
	}

	public void updateNotes(short[] beats) {
		// Clear the old state first
		for (int i = 0; i < totalPattern; i++) {
			lstPattern.get(i).resetState();
		}

		int totalBeatsPerPattern = Constants.DEF_TOTAL_PARTS * Constants.DEF_TOTAL_ROWS
				* Constants.DEF_TOTAL_COLS;
		int totalBeatsPerRow = Constants.DEF_TOTAL_COLS * Constants.DEF_TOTAL_PARTS;
		// A negative value ends the list of notes
		for (int i = 0; i < (beats.length) && (beats[i] >= 0); i++) {
			int patNum = beats[i] / totalBeatsPerPattern;
			int rowNum = (beats[i] % (totalBeatsPerPattern)) / totalBeatsPerRow;
			int colNum = (beats[i] % totalBeatsPerPattern) % totalBeatsPerRow;

			lstPattern.get(patNum).toogleState(rowNum, colNum);
		}
	}
}
