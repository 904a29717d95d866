/*
 * A Swing panel for editing an LED strip: a combo box chooses the effect, a toggle button switches
 * the strip on and off, and a column of controls is built from the chosen effect's definition.
 * Every control reads its value through a supplier lambda and writes through a setter lambda that
 * calls the Ledstrip and then adjust(). adjust() re-syncs the toggle, the effect combo and every
 * control in panels with the device state. Choosing another effect clears the column and panels
 * and rebuilds both through setEffect. Effects marked active are listed first, and effects whose
 * controls include "audio" carry a music icon.
 */
package it.calnobex.shellyscan.view.lightsEditor;

import it.calnobex.shellyscan.Main;
import it.calnobex.shellyscan.controller.UsnaToggleAction;
import it.calnobex.shellyscan.model.device.g4.modules.Ledstrip;
import it.calnobex.shellyscan.view.util.Msg;
import it.calnobex.swing.BusyCursor;
import it.calnobex.swing.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class LedstripPanel extends LightPanel {
	private static final Logger LOG = LoggerFactory.getLogger(LedstripPanel.class);
	private static final long serialVersionUID = 1L;
	private final Ledstrip light;
	private final UsnaToggleAction switchAction;
	private final JComboBox<EffectDescription> effectsCombo;
	/**
	 * Every control created by setEffect, in the order added, so adjust() can refresh them all. It
	 * is cleared together with controlPanel whenever the effect changes, so controls that are no
	 * longer shown are not refreshed.
	 */
	private ArrayList<AdjustableControl> panels = new ArrayList<>();
	
	/**
	 * @param ledStrip the LED strip to edit
	 */
	public LedstripPanel(final Ledstrip ledStrip) {
		super(new BorderLayout(20, 8));
		this.light = ledStrip;
		
		setBorder(BorderFactory.createEmptyBorder(6, 8, 12, 8));

		// The active keys are fetched before the definitions so that each EffectDescription can
		// carry its active flag.
		final List<String> activeEffects = ledStrip.listActiveEffects();
		try {
			// A short pause separates the two device queries. If the thread is interrupted, sleep
			// returns at once and the exception is ignored.
			TimeUnit.MILLISECONDS.sleep(59);
		} catch (InterruptedException e) {}
		// Each definition becomes an EffectDescription. sound is true when any entry of "controls"
		// is the text "audio"; a definition without "controls" gets an empty node from path(), so
		// sound stays false. sorted() uses compareTo, so an active "Rainbow" comes before an
		// inactive "Aurora".
		final EffectDescription[] installedEffects = ledStrip.listAllEffectsDef().valueStream().map(effect -> {
			JsonNode ctrls = effect.path("controls");
			boolean sound = false;
			for(JsonNode ctrl : ctrls) {
				if("audio".equals(ctrl.stringValue(null))) {
					sound = true;
				}
			}
			final String key = effect.get("key").asString();
			return new EffectDescription(key, 
										effect.get("name").asString(), 
										sound, 
										activeEffects.contains(key));
		}).sorted().toArray(EffectDescription[]::new);
		
		final JPanel controlPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.VAlign.TOP, VerticalFlowLayout.HAlign.CENTER, 0, 0));
		controlPanel.setOpaque(false);
		add(controlPanel, BorderLayout.CENTER);
		
		effectsCombo = new JComboBox<>(installedEffects);
		// A key-only description works here because equals compares keys only, so JComboBox
		// selects the listed item with that key and its full name.
		effectsCombo.setSelectedItem(new EffectDescription(this.light.getEffect()));
		effectsCombo.addActionListener(e -> {
			try(BusyCursor res = new BusyCursor(this)) {
				final String key = ((EffectDescription) effectsCombo.getSelectedItem()).key;
				// The device switches effect first, so the rebuilt controls read the new effect's
				// values. If this throws, the old controls stay in place, because they are removed
				// only after it.
				this.light.setEffect(key);
				// Old widgets are removed, and no longer refreshed, before setEffect adds the controls
				// that the new effect's definition lists.
				controlPanel.removeAll();
				panels.clear();
				setEffect(key, controlPanel);
			} catch(IOException ex) {
				LOG.error("effect", ex);
				Msg.errorMsg(this, ex);
			}
		});
		effectsCombo.setRenderer(new ListCellRenderer<LedstripPanel.EffectDescription>() {
			// This captures the combo's original renderer before setRenderer replaces it, so each
			// cell is drawn by it and then decorated.
			private final ListCellRenderer<? super EffectDescription> defaultRenderer = effectsCombo.getRenderer();
			private final ImageIcon musicIcon = new ImageIcon(LedstripPanel.class.getResource("/images/music_grey.png"));
			private final ImageIcon noMusicIcon = new ImageIcon(LedstripPanel.class.getResource("/images/invisible16x1.png"));
			
			@Override
			public Component getListCellRendererComponent(JList<? extends EffectDescription> list, EffectDescription value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Component c = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(c instanceof JLabel label) {
					// Effects without sound get the second icon instead of none.
					label.setIcon(value.sound ? musicIcon : noMusicIcon);
					// Only unselected active items get the highlight, so the selection colours
					// still show which item is chosen.
					if(value.active && !isSelected) {
						label.setBackground(Main.TAB_LINE2_COLOR);
					}
				}
				return c;
			}
		});
		add(effectsCombo, BorderLayout.NORTH);
		
		// The action toggles the strip and then calls adjust() so the button's selected state
		// follows the device. An IOException is only logged.
		switchAction = new UsnaToggleAction(null, 
											"/images/Standby24.png", 
											"/images/StandbyOn24.png",
											e -> {
												try {
													ledStrip.toggle();
													adjust();
												} catch (IOException ex) {
													LOG.error("toggle", ex);
												}
											});
		final JPanel switchButtonPanel  = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.VAlign.TOP, VerticalFlowLayout.HAlign.LEFT, 0, 0));
		final JButton switchButton = new JButton(switchAction);
		switchButton.setContentAreaFilled(false);
		switchButton.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		switchButtonPanel.setOpaque(false);
		switchButtonPanel.add(switchButton);
		add(switchButtonPanel, BorderLayout.EAST);
		// This runs last because setEffect ends with adjust(), which needs switchAction and
		// effectsCombo to be assigned already.
		setEffect(this.light.getEffect(), controlPanel);
	}
	
	/**
	 * Describes one effect for the combo. toString gives the shown name, equals matches on key
	 * alone, and ordering puts active effects first, then sorts by name. The one-argument
	 * constructor builds a key-only instance used to look up the listed item.
	 */
	record EffectDescription(String key, String description, boolean sound, boolean active) implements Comparable<EffectDescription>{
		public EffectDescription(final String key) {
			this(key, null, false, false);
		}
		
		@Override
		public String toString() {
			return description;
		}

		@Override
		public boolean equals(final Object o) {
			return ((EffectDescription)o).key.equals(key);
		}

		@Override
		public int compareTo(final EffectDescription kd) {
			if(kd.active != active) {
				// An active effect sorts before an inactive one whatever the names. For example,
				// active "Zebra" compares as -1 against inactive "Alpha".
				return active ? -1 : 1;
			}
			return description.compareTo(kd.description);
		}
	}
	
	/**
	 * A palette key with its display name; toString supplies the text shown in the palette combo.
	 */
	record PaletteDescription(String key, String description) {
		@Override
		public String toString() {
			return description;
		}

		@Override
		public boolean equals(final Object o) {
			// Like EffectDescription, only the key is compared, so a key-only instance selects the
			// listed palette.
			return ((PaletteDescription)o).key.equals(key);
		}
	}
	
	/**
	 * Adds the brightness slider first, then walks the definition's "controls" array in order and
	 * adds widgets for "speed", "rgb", "bg_rgb", "intensity", "reverse" and "palette". Any other
	 * entry, such as "audio", adds nothing. The key is expected to match a definition. Each setter
	 * ignores device errors and then calls adjust(), so every widget shows what the device
	 * actually reports.
	 */
	private void setEffect(final String key, final JPanel controlPanel) {
		final JsonNode effectDef = getEffectDefinition(key);
		final SliderPanel brightness = new SliderPanel(light.getMinBrightness(), 
														light.getMaxBrightness(), 
														() -> light.getBrightness(),
														"%",
														Main.LABELS.getString("labelBrightness"), 
														val -> {
															try {
																light.setBrightness(val);
															} catch(final Exception e) {}
															adjust();
														});
		panels.add(brightness);
		controlPanel.add(brightness);
		
		effectDef.path("controls").forEach(c -> {
			final String thisControl = c.stringValue(null);
			if("speed".equals(thisControl)) {
				// Speed ranges from 0 to 100 and is shown with a percent unit.
				final SliderPanel slider =  new SliderPanel(0, 100, () -> light.getSpeed(), "%", Main.LABELS.getString("labelSpeed"), val -> {
																	      try {
																	    	   light.setSpeed(val);
																	      } catch(final Exception e) {}
																	      adjust();
																      });
				panels.add(slider);
				controlPanel.add(slider);
			} else if("rgb".equals(thisControl)) {
				final JLabel l = new JLabel(Main.LABELS.getString("labelMainColor"));
				l.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
				controlPanel.add(l, VerticalFlowLayout.HAlign.LEFT);
				// ColorsPanel is created before the sliders because their last lambda refers to
				// it, but it is added after them, so it appears below them. Its supplier builds
				// the preview colour from the device's current components.
				final ColorsPanel colorButtonsAndPreview = new ColorsPanel(() -> new Color(light.getRed(), light.getGreen(), light.getBlue()),
																		color -> {
																			try {
																				light.setColor(color.getRed(), color.getGreen(), color.getBlue());
																			} catch (IOException e) {}
																			adjust();
																		});
				final SliderPanel sliderRed = new SliderPanel(0, 255, () -> light.getRed(), "", Main.LABELS.getString("labelRed"), val -> {
																							  try {
																								  // Only the red component changes and the other two
																								  // are read back from the device. With green 10 and
																								  // blue 30, moving red to 200 sends setColor(200, 10,
																								  // 30).
																								  light.setColor(val, light.getGreen(), light.getBlue());
																							  } catch(final Exception e) {}
																							  adjust();
																						  },
																						  val ->  colorButtonsAndPreview.set(new Color(val, light.getGreen(), light.getBlue())));
				panels.add(sliderRed);
				controlPanel.add(sliderRed);
				
				final SliderPanel sliderGreen = new SliderPanel(0, 255, () -> light.getGreen(), "", Main.LABELS.getString("labelGreen"), val -> {
																								  try {
																									  light.setColor(light.getRed(), val, light.getBlue());
																								  } catch(final Exception e) {}
																								  adjust();
																							  },
																							  val ->  colorButtonsAndPreview.set(new Color(light.getRed(), val, light.getBlue())));
				panels.add(sliderGreen);
				controlPanel.add(sliderGreen);
				
				final SliderPanel sliderBlu = new SliderPanel(0, 255, () -> light.getBlue(), "", Main.LABELS.getString("labelBlue"), val -> {
																							  try {
																								  light.setColor(light.getRed(), light.getGreen(), val);
																							  } catch(final Exception e) {}
																							  adjust();
																						  },
																						  val -> colorButtonsAndPreview.set(new Color(light.getRed(), light.getGreen(), val)));
				panels.add(sliderBlu);
				controlPanel.add(sliderBlu);
				panels.add(colorButtonsAndPreview);
				controlPanel.add(colorButtonsAndPreview);
			} else if("bg_rgb".equals(thisControl)) {
				final JLabel l = new JLabel(Main.LABELS.getString("labelBackgroundColor"));
				l.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
				controlPanel.add(l, VerticalFlowLayout.HAlign.LEFT);
				final ColorsPanel colorButtonsAndPreview = new ColorsPanel(() -> new Color(light.getBGRed(), light.getBGGreen(), light.getBGBlue()),
																		color -> {
																			try {
																				light.setBGColor(color.getRed(), color.getGreen(), color.getBlue());
																			} catch (IOException e) {}
																			adjust();
																		});
				final SliderPanel sliderRed = new SliderPanel(0, 255, () -> light.getBGRed(), "", Main.LABELS.getString("labelRed"), val -> {
																							  try {
																								  light.setBGColor(val, light.getBGGreen(), light.getBGBlue());
																							  } catch(final Exception e) {}
																							  adjust();
																						  },
																						  val ->  colorButtonsAndPreview.set(new Color(val, light.getBGGreen(), light.getBGBlue())));
				panels.add(sliderRed);
				controlPanel.add(sliderRed);
				
				final SliderPanel sliderGreen = new SliderPanel(0, 255, () -> light.getBGGreen(), "", Main.LABELS.getString("labelGreen"), val -> {
																								  try {
																									  light.setBGColor(light.getBGRed(), val, light.getBGBlue());
																								  } catch(final Exception e) {}
																								  adjust();
																							  },
																							  val ->  colorButtonsAndPreview.set(new Color(light.getBGRed(), val, light.getBGBlue())));
				panels.add(sliderGreen);
				controlPanel.add(sliderGreen);
				
				final SliderPanel sliderBlu = new SliderPanel(0, 255, () -> light.getBGBlue(), "", Main.LABELS.getString("labelBlue"), val -> {
																							  try {
																								  light.setBGColor(light.getBGRed(), light.getBGGreen(), val);
																							  } catch(final Exception e) {}
																							  adjust();
																						  },
																						  val -> colorButtonsAndPreview.set(new Color(light.getBGRed(), light.getBGGreen(), val)));
				panels.add(sliderBlu);
				controlPanel.add(sliderBlu);
				panels.add(colorButtonsAndPreview);
				controlPanel.add(colorButtonsAndPreview);
			} else if("intensity".equals(thisControl)) {
				// Intensity uses the same 0 to 100 percent range as speed.
				final SliderPanel slider = new SliderPanel(0, 100, () -> light.getIntensity(), "%", Main.LABELS.getString("labelIntensity"), val -> {
																					      try {
																					    	  light.setIntensity(val);
																					      } catch(final Exception e) {}
																					      adjust();																				      	
																					      });
				panels.add(slider);
				controlPanel.add(slider);
			} else if("reverse".equals(thisControl)) {
				// A checkbox bound to the device's reverse flag.
				final BooleanPanel  revPanel  = new BooleanPanel(Main.LABELS.getString("labelReverse"), () -> light.getReverse(), val ->  {
																							  try {
																								  light.setReverse(val);
																							  } catch(final Exception e) {}
																							  adjust();
																						  }); 
				panels.add(revPanel);
				controlPanel.add(revPanel, VerticalFlowLayout.HAlign.LEFT);
			} else if("palette".equals(thisControl)) {
				final ArrayList<PaletteDescription> palettes = new ArrayList<>();
				// The palette list is read from the device each time the controls are rebuilt,
				// pairing each "key" with its "name".
				light.listAllPalettes().forEach(node -> palettes.add(new PaletteDescription(node.get("key").stringValue(), node.get("name").stringValue())));
				final PalettePanel pp = new PalettePanel(() -> light.getPalette(),
														val -> {	try {light.setPalette(val);} catch(Exception e) {} adjust(); }, 
														palettes.toArray(PaletteDescription[]::new));							
				panels.add(pp);
				controlPanel.add(pp, VerticalFlowLayout.HAlign.LEFT);
			}
		});
		// Components were added to a panel that may already be on screen, so layout and painting
		// must be redone for them to appear.
		revalidate();
		repaint();
		// Brings every new widget, the toggle and the combo in line with the device.
		adjust();
	}
	
	/**
	 * A linear search over the definitions for an exact "key" match. A definition without "key"
	 * gives null from stringValue(null) and never matches. Returns null when nothing matches.
	 */
	private JsonNode getEffectDefinition(final String key) {
		for(JsonNode d : light.listAllEffectsDef()) {
			if(key.equals(d.path("key").stringValue(null))) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Sets the on/off state explicitly and then re-syncs the widgets to the device.
	 */
	@Override
	public void change(boolean on) throws IOException {
		light.change(on);
		adjust();
	}
	
	private void adjust() {
		switchAction.setSelected(light.isOn());
		// setSelectedItem fires the combo's action listener, which would set the effect on the
		// device and rebuild the controls. The check limits that to a real mismatch between the
		// combo and the device.
		if(!((EffectDescription) effectsCombo.getSelectedItem()).key.equals(light.getEffect())) {
			effectsCombo.setSelectedItem(new EffectDescription(light.getEffect()));
		}
		panels.forEach(AdjustableControl::adjust);
	}
	
	/**
	 * A checkbox with its label on the left. A click sends the new state to the setter. adjust()
	 * sets it from the supplier; setSelected fires no ActionEvent, so this does not call the
	 * setter again.
	 */
	private static class BooleanPanel extends JCheckBox implements AdjustableControl {
		private static final long serialVersionUID = 1L;
		private final BooleanSupplier valSupplier;
		
		public BooleanPanel(final String label, final BooleanSupplier valSupplier, final Consumer<Boolean> setter) {
			super(label);
			this.valSupplier = valSupplier;
			setHorizontalTextPosition(SwingConstants.LEFT);
			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			addActionListener(e -> setter.accept(isSelected()));
			adjust();
		}
		
		@Override
		public void adjust() {
			setSelected(valSupplier.getAsBoolean());
		}
	}
	
	/**
	 * A labelled palette combo. A choice sends the chosen key to the setter, and adjust() selects
	 * the item whose key the device reports.
	 */
	private static class PalettePanel extends JPanel implements AdjustableControl {
		private static final long serialVersionUID = 1L;
		private final JComboBox<PaletteDescription> palettesCombo;
		private final Supplier<String> valSupplier;
		
		public PalettePanel(final Supplier<String> valSupplier, final Consumer<String> setter, final PaletteDescription[] palettes) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 5));
			setOpaque(false);
			this.valSupplier = valSupplier;
			palettesCombo = new JComboBox<>(palettes);
			// Selection by a key-only instance relies on PaletteDescription.equals comparing keys
			// only.
			palettesCombo.setSelectedItem(new PaletteDescription(valSupplier.get(), null));
			final Dimension preferred = palettesCombo.getPreferredSize();
			// The combo keeps its preferred width but is 2 pixels shorter than its default height.
			palettesCombo.setPreferredSize(new Dimension(preferred.width, preferred.height - 2));
			palettesCombo.addActionListener(e -> setter.accept(((PaletteDescription) palettesCombo.getSelectedItem()).key));
			add(new JLabel(Main.LABELS.getString("labelPalette") + "  "));
			add(palettesCombo);
		}
		
		@Override
		public void adjust() {
			// Reselecting fires the action listener, which would send the palette back to the
			// device, so this happens only when the keys differ.
			if(!((PaletteDescription) palettesCombo.getSelectedItem()).key.equals(valSupplier.get())) {
				palettesCombo.setSelectedItem(new PaletteDescription(valSupplier.get(), null));
			}
		}
	}
	
	/**
	 * A row of seven preset colour buttons above a preview strip. A preset goes straight to the
	 * setter; set() recolours only the preview, while adjust() recolours it from the device value.
	 */
	private static class ColorsPanel extends JPanel implements AdjustableControl {
		private static final long serialVersionUID = 1L;
		private final Supplier<Color> valSupplier;
		private final JPanel previewColorPanel = new JPanel();
		
		public ColorsPanel(final Supplier<Color> val, final Consumer<Color> setter) {
			super(new VerticalFlowLayout(VerticalFlowLayout.VAlign.TOP, VerticalFlowLayout.HAlign.CENTER, 0, 2));
			setBorder(BorderFactory.createEmptyBorder(2, 0, 3, 0));
			setOpaque(false);
			this.valSupplier = val;
			final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonsPanel.setOpaque(false);
			buttonsPanel.add(getRGBButton(Color.RED, setter));
			buttonsPanel.add(getRGBButton(Color.GREEN, setter));
			buttonsPanel.add(getRGBButton(Color.BLUE, setter));
			buttonsPanel.add(getRGBButton(Color.YELLOW, setter));
			buttonsPanel.add(getRGBButton(new Color(255, 0, 255), setter));
			buttonsPanel.add(getRGBButton(Color.BLACK, setter));
			buttonsPanel.add(getRGBButton(Color.WHITE, setter));
			add(buttonsPanel);
			previewColorPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			// Fixes the preview as a strip 190 pixels wide and 10 pixels high.
			previewColorPanel.setPreferredSize(new Dimension(190, 10));
			add(previewColorPanel);
		}
		
		public void set(final Color c) {
			previewColorPanel.setBackground(c);
		}
		
		@Override
		public void adjust() {
			previewColorPanel.setBackground(valSupplier.get());
		}
		
		/**
		 * Builds a text-less button filled with the preset colour; a click passes that exact
		 * colour to the setter.
		 */
		private static JButton getRGBButton(final Color color, final Consumer<Color> setter) {
			final JButton b = new JButton(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setter.accept(color);
				}
			});
			b.setBorder(BorderFactory.createEmptyBorder(10, 11, 8, 11));
			b.setBackground(color);
			return b;
		}
	}
}
