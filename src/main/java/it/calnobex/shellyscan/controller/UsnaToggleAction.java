/*
 * A button action whose icon, not a selected state, shows on or off: clicks go to the given
 * listener, and the caller must call setSelected with the new state, since the action never
 * changes its own icon.
 */
package it.calnobex.shellyscan.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Action with an off and an on icon: setSelected(boolean) shows the matching one.
 */
public class UsnaToggleAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final ImageIcon offIcon;
	private final ImageIcon onIcon;
	private final ActionListener listener;

	/**
	 * @param name may be null, for an icon-only button
	 */
	public UsnaToggleAction(final String name, final String offIcon, final String onIcon, final ActionListener listener) {
		super(name);
		// Names resolve relative to this class's package unless they start with a slash.
		this.offIcon = new ImageIcon(UsnaToggleAction.class.getResource(offIcon));
		this.onIcon = new ImageIcon(UsnaToggleAction.class.getResource(onIcon));
		this.listener = listener;
		setSelected(false);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		listener.actionPerformed(e);
	}

	public void setSelected(final boolean selected) {
		putValue(SMALL_ICON, selected ? onIcon : offIcon);
	}
}
