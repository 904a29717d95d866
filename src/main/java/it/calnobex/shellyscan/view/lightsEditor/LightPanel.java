/*
 * Base for a light's editing panels: the layout is passed up to JPanel, and subclasses supply
 * change, through which others switch the light.
 */
package it.calnobex.shellyscan.view.lightsEditor;

import java.awt.LayoutManager;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * Base of a light's editing panel.
 */
public abstract class LightPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected LightPanel(final LayoutManager layout) {
		super(layout);
	}

	/**
	 * Switches the light on or off from outside the panel.
	 */
	public abstract void change(boolean on) throws IOException;
}
