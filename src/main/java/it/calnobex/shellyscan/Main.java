/*
 * Reads one LED strip's status on the main thread, before any window exists, then builds and shows
 * its editing panel on the Swing event thread; an unreachable device makes the constructor's
 * IOException end main with no frame.
 */
package it.calnobex.shellyscan;

import it.calnobex.shellyscan.model.device.g4.modules.Ledstrip;
import it.calnobex.shellyscan.view.lightsEditor.LedstripPanel;

import java.awt.Color;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Main {
	/** The program's labels. */
	public static final ResourceBundle LABELS = ResourceBundle.getBundle("LabelsBundle");
	/** Light background of alternate lines. */
	public static final Color TAB_LINE2_COLOR = new Color(235, 240, 245);

	/**
	 * @param args args[0]: the device's address, host or host:port
	 */
	public static void main(final String[] args) throws IOException {
		final Ledstrip ledstrip = new Ledstrip(args[0]);
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame(args[0]);
			// Closing the window exits the whole program.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new LedstripPanel(ledstrip));
			frame.pack();
			frame.setVisible(true);
		});
	}
}
