package it.calnobex.shellyscan.view.util;

import it.calnobex.shellyscan.Main;

import java.awt.Component;

import javax.swing.JOptionPane;

public final class Msg {
	private Msg() {}

	/**
	 * Modal error dialog over the owner, showing the exception's message.
	 */
	public static void errorMsg(final Component owner, final Exception e) {
		JOptionPane.showMessageDialog(owner, e.getMessage(), Main.LABELS.getString("labelError"), JOptionPane.ERROR_MESSAGE);
	}
}
