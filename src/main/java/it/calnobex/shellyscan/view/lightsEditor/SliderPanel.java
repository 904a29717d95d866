/*
 * Binds one slider to a device value: the constructor and adjust read the value through
 * valSupplier, and user moves reach the device through setter. The adjusting flag makes the change
 * listener ignore the setValue done by adjust, so reloading never sends a value back.
 */
package it.calnobex.shellyscan.view.lightsEditor;

import java.awt.BorderLayout;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Caption, slider and current value with its unit. While the knob is dragged only the value shown
 * and the preview follow it; the setter gets the value when the user lets go or uses the keyboard.
 */
public class SliderPanel extends JPanel implements AdjustableControl {
	private static final long serialVersionUID = 1L;
	private final JSlider slider;
	private final JLabel valueLabel = new JLabel();
	private final IntSupplier valSupplier;
	private final String unit;
	/** True while adjust() loads the slider, so the loaded value is not sent back to the device. */
	private boolean adjusting;

	public SliderPanel(final int min, final int max, final IntSupplier valSupplier, final String unit, final String caption, final IntConsumer setter) {
		this(min, max, valSupplier, unit, caption, setter, null);
	}

	/**
	 * @param preview gets each value while the knob is dragged; may be null
	 */
	public SliderPanel(final int min, final int max, final IntSupplier valSupplier, final String unit, final String caption, final IntConsumer setter,
			final IntConsumer preview) {
		super(new BorderLayout(6, 0));
		setOpaque(false);
		this.valSupplier = valSupplier;
		this.unit = unit;
		slider = new JSlider(min, max);
		slider.setOpaque(false);
		// Setting the value the slider already has fires no event, so only real changes arrive
		// here.
		slider.addChangeListener(e -> {
			if(adjusting) {
				return;
			}
			valueLabel.setText(slider.getValue() + unit);
			// A keyboard step, or a setValue outside a drag, is final and goes straight to setter.
			// A drag from 60 to 30 previews each step and sends only 30, when
			// setValueIsAdjusting(false) fires the last event.
			if(!slider.getValueIsAdjusting()) {
				setter.accept(slider.getValue());
			} else if(preview != null) {
				preview.accept(slider.getValue());
			}
		});
		add(new JLabel(caption), BorderLayout.NORTH);
		add(slider, BorderLayout.CENTER);
		add(valueLabel, BorderLayout.EAST);
		adjust();
	}

	@Override
	public void adjust() {
		adjusting = true;
		final int val = valSupplier.getAsInt();
		slider.setValue(val);
		valueLabel.setText(val + unit);
		adjusting = false;
	}
}
