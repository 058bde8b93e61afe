/*
 * Stand-in for the billing server behind https://play.gamestore.example, which can't be had here.
 * It follows the SDK's wire protocol (api/v1.1) on 127.0.0.1:443, started in-process, once per JVM,
 * by the tests and the example. It makes the app's key pair and its own at start, checks every
 * request's signature, keeps orders in memory and serves their QR images. Orders stay unpaid:
 * only a test's own call to markPaid pays one.
 */
package gamestore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talsavia.pdk.api.TokenHasher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
	private static final String HOST = "https://play.gamestore.example/";
	private static final String[][] CATALOGUE = { { "coins100", "100 coins", "6.00" },
			{ "coins500", "500 coins", "25.00" }, { "vip30", "VIP for 30 days", "30.00" } };
	private static BillingServer instance;

	/** For PtFacade.init: the app's private key (signKey) and this server's public key (verifyKey). */
	public final String appPrivateKey;
	public final String serverPublicKey;
	private final KeyPair app;
	private final KeyPair server;
	private final Map<String, JSONObject> orders = new LinkedHashMap<>();
	private String lastOrder;

	public static synchronized BillingServer start() throws Exception {
		if (instance == null) {
			instance = new BillingServer();
		}
		return instance;
	}

	private BillingServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		app = generator.generateKeyPair();
		server = generator.generateKeyPair();
		appPrivateKey = Base64.getEncoder().encodeToString(app.getPrivate().getEncoded());
		serverPublicKey = Base64.getEncoder().encodeToString(server.getPublic().getEncoded());

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	/** The order made last, or null. */
	public synchronized String lastOrder() {
		return lastOrder;
	}

	/** Pays an order, as its buyer would; false when there is no such order. */
	public synchronized boolean markPaid(String orderId) {
		JSONObject order = orders.get(orderId);
		if (order == null) {
			return false;
		}
		put(order, "status", 2, "pay_time", String.valueOf(System.currentTimeMillis()));
		return true;
	}

	private synchronized void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/qr/")) {
				sendQr(exchange, path.substring(4));
				return;
			}
			String form = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Map<String, String> p = new TreeMap<>();
			for (String pair : (form == null ? "" : form).split("&")) {
				String[] nv = pair.split("=", 2);
				if (nv.length == 2) {
					p.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
				}
			}
			String sign = p.remove("sign");
			p.remove("sign_type");
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(app.getPublic());
			check.update(join(p).getBytes(StandardCharsets.UTF_8));
			if (sign == null || !check.verify(Base64.getMimeDecoder().decode(sign))) {
				sendError(exchange, 400, "bad signature");
				return;
			}
			String serial = p.get("serial");
			String user = UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)).toString();
			switch (path) {
			case "/api/v1.1/user/info/":
				send(exchange, 200, signed(put(new JSONObject(), "uuid", user, "user_name",
						"tv-" + serial, "nickname", "Player " + TokenHasher.hash(serial))));
				break;
			case "/api/v1.1/product/list/":
				JSONArray products = new JSONArray();
				for (String[] product : CATALOGUE) {
					products.put(put(new JSONObject(), "product_id", product[0], "name", product[1],
							"price", product[2]));
				}
				send(exchange, 200, put(new JSONObject(), "products", products));
				break;
			case "/api/v1.1/order/create/":
				createOrder(exchange, p, user);
				break;
			case "/api/v1.1/order/query/":
				JSONObject order = orders.get(p.get("order_id"));
				if (order == null || !serial.equals(order.getString("serial"))) {
					sendError(exchange, 400, "unknown order");
				} else {
					send(exchange, 200, signed(copy(order, true)));
				}
				break;
			case "/api/v1.1/order/list/":
				JSONArray paid = new JSONArray();
				for (JSONObject each : orders.values()) {
					if (serial.equals(each.getString("serial")) && each.getInt("status") == 2) {
						paid.put(signed(copy(each, false)));
					}
				}
				if (paid.length() == 0) {
					sendError(exchange, 403, "no paid order");
				} else {
					send(exchange, 200, put(new JSONObject(), "orders", paid));
				}
				break;
			default:
				sendError(exchange, 404, "no such call");
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private void createOrder(HttpExchange exchange, Map<String, String> p, String user) throws Exception {
		String[] product = null;
		for (String[] each : CATALOGUE) {
			product = each[0].equals(p.get("product_id")) ? each : product;
		}
		int count = Integer.parseInt(p.get("count"));
		if (product == null) {
			sendError(exchange, 400, "unknown product");
			return;
		}
		if (count < 1) {
			sendError(exchange, 400, "count below 1");
			return;
		}
		String id = "O" + (orders.size() + 1001) + "-"
				+ TokenHasher.hash(p.get("timestamp") + p.get("serial"));
		String amount = new BigDecimal(product[2]).multiply(new BigDecimal(count)).toPlainString();
		String payUrl;
		switch (String.valueOf(p.get("profile"))) {
		case "putao":
			payUrl = HOST + "qr/" + id + "/1.png|" + HOST + "qr/" + id + "/2.png";
			break;
		case "damai":
			payUrl = put(new JSONObject(), "cash_amt", amount, "product_name", product[1],
					"charging_name", product[1] + " x " + count, "charging_duration", "0",
					"partner_id", p.get("app"), "token", p.get("token"), "append_attr", id).toString();
			break;
		case "chuangwei":
			payUrl = put(new JSONObject(), "appcode", p.get("app"), "product_name", product[1],
					"product_type", "consumable", "trade_id", id, "amount", amount,
					"special_type", "0").toString();
			break;
		default:
			sendError(exchange, 400, "unknown profile");
			return;
		}
		String uuid = p.get("uuid");
		orders.put(id, put(new JSONObject(), "order_id", id, "uuid", uuid == null ? user : uuid,
				"app", p.get("app"), "product_id", product[0], "product_name", product[1],
				"price", product[2], "count", count, "create_time", p.get("timestamp"), "status", 1,
				"pay_time", "", "serial", p.get("serial")));
		lastOrder = id;
		send(exchange, 200, signed(put(new JSONObject(), "order_id", id, "pay_url", payUrl)));
	}

	/** A QR code of the order's pay link, as PNG: qr/ORDER/1.png or qr/ORDER/2.png. */
	private void sendQr(HttpExchange exchange, String name) throws Exception {
		String[] parts = name.split("/");
		if (parts.length != 2 || !orders.containsKey(parts[0])) {
			sendError(exchange, 404, "no such image");
			return;
		}
		BitMatrix matrix = new QRCodeWriter().encode(HOST + "pay/" + parts[0] + "?via="
				+ parts[1].replace(".png", ""), BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private static JSONObject put(JSONObject json, Object... namesAndValues) {
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				json.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	/** An order as the SDK sees it: without the serial, and with the status only where asked. */
	private static JSONObject copy(JSONObject order, boolean withStatus) throws Exception {
		JSONObject reply = new JSONObject(order.toString());
		reply.remove("serial");
		if (!withStatus) {
			reply.remove("status");
		}
		return reply;
	}

	/** Signs every field but sign, sorted by name as name=value joined by &. */
	private JSONObject signed(JSONObject reply) throws Exception {
		Map<String, String> fields = new TreeMap<>();
		for (Iterator<String> names = reply.keys(); names.hasNext();) {
			String name = names.next();
			fields.put(name, String.valueOf(reply.get(name)));
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(server.getPrivate());
		signer.update(join(fields).getBytes(StandardCharsets.UTF_8));
		return reply.put("sign", Base64.getEncoder().encodeToString(signer.sign()));
	}

	private static String join(Map<String, String> sorted) {
		ArrayList<String> pairs = new ArrayList<>();
		sorted.forEach((name, value) -> pairs.add(name + "=" + value));
		return String.join("&", pairs);
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws Exception {
		send(exchange, status, put(new JSONObject(), "code", String.valueOf(status), "message", message));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
