// Stand-in for the networked light device, which is not on these machines: a small HTTP server on
// this machine that answers the device's JSON-RPC calls for its LED strip on POST /rpc, keeps the
// status in memory and applies what Set and Toggle send.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public class LedstripDevice {
	private static final JsonMapper JSON = new JsonMapper();
	private static final String CATALOGUE = """
			{"effects": [
				{"key": "solid", "name": "Solid", "controls": ["rgb"]},
				{"key": "blink", "name": "Blink", "controls": ["speed", "rgb", "bg_rgb"]},
				{"key": "rainbow", "name": "Rainbow", "controls": ["speed", "reverse", "palette"]},
				{"key": "fire", "name": "Fire", "controls": ["speed", "intensity", "palette"]},
				{"key": "vu_meter", "name": "VU meter", "controls": ["audio", "intensity", "rgb", "reverse"]},
				{"key": "static", "name": "Static", "controls": []}],
			"palettes": [
				{"key": "default", "name": "Default"}, {"key": "ocean", "name": "Ocean"},
				{"key": "lava", "name": "Lava"}, {"key": "forest", "name": "Forest"}],
			"config": {"effects": ["solid", "rainbow", "fire"]},
			"status": {"on": true, "brightness": 60, "rgb": [255, 120, 0], "bg_rgb": [0, 0, 40], "effect": "rainbow",
				"speed": 50, "intensity": 70, "reverse": false, "palette": "ocean"}}
			""";
	private final JsonNode catalogue = JSON.readTree(CATALOGUE);
	private final ObjectNode status = (ObjectNode) catalogue.get("status");
	private final HttpServer server;

	/**
	 * Starts answering on the loopback address; port 0 takes a free one.
	 */
	public LedstripDevice(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rpc", this::handle);
		server.start();
	}

	public static void main(final String[] args) throws IOException {
		final LedstripDevice device = new LedstripDevice(Integer.parseInt(args[0]));
		System.out.println("Stand-in LED strip device on localhost:" + device.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return a copy of the status the device holds now
	 */
	public synchronized JsonNode status() {
		return status.deepCopy();
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final JsonNode request = JSON.readTree(exchange.getRequestBody());
		final ObjectNode reply = JSON.createObjectNode().set("id", request.get("id"));
		try {
			reply.set("result", answer(request.path("method").asString(""), request.path("params")));
		} catch(IllegalArgumentException e) {
			reply.putObject("error").put("code", -103).put("message", e.getMessage());
		}
		final byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JsonNode answer(final String method, final JsonNode params) {
		return switch(method) {
			case "LedStrip.GetStatus" -> status.deepCopy();
			case "LedStrip.GetConfig" -> catalogue.get("config");
			case "LedStrip.ListAllEffects" -> JSON.createObjectNode().set("effects", catalogue.get("effects"));
			case "LedStrip.ListAllPalettes" -> JSON.createObjectNode().set("palettes", catalogue.get("palettes"));
			case "LedStrip.Toggle" -> {
				final boolean wasOn = status.get("on").asBoolean();
				status.put("on", !wasOn);
				yield JSON.createObjectNode().put("was_on", wasOn);
			}
			case "LedStrip.Set" -> {
				set(params);
				yield JSON.createObjectNode();
			}
			default -> throw new IllegalArgumentException("No handler for " + method);
		};
	}

	/**
	 * Applies every value of a Set, or none when one of them is unknown or out of range.
	 */
	private void set(final JsonNode params) {
		final ObjectNode changes = JSON.createObjectNode();
		for(Map.Entry<String, JsonNode> param : params.properties()) {
			final String name = param.getKey();
			final JsonNode value = param.getValue();
			final boolean valid = switch(name) {
				case "id" -> true;
				case "on", "reverse" -> value.isBoolean();
				case "brightness", "speed", "intensity" -> inRange(value, 100);
				case "rgb", "bg_rgb" -> value.isArray() && value.size() == 3 && value.valueStream().allMatch(part -> inRange(part, 255));
				case "effect" -> hasKey("effects", value);
				case "palette" -> hasKey("palettes", value);
				default -> false;
			};
			if(!valid) {
				throw new IllegalArgumentException("Invalid " + name + ": " + value);
			}
			if(!"id".equals(name)) {
				changes.set(name, value);
			}
		}
		status.setAll(changes);
	}

	private static boolean inRange(final JsonNode value, final int max) {
		return value.isInt() && value.intValue() >= 0 && value.intValue() <= max;
	}

	private boolean hasKey(final String list, final JsonNode key) {
		return catalogue.get(list).valueStream().anyMatch(item -> item.get("key").equals(key));
	}
}
