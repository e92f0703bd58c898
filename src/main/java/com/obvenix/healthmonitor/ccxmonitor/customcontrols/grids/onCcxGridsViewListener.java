package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

/**
 * Implemented by the host screen to hear about month changes and cell taps.
 */
public interface onCcxGridsViewListener {

	//Receives the month and year being displayed as integers and the month's name as a String.
		void onDisplayedMonthChanged(int i,int j, String elem);
		
		//Receives the value of the cell the user tapped.
		void onCellValueChanged(String cellDate);
}
