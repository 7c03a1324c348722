package com.galverix.beatwave.model;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Grid of totalPart parts, each totalRows by totalCols cells. selectedCols caches global column
 * indices (part * totalCols + col) that hold at least one SELECTED cell, and must stay in step
 * with the cells.
 */
public class Pattern {

	public enum CellState {
		EMPTY, SELECTED
	}

	private int totalPart;
	private int totalRows;
	private int totalCols;
	private List<CellState[][]> pattern;
	private SortedSet<Integer> selectedCols;

	/**
	 * Create a {@link Pattern} with default init state
	 * 
	 * @param patternSize
	 * @param totalRows
	 * @param totalCols
	 */
	public Pattern(int patternSize, int totalRows, int totalCols) {
		this.totalPart = patternSize;
		this.totalRows = totalRows;
		this.totalCols = totalCols;
		this.selectedCols = new TreeSet<Integer>();
		// Array.newInstance fills the cells with null, so resetState must run before any EMPTY
		// comparison.
		pattern = new ArrayList<>(patternSize);

		for (int i = 0; i < patternSize; i++) {
			CellState[][] part = (CellState[][]) Array.newInstance(
					CellState.class, totalRows, totalCols);
			pattern.add(part);
		}

		resetState();
	}

	/**
	 * Create a {@link Pattern} with a given state
	 * 
	 * @param initState
	 *            State of the {@link Pattern}
	 */
	public Pattern(List<CellState[][]> initState) {
		// Adopts the list without copying and requires at least one part with at least one row; an
		// empty list throws.
		this.totalPart = initState.size();
		this.totalRows = initState.get(0).length;
		this.totalCols = initState.get(0)[0].length;
		this.selectedCols = new TreeSet<Integer>();
		this.pattern = initState;

		getSelectedCols();
	}

	private void getSelectedCols() {
		// Check pattern
		for (int i = 0; i < totalPart; i++) {
			CellState[][] curPart = pattern.get(i);
			for (int j = 0; j < totalRows; j++) {
				for (int k = 0; k < totalCols; k++) {
					if (curPart[j][k] == CellState.SELECTED) {
						// Global column index, for example part 2, column 3 with 18 columns gives
						// 39.
						selectedCols.add(i * totalCols + k);
					}
				}
			}
		}
	}

	private boolean checkColSelected(int atPart, int atCol) {
		boolean selected = false;
		if (atPart >= 0 && atPart < totalPart && atCol >= 0
				&& atCol < totalCols) {
			for (int i = 0; i < totalRows; i++) {
				if (pattern.get(atPart)[i][atCol] == CellState.SELECTED) {
					selected = true;
					break;
				}
			}
		}

		return selected;
	}

	/**
	 * @return selected column which is locates at the rightest position
	 */
	public int getMaxSelectedCol() {
		// Returns 0 both when nothing is selected and when only global column 0 is selected.
		int maxCol = 0;
		if (!selectedCols.isEmpty()) {
			maxCol = selectedCols.last();
		}

		return maxCol;
	}

	/**
	 * Set to a whole cell to a given state
	 * 
	 * @param atPart
	 * @param atRow
	 * @param atCol
	 * @param state
	 */
	public void setState(int atPart, int atRow, int atCol, CellState state) {
		if (atPart >= 0 && atPart < totalPart && atRow >= 0
				&& atRow < totalRows && atCol >= 0 && atCol < totalCols) {
			pattern.get(atPart)[atRow][atCol] = state;
			if (state == CellState.SELECTED) {
				selectedCols.add(atPart * totalCols + atCol);
			} else {
				// The column stays cached while another row in it is still selected.
				if (!checkColSelected(atPart, atCol)) {
					selectedCols.remove(atPart * totalCols + atCol);
				}
			}
		}
	}

	/**
	 * 
	 * @param atPart
	 */
	public void clearPart(int atPart, List<Integer> selectedRows,
			List<Integer> selectedCols) {
		// Fills the caller's lists with the rows and global columns of every cleared non-empty
		// cell, one entry per cell, so duplicates occur. The parameter selectedCols shadows the
		// field, which is why the field is named through this.
		if (atPart >= 0 && atPart < totalPart) {
			CellState[][] curPart = pattern.get(atPart);
			for (int i = 0; i < totalRows; i++) {
				for (int j = 0; j < totalCols; j++) {
					if (curPart[i][j] != CellState.EMPTY) {
						selectedCols.add(atPart * totalCols + j);
						selectedRows.add(i);
					}
					curPart[i][j] = CellState.EMPTY;
				}
			}

			for (int j = 0; j < totalCols; j++) {
				this.selectedCols.remove(atPart * totalCols + j);
			}
		}
	}

	/**
	 * Toggle state of a cell specific at a part
	 * 
	 * @param atPart
	 * @param atRow
	 * @param atCol
	 */
	public void toogleState(int atPart, int atRow, int atCol) {
		if (atPart >= 0 && atPart < totalPart && atRow >= 0
				&& atRow < totalRows && atCol >= 0 && atCol < totalCols) {
			CellState[][] curPart = pattern.get(atPart);
			if (curPart[atRow][atCol] == CellState.EMPTY) {
				curPart[atRow][atCol] = CellState.SELECTED;
				selectedCols.add(atPart * totalCols + atCol);
			} else {
				curPart[atRow][atCol] = CellState.EMPTY;
				// Check if this column is selected
				if (!checkColSelected(atPart, atCol)) {
					selectedCols.remove(atPart * totalCols + atCol);
				}
			}
		}
	}

	/**
	 * Toggle state of a whole cell
	 * 
	 * @param atRow
	 * @param atCol
	 */
	public void toogleState(int atRow, int atCol) {
		// Calculate part number
		int atPart = atCol / totalCols;
		// atCol is a global column across parts. For example, 40 with 18 columns is part 2, column
		// 4. There is no check for a negative atCol here; the three-argument overload rejects
		// out-of-range values.
		toogleState(atPart, atRow, atCol % totalCols);
	}

	/**
	 * Reset all cells to default state
	 */
	public void resetState() {
		for (int i = 0; i < totalPart; i++) {
			CellState[][] part = pattern.get(i);
			for (int j = 0; j < totalRows; j++) {
				for (int k = 0; k < totalCols; k++) {
					part[j][k] = CellState.EMPTY;
				}
			}
		}
		// Replaces the set rather than clearing it, so a set obtained earlier is not affected.
		this.selectedCols = new TreeSet<>();
	}

	/**
	 * Get cell state at given position
	 * 
	 * @param atPart
	 * @param atRow
	 * @param atCol
	 */
	public CellState getState(int atPart, int atRow, int atCol) {
		// Null means the position is out of range, not that the cell is empty.
		CellState state = null;

		if (atPart >= 0 && atPart < totalPart && atRow >= 0
				&& atRow < totalRows && atCol >= 0 && atCol < totalCols) {
			state = pattern.get(atPart)[atRow][atCol];
		}
		return state;
	}

	/**
	 * Get a pattern at given position
	 * 
	 * @param atPart
	 */
	public CellState[][] getPart(int atPart) {
		CellState[][] part = null;
		if (atPart >= 0 && atPart < totalPart) {
			part = pattern.get(atPart);
		}

		return part;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public int getTotalCols() {
		return totalCols;
	}
}
