/*
 * Drives a real LedstripPanel and Ledstrip against a local device server on a free loopback port,
 * new for each test and stopped after it. Helpers reach the effects combo and the controls panel
 * by their BorderLayout positions, and other widgets by type through nested containers.
 * device.status() reads what the device holds, so each test checks both the widgets and their
 * effect on the device.
 */
package it.calnobex.shellyscan.view.lightsEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.calnobex.shellyscan.controller.UsnaToggleAction;
import it.calnobex.shellyscan.model.device.g4.modules.Ledstrip;
import it.calnobex.shellyscan.view.lightsEditor.LedstripPanel.EffectDescription;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.LedstripDevice;
import tools.jackson.databind.JsonNode;

/**
 * Drives a LedstripPanel on a Ledstrip connected to the stand-in device, which starts on rainbow
 * (speed, reverse, palette), switched on, at brightness 60 with the ocean palette.
 */
class LedstripPanelTest {
	private LedstripDevice device;
	private Ledstrip light;
	private LedstripPanel panel;

	@BeforeEach
	void open() throws IOException {
		// Port 0 lets the system pick a free port, which port() then reports.
		device = new LedstripDevice(0);
		light = new Ledstrip("localhost:" + device.port());
		panel = new LedstripPanel(light);
	}

	@AfterEach
	void close() {
		device.stop();
	}

