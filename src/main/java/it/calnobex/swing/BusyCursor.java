/*
 * Meant for try-with-resources: the constructor swaps in the wait cursor, and close puts back the
 * cursor seen at construction, even if the block throws.
 */
package it.calnobex.swing;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Shows the wait cursor on a component until closed.
 */
public class BusyCursor implements AutoCloseable {
	private final Component component;
	private final Cursor previous;

	public BusyCursor(final Component component) {
		this.component = component;
		this.previous = component.getCursor();
		component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	@Override
	public void close() {
		component.setCursor(previous);
	}
}
