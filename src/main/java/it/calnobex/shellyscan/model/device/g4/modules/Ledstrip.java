package it.calnobex.shellyscan.model.device.g4.modules;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The LED strip, component 0 of a networked light device, reached by JSON-RPC over HTTP. Getters
 * read the status last read; each command reads it again.
 */
public class Ledstrip {
	private static final JsonMapper JSON = new JsonMapper();
	private final HttpClient client = HttpClient.newHttpClient();
	private final URI uri;
	/**
	 * Counts requests so that each carries a new id; the first is 1.
	 */
	private int callId;
	private JsonNode status;

	/**
	 * @param address host or host:port
	 */
	public Ledstrip(final String address) throws IOException {
		uri = URI.create("http://" + address + "/rpc");
		refresh();
	}

	/**
	 * Calls LedStrip.&lt;method&gt; and returns its result; an error reply is thrown with the device's
	 * message.
	 */
	private JsonNode call(final String method, final ObjectNode params) throws IOException {
		// With callId at 4, change(true) sends
		// {"id":5,"method":"LedStrip.Set","params":{"on":true,"id":0}}; params is changed in place
		// to gain the "id" of component 0.
		final ObjectNode request = JSON.createObjectNode().put("id", ++callId).put("method", "LedStrip." + method);
		request.set("params", params.put("id", 0));
		final HttpResponse<String> response;
		try {
			response = client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
					HttpResponse.BodyHandlers.ofString());
		} catch(InterruptedException e) {
			// Catching the exception cleared the interrupt flag, so it is set again for callers up
			// the stack, and the interrupt is reported as this method's IOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(method);
		}
		final JsonNode reply = JSON.readTree(response.body());
		if(reply.has("error")) {
			// The device's message is used when present; an error without one gives, for example,
			// "Set failed".
			throw new IOException(reply.get("error").path("message").asString(method + " failed"));
		}
		return reply.get("result");
	}

	private void refresh() throws IOException {
		status = call("GetStatus", JSON.createObjectNode());
	}

	private void set(final ObjectNode params) throws IOException {
		call("Set", params);
		// Re-reading rather than patching the cached node locally makes the getters show what the
		// device holds, not what was asked.
		refresh();
	}

	private JsonNode query(final String method) {
		try {
			return call(method, JSON.createObjectNode());
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Order matters: the getters read red, green and blue back from indices 0, 1 and 2.
	 */
	private static ArrayNode rgb(final int red, final int green, final int blue) {
		return JSON.createArrayNode().add(red).add(green).add(blue);
	}

	public void change(final boolean on) throws IOException {
		set(JSON.createObjectNode().put("on", on));
	}

	public void toggle() throws IOException {
		// Toggle flips the state on the device, so the new state is known only after the refresh.
		call("Toggle", JSON.createObjectNode());
		refresh();
	}

	public void setBrightness(final int brightness) throws IOException {
		set(JSON.createObjectNode().put("brightness", brightness));
	}

	public void setColor(final int red, final int green, final int blue) throws IOException {
		set(JSON.createObjectNode().set("rgb", rgb(red, green, blue)));
	}

	public void setBGColor(final int red, final int green, final int blue) throws IOException {
		set(JSON.createObjectNode().set("bg_rgb", rgb(red, green, blue)));
	}

	public void setEffect(final String key) throws IOException {
		set(JSON.createObjectNode().put("effect", key));
	}

	public void setSpeed(final int speed) throws IOException {
		set(JSON.createObjectNode().put("speed", speed));
	}

	public void setIntensity(final int intensity) throws IOException {
		set(JSON.createObjectNode().put("intensity", intensity));
	}

	public void setReverse(final boolean reverse) throws IOException {
		set(JSON.createObjectNode().put("reverse", reverse));
	}

	public void setPalette(final String key) throws IOException {
		set(JSON.createObjectNode().put("palette", key));
	}

	public boolean isOn() {
		return status.path("on").asBoolean();
	}

	/**
	 * Brightness bounds are fixed here at 0 to 100, not read from the device.
	 */
	public int getMinBrightness() {
		return 0;
	}

	public int getMaxBrightness() {
		return 100;
	}

	public int getBrightness() {
		return status.path("brightness").asInt();
	}

	public int getRed() {
		// With a status rgb of [255,120,0], the three getters give 255, 120 and 0.
		return status.path("rgb").path(0).asInt();
	}

	public int getGreen() {
		return status.path("rgb").path(1).asInt();
	}

	public int getBlue() {
		return status.path("rgb").path(2).asInt();
	}

	public int getBGRed() {
		return status.path("bg_rgb").path(0).asInt();
	}

	public int getBGGreen() {
		return status.path("bg_rgb").path(1).asInt();
	}

	public int getBGBlue() {
		return status.path("bg_rgb").path(2).asInt();
	}

	public String getEffect() {
		return status.path("effect").asString();
	}

	public int getSpeed() {
		return status.path("speed").asInt();
	}

	public int getIntensity() {
		return status.path("intensity").asInt();
	}

	public boolean getReverse() {
		return status.path("reverse").asBoolean();
	}

	public String getPalette() {
		return status.path("palette").asString();
	}

	/**
	 * @return the keys in the device's effects list
	 */
	public List<String> listActiveEffects() {
		final List<String> keys = new ArrayList<>();
		// GetConfig lists only keys; for example ["solid","rainbow","fire"] yields those three
		// strings in device order.
		query("GetConfig").path("effects").forEach(effect -> keys.add(effect.asString()));
		return keys;
	}

	/**
	 * @return the definition of every effect the device has: {"key","name","controls":[...]}
	 */
	public ArrayNode listAllEffectsDef() {
		// Unlike listActiveEffects, this returns the device's full definitions as a JSON node:
		// every effect, not just the active keys.
		return (ArrayNode) query("ListAllEffects").get("effects");
	}

	/**
	 * @return every palette the device has: {"key","name"}
	 */
	public ArrayNode listAllPalettes() {
		return (ArrayNode) query("ListAllPalettes").get("palettes");
	}
}
