/*
 * Shows error dialogs with one shared title, the labelError entry of the program's label bundle;
 * the class cannot be instantiated.
 */
package it.calnobex.shellyscan.view.util;

import it.calnobex.shellyscan.Main;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JOptionPane;

public final class Msg {
	private Msg() {}

	/**
	 * Modal error dialog over the owner, showing the exception's message, or its type when it has
	 * none (a refused connection has none).
	 */
	public static void errorMsg(final Component owner, final Exception e) {
		// A missing labelError key makes getString throw MissingResourceException.
		JOptionPane.showMessageDialog(owner, Objects.toString(e.getMessage(), e.toString()), Main.LABELS.getString("labelError"), JOptionPane.ERROR_MESSAGE);
	}
}
