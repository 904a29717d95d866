/*
 * Lets a panel reload one of its controls after the device changes.
 */
package it.calnobex.shellyscan.view.lightsEditor;

public interface AdjustableControl {
	/**
	 * Reloads the control from the device state.
	 */
	void adjust();
}
