/*
 * Lays visible children in one column, each at exactly its preferred size, and leaves any spare
 * width or height of the container empty. Per-child alignments come only from add calls with an
 * HAlign constraint and are dropped on removal. Hidden children take neither space nor gap.
 */
package it.calnobex.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Stacks the children top to bottom at their preferred sizes, vgap apart, hgap from the sides.
 * Each child is placed across the width by the layout's HAlign, or by the HAlign it was added with.
 */
public class VerticalFlowLayout implements LayoutManager2 {
	public enum VAlign { TOP }
	public enum HAlign { LEFT, CENTER }

	private final HAlign hAlign;
	private final int hgap;
	private final int vgap;
	private final Map<Component, HAlign> childAlign = new HashMap<>();

	/**
	 * @param vAlign TOP, the only one, starts the column at the container's top
	 */
	public VerticalFlowLayout(final VAlign vAlign, final HAlign hAlign, final int hgap, final int vgap) {
		this.hAlign = hAlign;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(final Component comp, final Object constraints) {
		if(constraints instanceof HAlign align) {
			childAlign.put(comp, align);
		}
	}

	@Override
	public void addLayoutComponent(final String name, final Component comp) {}

	@Override
	public void removeLayoutComponent(final Component comp) {
		childAlign.remove(comp);
	}

	@Override
	public Dimension preferredLayoutSize(final Container parent) {
		final Insets insets = parent.getInsets();
		int width = 0;
		// One vgap goes above the first child and one after each: children 20 and 30 high with
		// vgap 5 give 5+20+5+30+5 = 65, before insets.
		int height = vgap;
		for(Component c : parent.getComponents()) {
			if(c.isVisible()) {
				final Dimension d = c.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height + vgap;
			}
		}
		// The widest child plus hgap on both sides: widths 100 and 80 with hgap 4 give 108, before
		// insets.
		return new Dimension(width + 2 * hgap + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	/**
	 * Children are laid at their preferred sizes, so the minimum is the preferred size.
	 */
	@Override
	public Dimension minimumLayoutSize(final Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(final Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(final Container parent) {
		final Insets insets = parent.getInsets();
		// Width inside the insets and side gaps; only centring uses it.
		final int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
		int y = insets.top + vgap;
		for(Component c : parent.getComponents()) {
			if(c.isVisible()) {
				final Dimension d = c.getPreferredSize();
				// Centring splits the spare width, rounding down: a child 81 wide in 100 gets x =
				// 9.
				final int x = childAlign.getOrDefault(c, hAlign) == HAlign.CENTER ? (width - d.width) / 2 : 0;
				c.setBounds(insets.left + hgap + x, y, d.width, d.height);
				y += d.height + vgap;
			}
		}
	}

	@Override
	public float getLayoutAlignmentX(final Container target) {
		// These are fixed whatever hAlign holds: centred across, top down.
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(final Container target) {
		return 0f;
	}

	@Override
	public void invalidateLayout(final Container target) {}
}