	/**
	 * Searches depth-first, parent before its children; every Swing component is a Container, so
	 * buttons and combos are searched too.
	 */
	private static <T> List<T> find(final Container parent, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		for(Component c : parent.getComponents()) {
			if(type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if(c instanceof Container child) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private JsonNode status() {
		return device.status();
	}

	private Component part(final String position) {
		return ((BorderLayout) panel.getLayout()).getLayoutComponent(position);
	}

	private JPanel controls() {
		return (JPanel) part(BorderLayout.CENTER);
	}

	private List<String> controlTypes() {
		return Arrays.stream(controls().getComponents()).map(c -> c.getClass().getSimpleName()).toList();
	}

	@SuppressWarnings("unchecked")
	private JComboBox<EffectDescription> effects() {
		return (JComboBox<EffectDescription>) part(BorderLayout.NORTH);
	}

	private JButton switchButton() {
		return find(panel, JButton.class).stream().filter(b -> b.getAction() instanceof UsnaToggleAction).findFirst().orElseThrow();
	}

	private boolean switchShowsOn() {
		// An ImageIcon made from a URL takes the URL text as its description, so the file name
		// shows which icon is on the button.
		return ((ImageIcon) switchButton().getIcon()).getDescription().endsWith("StandbyOn24.png");
	}

	/**
	 * Chooses blink, clicks a preset button of its main (0) or background (1) colour panel and
	 * returns that panel's preview colour.
	 */
	private Color clickPreset(final int colorsPanel, final Color colour) {
		effects().setSelectedItem(new EffectDescription("blink"));
		final Container colours = (Container) Arrays.stream(controls().getComponents())
				.filter(c -> c.getClass().getSimpleName().equals("ColorsPanel")).toList().get(colorsPanel);
		find(colours, JButton.class).stream().filter(b -> b.getBackground().equals(colour)).findFirst().orElseThrow().doClick();
		// Component 1 of a ColorsPanel is taken as its preview swatch.
		return colours.getComponent(1).getBackground();
	}

	@Test
	void opensWithSortedEffectsAndTheCurrentEffectsControls() {
		final JComboBox<EffectDescription> combo = effects();
		final List<EffectDescription> listed = IntStream.range(0, combo.getItemCount()).mapToObj(combo::getItemAt).toList();
		// Effects active in the device config (solid, rainbow, fire) come first and the others
		// after, each group sorted by display name.
		assertEquals(List.of("Fire", "Rainbow", "Solid", "Blink", "Static", "VU meter"), listed.stream().map(Object::toString).toList());
		// Only vu_meter lists an audio control, so only the last entry is a sound effect.
		assertEquals(List.of(false, false, false, false, false, true), listed.stream().map(EffectDescription::sound).toList());
		assertEquals("rainbow", ((EffectDescription) combo.getSelectedItem()).key());
		// A brightness slider comes first, then rainbow's speed, reverse and palette controls in
		// the catalogue's order.
		assertEquals(List.of("SliderPanel", "SliderPanel", "BooleanPanel", "PalettePanel"), controlTypes());
		assertEquals(List.of("Brightness", "Speed"),
				find(controls(), SliderPanel.class).stream().map(s -> ((JLabel) s.getComponent(0)).getText()).toList());
	}

	@Test
	void choosingAnEffectSetsItAndRebuildsTheControls() throws IOException {
		final JComboBox<?> oldPalettes = find(controls(), JComboBox.class).get(0);
		effects().setSelectedItem(new EffectDescription("blink"));
		assertEquals("blink", status().get("effect").asString());
		// For blink: brightness and speed, then, for rgb and again for bg_rgb, a caption, three
		// sliders and a colours panel.
		assertEquals(List.of("SliderPanel", "SliderPanel", "JLabel", "SliderPanel", "SliderPanel", "SliderPanel", "ColorsPanel",
				"JLabel", "SliderPanel", "SliderPanel", "SliderPanel", "ColorsPanel"), controlTypes());
		// The removed palette control is no longer refreshed, so it sends nothing to the device.
		light.setPalette("lava");
		panel.change(true);
		// Ocean was the device palette when that combo was built; lava would show if the combo had
		// been adjusted.
		assertEquals("Ocean", oldPalettes.getSelectedItem().toString());
	}

	@Test
	void switchButtonTogglesTheDevice() {
		assertTrue(switchShowsOn());
		// doClick runs the action on this thread, so the device is toggled before the next line
		// reads it.
		switchButton().doClick();
		assertFalse(status().get("on").asBoolean());
		assertFalse(switchShowsOn());
	}

	@Test
	void changeFromACallerSwitchesTheDevice() throws IOException {
		panel.change(false);
		assertFalse(status().get("on").asBoolean());
		assertFalse(switchShowsOn());
		panel.change(true);
		assertTrue(status().get("on").asBoolean());
		assertTrue(switchShowsOn());
	}

	@Test
	void slidersSetTheDeviceWhenLetGo() {
		final List<JSlider> sliders = find(controls(), JSlider.class);
		// While valueIsAdjusting is true the move counts as a drag, so the device keeps 60 until
		// release.
		sliders.get(0).setValueIsAdjusting(true);
		sliders.get(0).setValue(30);
		assertEquals(60, status().get("brightness").asInt());
		sliders.get(0).setValueIsAdjusting(false);
		assertEquals(30, status().get("brightness").asInt());
		// Outside a drag a setValue is final, so speed 80 is sent at once.
		sliders.get(1).setValue(80);
		assertEquals(80, status().get("speed").asInt());
	}

	@Test
	void presetButtonSetsTheMainColour() {
		assertEquals(Color.GREEN, clickPreset(0, Color.GREEN));
		// Color.GREEN is (0,255,0), sent as the rgb array.
		assertEquals("[0,255,0]", status().get("rgb").toString());
	}

	@Test
	void presetButtonSetsTheBackgroundColour() {
		assertEquals(Color.BLUE, clickPreset(1, Color.BLUE));
		assertEquals("[0,0,255]", status().get("bg_rgb").toString());
	}

	@Test
	void reverseBoxSetsTheDevice() {
		find(controls(), JCheckBox.class).get(0).doClick();
		assertTrue(status().get("reverse").asBoolean());
	}

	@Test
	void paletteComboShowsAndSetsTheDevicesPalette() {
		final JComboBox<?> palettes = find(controls(), JComboBox.class).get(0);
		assertEquals("Ocean", palettes.getSelectedItem().toString());
		// Index 2 is lava in the device's palette order: default, ocean, lava, forest.
		palettes.setSelectedIndex(2);
		assertEquals("lava", status().get("palette").asString());
	}

	@Test
	void errorReplyBecomesIOException() {
		// The device rejects the unknown effect key with an error reply whose message names the
		// field.
		final IOException e = assertThrows(IOException.class, () -> light.setEffect("nope"));
		assertTrue(e.getMessage().contains("effect"), e.getMessage());
		// A rejected Set changes nothing on the device.
		assertEquals("rainbow", status().get("effect").asString());
	}

	@Test
	void movedSliderFallsBackWhenTheDeviceIsGone() {
		// Once the server is stopped, the Set for 10 fails, and the panel is expected to put the
		// slider back to the last brightness read, 60.
		device.stop();
		final JSlider brightness = find(controls(), JSlider.class).get(0);
		brightness.setValue(10);
		assertEquals(60, brightness.getValue());
	}
}
