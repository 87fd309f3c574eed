/*
 * Stand-in for the remote services the library calls, which these machines cannot reach: Xero
 * (login.xero.com, identity.xero.com, api.xero.com), Salesforce (login.salesforce.com and the
 * instance_url it answers), QuickBooks Online (oauth.platform.intuit.com and its API host) and
 * Zoho Books / Invoice (books.zoho.com, invoice.zoho.com). One HTTPS server on the loopback
 * address, port 443: stubs/hosts points those names at it (jdk.net.hosts.file) and
 * stubs/standin.p12 holds its certificate (javax.net.ssl.keyStore, and the callers' trustStore).
 * Its clients, users, organisations and invoices come from the JSON data file named when it
 * starts; the codes and tokens it issues are kept in memory and checked on every call.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServiceStandIn {

	private final JSONObject data;
	/** authorization code, access token or refresh token: the client or user it was issued to */
	private final HashMap<String, JSONObject> codes = new HashMap<>();
	private final HashMap<String, JSONObject> tokens = new HashMap<>();
	private final HashMap<String, JSONObject> refreshTokens = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start(args[0]);
	}

	public static HttpsServer start(String dataFile) throws Exception {
		ServiceStandIn standIn = new ServiceStandIn(new JSONObject(Files.readString(Path.of(dataFile))));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "application/json", new JSONObject().put("error", e.toString()).toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	ServiceStandIn(JSONObject data) {
		this.data = data;
		for (JSONObject client : list("clients")) {
			if (client.has("refresh_token")) {
				refreshTokens.put(client.getString("refresh_token"), client);
			}
			if (client.has("access_token")) {
				tokens.put(client.getString("access_token"), client);
			}
		}
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		Map<String, String> params = new HashMap<>(query);
		params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Matcher m;
		if (path.equals("/identity/connect/authorize")) {
			JSONObject client = find("clients", "id", params.get("client_id"));
			if (client == null || !client.optString("redirect_uri").equals(params.get("redirect_uri"))) {
				error(ex, 400, "invalid_client");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, client);
			// No login or consent page is shown: the code is issued and the browser is sent back
			// at once, whereas the real authorize endpoint first has the user sign in and pick the
			// organisations to connect.
			ex.getResponseHeaders().set("Location", client.getString("redirect_uri") + "?code=" + code + "&state=" + params.getOrDefault("state", ""));
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.equals("/connect/token") || path.equals("/oauth2/v1/tokens/bearer")) {
			String basic = ex.getRequestHeaders().getFirst("Authorization");
			if (basic != null && basic.startsWith("Basic ")) {
				String[] idSecret = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				params.put("client_id", idSecret[0]);
				params.put("client_secret", idSecret.length > 1 ? idSecret[1] : "");
			}
			JSONObject client = find("clients", "id", params.get("client_id"));
			if (client == null || !client.optString("secret").equals(params.get("client_secret"))) {
				error(ex, 400, "invalid_client");
			} else if ("authorization_code".equals(params.get("grant_type")) && codes.get(params.get("code")) == client
					&& client.getString("redirect_uri").equals(params.get("redirect_uri"))) {
				codes.remove(params.get("code"));
				sendJSON(ex, 200, issue(client));
			} else if ("refresh_token".equals(params.get("grant_type")) && refreshTokens.get(params.get("refresh_token")) == client) {
				refreshTokens.remove(params.get("refresh_token"));
				sendJSON(ex, 200, issue(client));
			} else {
				error(ex, 400, "invalid_grant");
			}
		} else if (path.equals("/services/oauth2/token")) {
			JSONObject client = find("clients", "id", params.get("client_id"));
			JSONObject user = find("users", "name", params.get("username"));
			if (client == null || !client.optString("secret").equals(params.get("client_secret")) || user == null
					|| !(user.getString("password") + user.getString("security_token")).equals(params.get("password"))) {
				sendJSON(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "authentication failure"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			JSONObject org = find("orgs", "id", user.getJSONArray("orgs").getString(0));
			// Salesforce's real answer to this password grant also carries id, issued_at and
			// signature, but only these three fields come back here.
			sendJSON(ex, 200, new JSONObject().put("access_token", token).put("instance_url", org.getString("instance_url")).put("token_type", "Bearer"));
		} else {
			JSONObject grant = grant(ex, query);
			if (grant == null) {
				error(ex, 401, "invalid_token");
			} else if (path.equals("/connections")) {
				JSONArray connections = new JSONArray();
				for (Object orgId : grant.getJSONArray("orgs")) {
					JSONObject org = find("orgs", "id", (String) orgId);
					// Real Xero connections also carry authEventId, createdDateUtc and
					// updatedDateUtc, which are left out here; the id is a name-based UUID of the
					// tenant, so it stays the same on every call.
					connections.put(new JSONObject().put("id", UUID.nameUUIDFromBytes(((String) orgId).getBytes())).put("tenantId", orgId)
							.put("tenantType", "ORGANISATION").put("tenantName", org.getString("Name")));
				}
				sendJSON(ex, 200, connections);
			} else if (path.equals("/services/data/v42.0/query")) {
				// Only the field list and the object name are read: any WHERE, ORDER BY or LIMIT
				// is ignored, and the records lack the attributes object that Salesforce adds to
				// each one.
				m = Pattern.compile("(?i)select\\s+(.+?)\\s+from\\s+(\\w+)").matcher(params.getOrDefault("q", ""));
				if (!m.find()) {
					error(ex, 400, "MALFORMED_QUERY");
					return;
				}
				JSONObject org = find("orgs", "id", grant.getJSONArray("orgs").getString(0));
				JSONArray records = m.group(2).equals("Organization") ? new JSONArray().put(org) : org.getJSONObject("records").optJSONArray(m.group(2), new JSONArray());
				JSONArray answer = new JSONArray();
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = new JSONObject();
					for (String field : m.group(1).split(",")) {
						record.put(field.trim(), records.getJSONObject(i).opt(field.trim()));
					}
					answer.put(record);
				}
				sendJSON(ex, 200, new JSONObject().put("totalSize", answer.length()).put("done", true).put("records", answer));
			} else if (path.equals("/api.xro/2.0/Organisations")) {
				String tenant = ex.getRequestHeaders().getFirst("Xero-tenant-id");
				if (allowed(ex, grant, tenant)) {
					sendJSON(ex, 200, new JSONObject().put("Organisations", new JSONArray().put(find("orgs", "id", tenant))));
				}
			} else if ((m = Pattern.compile("/api.xro/2.0/Invoices/([^/]+)").matcher(path)).matches()) {
				// Xero answers this path with JSON unless the request asks for application/pdf,
				// but here a PDF comes back whatever the Accept header says.
				sendInvoice(ex, grant, ex.getRequestHeaders().getFirst("Xero-tenant-id"), m.group(1));
			} else if ((m = Pattern.compile("/v3/company/([^/]+)/invoice/([^/]+)/pdf").matcher(path)).matches()) {
				sendInvoice(ex, grant, m.group(1), m.group(2));
			} else if ((m = Pattern.compile("/api/v3/invoices/([^/]+)").matcher(path)).matches()) {
				// Zoho Books and Invoice answer this path with JSON unless accept=pdf is asked
				// for, but this code always gives a PDF.
				sendInvoice(ex, grant, params.get("organization_id"), m.group(1));
			} else {
				error(ex, 404, "not_found");
			}
		}
	}

	private JSONObject issue(JSONObject client) {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		tokens.put(access, client);
		refreshTokens.put(refresh, client);
		// The expiry figures are only echoed: nothing here ever expires a token, whereas the real
		// services refuse an access token once its expires_in has run out.
		return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer")
				.put("expires_in", 1800).put("x_refresh_token_expires_in", 8726400);
	}

	/** The client or user the request's token, or its OAuth 1 signature, stands for. */
	private JSONObject grant(HttpExchange ex, Map<String, String> query) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			return null;
		}
		if (!auth.contains("oauth_signature=")) {
			return tokens.get(auth.substring(auth.indexOf(' ') + 1));
		}
		TreeMap<String, String> params = new TreeMap<>(query);
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		String signature = params.remove("oauth_signature");
		params.remove("realm");
		JSONObject client = find("clients", "id", params.get("oauth_consumer_key"));
		if (client == null || !client.optString("oauth1_token").equals(params.get("oauth_token"))) {
			return null;
		}
		StringJoiner normalized = new StringJoiner("&");
		params.forEach((name, value) -> normalized.add(percent(name) + "=" + percent(value)));
		String url = "https://" + ex.getRequestHeaders().getFirst("Host").toLowerCase().replace(":443", "") + ex.getRequestURI().getRawPath();
		String base = ex.getRequestMethod() + "&" + percent(url) + "&" + percent(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((percent(client.getString("secret")) + "&" + percent(client.getString("oauth1_token_secret"))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature) ? client : null;
	}

	private boolean allowed(HttpExchange ex, JSONObject grant, String org) throws Exception {
		if (org == null || !grant.getJSONArray("orgs").toList().contains(org)) {
			error(ex, 403, "organisation not connected");
			return false;
		}
		return true;
	}

	/** A small PDF made from the invoice's record: its number, customer and total. */
	private void sendInvoice(HttpExchange ex, JSONObject grant, String org, String invoiceId) throws Exception {
		if (!allowed(ex, grant, org)) {
			return;
		}
		JSONObject invoice = find("invoices", "id", invoiceId);
		if (invoice == null || !invoice.getString("org").equals(org)) {
			error(ex, 404, "invoice not found");
			return;
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
				content.newLineAtOffset(72, 720);
				for (String line : new String[] {"Invoice " + invoice.getString("number"), "Customer: " + invoice.getString("customer"), "Total: " + invoice.getString("total")}) {
					content.showText(line);
					content.newLineAtOffset(0, -20);
				}
				content.endText();
			}
			document.save(pdf);
		}
		send(ex, 200, "application/pdf", pdf.toByteArray());
	}

	private List<JSONObject> list(String name) {
		JSONArray array = data.optJSONArray(name, new JSONArray());
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	private JSONObject find(String list, String key, String value) {
		for (JSONObject object : list(list)) {
			if (object.optString(key).equals(value)) {
				return object;
			}
		}
		return null;
	}

	private static Map<String, String> form(String encoded) {
		HashMap<String, String> params = new HashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static String percent(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void error(HttpExchange ex, int status, String error) throws Exception {
		sendJSON(ex, status, new JSONObject().put("error", error));
	}

	private static void sendJSON(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
