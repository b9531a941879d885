// Stand-in for the taxi company's dispatch server (SmartSrvISAPI.dll verbs, AddressSearchWS, content/, 3-D Secure page).
package standin.dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DispatchServer implements HttpHandler {
	public static String dataDir = "stubs/server/";
	public static String settingsFile = null;
	public static int httpsPort = 443;
	// settings.json: "hello" is the Hello reply; "tariff", "promoCodes", "questions", "fleet" drive the other verbs
	public static JsonObject settings;
	public static volatile boolean offline, blacklisted, authorise3d;

	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneId.of("Europe/London"));
	static final Pattern NUMBERED = Pattern.compile("^(\\d+[A-Za-z]?)\\s+(.*)$");
	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", PHONE = "\\+?[0-9 ]{10,15}";
	static final String[] STATUS_TEXT = {"Unresolved", "Waiting", "On hold", "Accepted", "Arrived", "On board", "Complete", "Cancelled"};
	static final Random random = new Random();
	static JsonArray accounts, addresses;
	static final Map<Integer, User> users = new HashMap<>();
	static final Map<Integer, Job> jobs = new LinkedHashMap<>();
	static final Map<String, String> smsCodes = new HashMap<>();
	static final Set<String> jwts = new HashSet<>();
	static final Map<String, String> quotes = new HashMap<>();
	static final Map<String, JsonObject> received = new HashMap<>();
	static int nextUser, nextJob, nextVoucher;
	static DispatchServer running;

	HttpServer http, https;
	int port;

	static class User {
		int userID, userStatus, badPasswords;
		String name, email, phone, password, session = "";
		JsonObject prefs = new JsonObject();
		List<JsonObject> vouchers = new ArrayList<>();
		Set<String> redeemed = new HashSet<>();
	}

	static class Job {
		int id, userID, status = 1, cancelReason = -1, fleet = -1, priceAvailable, eta = -1, trackMe;
		String uuid, vehicleType, payUrl = "", card = "", expiry = "", authCode = "", pay3d = "";
		JsonObject pickup, dropoff, cardReq;
		JsonArray via;
		double price, lat, lon;
		boolean authorised;
		JsonArray answers;
	}

	// ---- control API ----

	public static synchronized DispatchServer start(int port) {
		if (running != null) return running;
		if (settings == null) reset();
		DispatchServer d = new DispatchServer();
		d.port = port;
		try {
			d.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			d.http.createContext("/", d);
			d.http.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
			s.createContext("/", d);
			s.start();
			d.https = s;
		} catch (Exception e) {
			System.err.println("stand-in dispatch server: no https on port " + httpsPort + ": " + e);
		}
		running = d;
		return d;
	}

	public static synchronized void stop() {
		if (running == null) return;
		running.http.stop(0);
		if (running.https != null) running.https.stop(0);
		running = null;
	}

	public static synchronized void reset() {
		try {
			settings = load(settingsFile != null ? settingsFile : dataDir + "settings.json");
			accounts = load(dataDir + "accounts.json").getAsJsonArray("accounts");
			addresses = load(dataDir + "addresses.json").getAsJsonArray("addresses");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		users.clear();
		jobs.clear();
		smsCodes.clear();
		jwts.clear();
		quotes.clear();
		received.clear();
		offline = blacklisted = authorise3d = false;
		nextUser = 1001;
		nextJob = 5001;
		nextVoucher = 9001;
	}

	public static JsonObject hello() {
		return settings.getAsJsonObject("hello");
	}

	public static synchronized String smsCode(String phone) {
		return smsCodes.get(phone.trim());
	}

	public static synchronized void expireSessions() {
		for (User u : users.values())
			if (!u.session.isEmpty()) u.session = UUID.randomUUID().toString();
	}

	public static synchronized void staleJwt() {
		jwts.clear();
	}

	public static synchronized void staleQuotes() {
		quotes.clear();
	}

	// the last request of a verb (lower-case name) that reached the server
	public static synchronized JsonObject lastRequest(String verb) {
		return received.get(verb);
	}

	public static void main(String[] args) {
		if (args.length > 1) settingsFile = args[1];
		DispatchServer d = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("stand-in dispatch server on http port " + d.port + (d.https != null ? ", https port " + httpsPort : ""));
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), lower = path.toLowerCase();
			String query = ex.getRequestURI().getRawQuery();
			if (lower.startsWith("/smartserver/content/")) {
				content(ex, path.substring("/smartserver/content/".length()));
				return;
			}
			if (lower.startsWith("/smartserver/pay3d")) {
				send(ex, 200, "text/html; charset=utf-8", payPage(query).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (lower.startsWith("/smartserver/receipt")) {
				send(ex, 200, "text/html; charset=utf-8", receiptPage(query).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (lower.startsWith("/smartserver/3dsreturn")) {
				send(ex, 200, "text/html; charset=utf-8", "<html><body>Payment finished.</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			boolean address = lower.startsWith("/addresssearchws");
			if (!address && !lower.startsWith("/smartserver/smartsrvisapi.dll")) {
				send(ex, 404, null, new byte[0]);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (address) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				synchronized (DispatchServer.class) {
					if (auth == null || !jwts.contains(auth.replaceFirst("^Bearer ", ""))) {
						send(ex, 403, null, new byte[0]);
						return;
					}
				}
			}
			JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			JsonElement reply = verb(query == null ? "" : query.toLowerCase(), req);
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
		ex.close();
	}

	static void content(HttpExchange ex, String file) throws IOException {
		String shortcuts = s(hello(), "addressShortcutFilename");
		if (!shortcuts.isEmpty() && file.equalsIgnoreCase(shortcuts)) {
			send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(Paths.get(dataDir, shortcuts)));
			return;
		}
		for (JsonElement e : hello().getAsJsonArray("vehicleImages"))
			if (file.equalsIgnoreCase(e.getAsString())) {
				send(ex, 200, "image/png", PNG);
				return;
			}
		send(ex, 404, null, new byte[0]);
	}

	static synchronized JsonElement verb(String verb, JsonObject r) {
		received.put(verb, r);
		if (offline) {
			JsonObject o = new JsonObject();
			o.addProperty("access", 1);
			o.addProperty("offlineMessage", s(hello(), "offlineMessage"));
			return o;
		}
		switch (verb) {
		case "hello": return hello(r);
		case "register": return register(r);
		case "credentials": return credentials(r);
		case "vouchers": return vouchers(r);
		case "search": return textMatch(s(r, "address"), r, i(r, "matchlimit"), "match");
		case "match": return textMatch(s(r, "match"), r, i(r, "max"), "results");
		case "locate": return locate(r);
		case "location": return location(r);
		case "book": return book(r);
		case "cancel": return cancel(r);
		case "jobstatus": return jobStatus(r);
		case "resolvestatus": return resolveStatus(r);
		case "trackme": return trackMe(r);
		case "showfree": return showFree(r);
		case "feedback": return feedback(r);
		default: return error("Unknown request " + verb);
		}
	}

	// ---- users ----

	static JsonObject hello(JsonObject r) {
		JsonObject h = hello().deepCopy();
		User u = users.get(i(r, "userID"));
		String session = s(r, "session");
		JsonObject acc = obj(r, "user") != null ? account(obj(r, "user")) : null;
		int access = 0;
		if (blacklisted)
			access = 3;
		else if (!session.isEmpty() && (u == null || !session.equals(u.session)))
			access = 5;
		else if (u != null && u.userStatus != 3)
			access = 4;
		else if (obj(r, "user") != null && acc == null) access = 2;
		h.addProperty("access", access);
		if (acc != null) h.add("references", acc.get("references"));
		h.addProperty("session", u != null && access == 0 ? u.session : "");
		String jwt = "standin." + UUID.randomUUID();
		jwts.add(jwt);
		h.addProperty("jwt", jwt);
		return h;
	}

	static JsonObject register(JsonObject r) {
		int phase = i(r, "phase");
		JsonObject o = new JsonObject();
		o.addProperty("phase", phase);
		if (blacklisted) return regError(o, 8);
		User u = users.get(i(r, "userID"));
		String email = s(r, "email").trim(), phone = s(r, "phone").trim();
		switch (phase) {
		case 0:
			if (!email.matches(EMAIL)) return regError(o, 7);
			if (!phone.matches(PHONE)) return regError(o, 6);
			if (u == null || u.userStatus != 2) u = new User();	// an unverified user sending his details again keeps his userID
			if (find(email) != null && find(email) != u) return regError(o, 4);
			if (find(phone) != null && find(phone) != u) return regError(o, 3);
			if (u.userID == 0) u.userID = nextUser++;
			u.userStatus = 2;
			u.name = s(r, "name");
			u.email = email;
			u.phone = phone;
			u.password = s(r, "password");
			prefs(u, r);
			users.put(u.userID, u);
			sendSms(u, o);
			break;
		case 1:
			if (u == null) return regError(o, 9);
			sendSms(u, o);
			break;
		case 2:
			if (u == null) return regError(o, 9);
			if (!s(r, "smsCode").trim().equals(smsCodes.get(u.phone))) return regError(o, 2);
			u.userStatus = 3;
			u.session = UUID.randomUUID().toString();
			break;
		case 3:
			if (u == null) return regError(o, 9);
			if (!u.session.isEmpty() && !u.session.equals(s(r, "session"))) return regError(o, 11);
			if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
				if (!email.matches(EMAIL)) return regError(o, 7);
				if (find(email) != null) return regError(o, 4);
			}
			boolean newPhone = !phone.isEmpty() && !phone.equals(u.phone);
			if (newPhone) {
				if (!phone.matches(PHONE)) return regError(o, 6);
				if (find(phone) != null) return regError(o, 3);
			}
			if (!s(r, "name").isEmpty()) u.name = s(r, "name");
			if (!email.isEmpty()) u.email = email;
			if (!s(r, "password").isEmpty()) u.password = s(r, "password");
			prefs(u, r);
			if (newPhone) {
				u.phone = phone;
				u.userStatus = 2;
				sendSms(u, o);
			}
			break;
		case 4:
			User f = email.isEmpty() ? u : find(email);
			if (f == null) return regError(o, 9);
			if (f.badPasswords >= 5) return regError(o, 10);
			if (!f.password.equals(s(r, "password"))) {
				f.badPasswords++;
				return regError(o, 9);
			}
			f.badPasswords = 0;
			u = f;
			if (u.userStatus == 3)
				u.session = UUID.randomUUID().toString();
			else
				sendSms(u, o);
			break;
		case 5:
			u = email.isEmpty() ? u : find(email);
			if (u == null) return regError(o, 9);
			u.session = UUID.randomUUID().toString();
			o.addProperty("emailSent", 1);
			break;
		case 7:
			if (u == null || u.session.isEmpty() || !u.session.equals(s(r, "session"))) return regError(o, 11);
			break;
		default:
			return error("Unknown registration phase " + phase);
		}
		o.addProperty("registerError", 1);
		o.addProperty("userID", u.userID);
		o.addProperty("userStatus", u.userStatus);
		o.addProperty("name", u.name);
		o.addProperty("email", u.email);
		o.addProperty("phone", u.phone);
		o.addProperty("session", phase == 5 ? "" : u.session);
		for (Map.Entry<String, JsonElement> e : u.prefs.entrySet())
			o.add(e.getKey(), e.getValue());
		return o;
	}

	static JsonObject regError(JsonObject o, int error) {
		o.addProperty("registerError", error);
		return o;
	}

	static void prefs(User u, JsonObject r) {
		for (String p : new String[] {"prefBookNotify", "prefGenNotify", "prefPromNotify", "prefMarketEmail"})
			if (r.has(p) && !r.get(p).isJsonNull()) u.prefs.add(p, r.get(p));
	}

	static void sendSms(User u, JsonObject o) {
		smsCodes.put(u.phone, String.format("%04d", random.nextInt(10000)));
		o.addProperty("smsSent", 1);
	}

	static User find(String emailOrPhone) {
		for (User u : users.values())
			if (emailOrPhone.equalsIgnoreCase(u.email) || emailOrPhone.equals(u.phone)) return u;
		return null;
	}

	static User sessionUser(JsonObject r, JsonObject o) {
		User u = users.get(i(r, "userID"));
		int access = blacklisted ? 3 : u == null || u.session.isEmpty() || !u.session.equals(s(r, "session")) ? 5 : u.userStatus != 3 ? 4 : 0;
		o.addProperty("access", access);
		return access == 0 ? u : null;
	}

	static JsonObject account(JsonObject a) {
		for (JsonElement e : accounts) {
			JsonObject c = e.getAsJsonObject();
			if (s(c, "account").equalsIgnoreCase(s(a, "account").trim()) && s(c, "username").equalsIgnoreCase(s(a, "username").trim())
					&& s(c, "password").equals(s(a, "password")))
				return c;
		}
		return null;
	}

	static JsonObject credentials(JsonObject r) {
		JsonObject a = account(r), o = new JsonObject();
		o.addProperty("valid", a != null);
		o.add("references", a != null ? a.get("references") : new JsonArray());
		return o;
	}

	static JsonElement vouchers(JsonObject r) {
		User u = users.get(i(r, "userID"));
		if (u == null) return error("Unknown user");
		JsonObject o = new JsonObject();
		String code = s(r, "promoCode").trim();
		int err = 0;
		if (!code.isEmpty()) {
			JsonObject promo = null;
			for (JsonElement e : settings.getAsJsonArray("promoCodes"))
				if (s(e.getAsJsonObject(), "promoCode").equalsIgnoreCase(code)) promo = e.getAsJsonObject();
			if (promo == null)
				err = 2;
			else if (u.redeemed.contains(s(promo, "promoCode")))
				err = 3;
			else if (s(promo, "expiresOn").compareTo(TIME.format(ZonedDateTime.now())) < 0)
				err = 4;
			else {
				JsonObject v = promo.deepCopy();
				v.addProperty("voucherID", nextVoucher++);
				v.addProperty("validFrom", TIME.format(ZonedDateTime.now()));
				u.vouchers.add(v);
				u.redeemed.add(s(promo, "promoCode"));
				err = 1;
			}
		}
		o.addProperty("voucherError", err);
		o.add("vouchers", gson.toJsonTree(u.vouchers));
		return o;
	}

	// ---- addresses ----

	static JsonObject textMatch(String text, JsonObject r, int limit, String key) {
		String[] words = text.toLowerCase().replace(",", " ").trim().split("\\s+");
		List<JsonObject> found = new ArrayList<>();
		int count = 0;
		for (JsonElement e : addresses) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			String[] hay = (s(a, "premise") + " " + s(a, "address") + " " + s(a, "postcode")).toLowerCase().replace(",", " ").trim().split("\\s+");
			boolean ok = !text.trim().isEmpty();
			for (String w : words) {
				if (w.matches("\\d+[a-z]?") && s(a, "premise").isEmpty() && a.has("houses"))
					a.addProperty("premise", w);
				else if (!startsAny(hay, w)) ok = false;
			}
			if (ok) {
				found.add(a);
				count += s(a, "premise").isEmpty() && a.has("houses") ? i(a, "houses") : 1;
			}
		}
		sortByDistance(found, d(r, "latitude"), d(r, "longitude"));
		JsonObject o = new JsonObject();
		o.addProperty("count", count);
		o.add(key, count > limit ? new JsonArray() : list(found));
		return o;
	}

	static boolean startsAny(String[] hay, String word) {
		for (String h : hay)
			if (h.startsWith(word)) return true;
		return false;
	}

	static JsonObject locate(JsonObject r) {
		JsonObject a = geocode(s(r, "address"), s(r, "postcode")), o = new JsonObject();
		List<JsonObject> found = new ArrayList<>();
		if (a != null) found.add(a);
		o.addProperty("count", found.size());
		o.add("results", list(found));
		return o;
	}

	// the data address for an address text (leading house number allowed) and postcode
	static JsonObject geocode(String address, String postcode) {
		String premise = "";
		Matcher m = NUMBERED.matcher(address.trim());
		if (m.matches()) {
			premise = m.group(1);
			address = m.group(2);
		}
		String pc = postcode.replace(" ", "").toLowerCase(), street = address.split(",")[0].trim().toLowerCase();
		JsonObject best = null;
		int bestScore = 1;
		for (JsonElement e : addresses) {
			JsonObject a = e.getAsJsonObject();
			int score = (!pc.isEmpty() && s(a, "postcode").replace(" ", "").equalsIgnoreCase(pc) ? 2 : 0)
					+ (!street.isEmpty() && s(a, "address").toLowerCase().startsWith(street) ? 2 : 0) + (s(a, "premise").equalsIgnoreCase(premise) ? 1 : 0);
			if (score > bestScore) {
				best = a;
				bestScore = score;
			}
		}
		if (best == null) return null;
		best = best.deepCopy();
		if (!premise.isEmpty()) best.addProperty("premise", premise);
		best.remove("houses");
		return best;
	}

	static JsonObject location(JsonObject r) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : addresses)
			if (metres(e.getAsJsonObject(), d(r, "latitude"), d(r, "longitude")) <= 1500) found.add(e.getAsJsonObject().deepCopy());
		sortByDistance(found, d(r, "latitude"), d(r, "longitude"));
		for (JsonObject a : found)
			a.addProperty("precision", (int) metres(a, d(r, "latitude"), d(r, "longitude")));
		while (found.size() > 10)
			found.remove(10);
		JsonObject o = new JsonObject();
		o.addProperty("count", found.size());
		o.add("match", list(found));
		return o;
	}

	static void sortByDistance(List<JsonObject> list, double lat, double lon) {
		if (lat != 0 || lon != 0) list.sort((a, b) -> Double.compare(metres(a, lat, lon), metres(b, lat, lon)));
	}

	static JsonArray list(List<JsonObject> found) {
		JsonArray out = new JsonArray();
		for (JsonObject a : found) {
			a.remove("houses");
			out.add(a);
		}
		return out;
	}

	static double metres(JsonObject a, double lat, double lon) {
		return metres(d(a, "latitude"), d(a, "longitude"), lat, lon);
	}

	static double metres(double la1, double lo1, double la2, double lo2) {
		double dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
		double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dlo / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(h));
	}

	// the address without a doubled house number, with its position filled in from the data when missing
	static JsonObject clean(JsonObject a) {
		if (a == null || s(a, "address").isEmpty() || s(a, "postcode").isEmpty()) return null;
		a = a.deepCopy();
		String premise = s(a, "premise");
		if (!premise.isEmpty() && s(a, "address").startsWith(premise + " ")) a.addProperty("address", s(a, "address").substring(premise.length() + 1));
		if (d(a, "latitude") == 0 && d(a, "longitude") == 0) {
			JsonObject g = geocode(s(a, "address"), s(a, "postcode"));
			if (g != null) {
				a.addProperty("latitude", d(g, "latitude"));
				a.addProperty("longitude", d(g, "longitude"));
			}
		}
		return a;
	}

	// ---- bookings ----

	static JsonElement book(JsonObject r) {
		JsonObject o = new JsonObject(), h = hello(), t = settings.getAsJsonObject("tariff");
		User u = sessionUser(r, o);
		if (u == null) return o;
		String pay = s(r, "payment");
		if (!b(h, pay)) return error("Payment by " + pay + " is not accepted");
		JsonObject pickup = clean(obj(r, "pickup")), dropoff = clean(obj(r, "dropoff"));
		JsonArray via = new JsonArray();
		if (r.has("via") && r.get("via").isJsonArray())
			for (JsonElement e : r.getAsJsonArray("via")) {
				JsonObject a = e.isJsonObject() ? clean(e.getAsJsonObject()) : null;
				if (a != null) via.add(a);
			}
		if (pickup == null) return error("Please give a pickup address with its postcode");
		if (dropoff == null && (b(h, "needDestination") || pay.equals("card") && b(h, "needDestinationCard")))
			return error("Please give a destination address");
		if (pay.equals("account")) {
			JsonObject acc = obj(r, "user") != null ? account(obj(r, "user")) : null;
			if (acc == null) return error("The account details are not valid");
			for (JsonElement e : acc.getAsJsonArray("references")) {
				JsonObject ref = e.getAsJsonObject();
				if (b(ref, "mandatory") && b(r, "book") && refValue(r, s(ref, "reference")).isEmpty()) return error("Please give the " + s(ref, "reference"));
			}
		}
		// price: flag + per mile over the route times the vehicle factor, plus card surcharge; voucher off the booked price
		double miles = 0, base = 0, surcharge = 0, voucher = 0;
		int priceAvailable = 0;
		List<JsonObject> stops = stops(pickup, via, dropoff);
		for (int k = 1; k < stops.size(); k++)
			miles += metres(stops.get(k - 1), d(stops.get(k), "latitude"), d(stops.get(k), "longitude")) / 1609.344;
		if (dropoff != null && d(pickup, "latitude") != 0 && d(dropoff, "latitude") != 0) {
			int vt = index(h.getAsJsonArray("vehicleTypes"), s(r, "vehicleType"));
			double factor = vt >= 0 ? t.getAsJsonArray("vehicleFactor").get(vt).getAsDouble() : 1;
			base = round(d(t, "flag") + d(t, "perMile") * miles * factor);
			surcharge = pay.equals("card") ? d(t, "cardSurcharge") : 0;
			priceAvailable = b(t, "metered") ? 4 : 1;
		}
		JsonObject v = null;
		for (JsonObject x : u.vouchers)
			if (r.has("voucherID") && i(x, "voucherID") == i(r, "voucherID")) v = x;
		if (v != null && priceAvailable == 1) voucher = round(Math.min(base + surcharge, i(v, "basis") == 1 ? base * d(v, "value") / 100 : d(v, "value")));
		String fingerprint = gson.toJson(new Object[] {pickup, dropoff, via, s(r, "vehicleType"), pay, s(r, "voucherID")});
		o.addProperty("basePrice", base);
		o.addProperty("surcharge", surcharge);
		o.addProperty("voucherValue", voucher);
		o.addProperty("priceAvailable", priceAvailable);
		o.add("pickup", pickup);
		if (dropoff != null) o.add("dropoff", dropoff);
		o.add("via", via);
		if (!b(r, "book")) {
			String jwtQuote = "standin-quote." + UUID.randomUUID();
			quotes.put(jwtQuote, System.currentTimeMillis() + "|" + fingerprint);
			o.addProperty("price", round(base + surcharge));
			o.addProperty("jwtQuote", jwtQuote);
			return o;
		}
		int active = 0;
		for (Job j : jobs.values())
			if (j.userID == u.userID && j.status >= 0 && j.status <= 5 && j.id != i(r, "replaces")) active++;
		if (active >= i(h, "activeJobLimit")) return error("You already have " + active + " active bookings");
		JsonObject card = obj(r, "card");
		String pan = card == null ? "" : s(card, "pan").replace(" ", "");
		boolean card3d = pay.equals("card") && b(h, "card3d");
		if (pay.equals("card") && !card3d && (!luhn(pan) || !notExpired(s(card, "expiry")))) return error("The card was declined");
		String jq = s(r, "jwtQuote");
		if (b(h, pay + "Quotation") || !jq.isEmpty()) {
			String q = quotes.remove(jq);
			long age = q == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(q.substring(0, q.indexOf('|')));
			if (q == null || !q.endsWith("|" + fingerprint) || age > d(t, "quoteMinutes") * 60000) return errorCode(72);
		}
		Job j = new Job();
		j.id = nextJob++;
		j.userID = u.userID;
		j.uuid = s(r, "uuid");
		j.vehicleType = s(r, "vehicleType");
		j.pickup = pickup;
		j.dropoff = dropoff;
		j.via = via;
		j.price = round(base + surcharge - voucher);
		j.priceAvailable = priceAvailable;
		j.cardReq = card;
		if (card3d) {
			j.status = 0;
			j.pay3d = "pending";
			j.payUrl = "http://localhost" + (running == null || running.port == 80 ? "" : ":" + running.port) + "/smartserver/pay3d?job=" + j.id;
		} else if (pay.equals("card"))
			authorise(j, pan.replaceAll("\\d(?=\\d{4})", "*"), s(card, "expiry"));
		if (v != null) u.vouchers.remove(v);
		Job old = jobs.get(i(r, "replaces"));
		if (old != null && old.userID == u.userID) old.status = 7;
		jobs.put(j.id, j);
		o.addProperty("jobID", j.id);
		o.addProperty("price", j.price);
		o.addProperty("authorised", j.authorised);
		o.addProperty("authCode", j.authCode);
		o.addProperty("payUrl", j.payUrl);
		o.addProperty("payID", String.valueOf(j.id));
		o.addProperty("review", receipt(j));
		return o;
	}

	static String refValue(JsonObject r, String name) {
		if (r.has("references") && r.get("references").isJsonArray())
			for (JsonElement e : r.getAsJsonArray("references"))
				if (s(e.getAsJsonObject(), "name").equalsIgnoreCase(name)) return s(e.getAsJsonObject(), "value").trim();
		return "";
	}

	static List<JsonObject> stops(JsonObject pickup, JsonArray via, JsonObject dropoff) {
		List<JsonObject> stops = new ArrayList<>();
		stops.add(pickup);
		for (JsonElement e : via)
			stops.add(e.getAsJsonObject());
		if (dropoff != null) stops.add(dropoff);
		return stops;
	}

	static boolean luhn(String pan) {
		if (!pan.matches("\\d{12,19}")) return false;
		int sum = 0;
		for (int k = 0; k < pan.length(); k++) {
			int n = pan.charAt(pan.length() - 1 - k) - '0';
			sum += k % 2 == 1 ? (n * 2 > 9 ? n * 2 - 9 : n * 2) : n;
		}
		return sum % 10 == 0;
	}

	// expiry "MM/YY" or "MM/YYYY"
	static boolean notExpired(String expiry) {
		Matcher m = Pattern.compile("^(\\d{2})/(\\d{2}|\\d{4})$").matcher(expiry.trim());
		if (!m.matches()) return false;
		int year = Integer.parseInt(m.group(2)) % 100 + 2000, month = Integer.parseInt(m.group(1));
		ZonedDateTime now = ZonedDateTime.now();
		return year > now.getYear() || year == now.getYear() && month >= now.getMonthValue();
	}

	static void authorise(Job j, String pan, String expiry) {
		j.authorised = true;
		j.authCode = String.format("%06d", random.nextInt(1000000));
		j.card = pan;
		j.expiry = expiry;
	}

	// the booking's receipt page: the "review" link of book and resolvestatus
	static String receipt(Job j) {
		return "http://localhost" + (running == null || running.port == 80 ? "" : ":" + running.port) + "/smartserver/receipt?job=" + j.id;
	}

	static synchronized String receiptPage(String query) {
		Job j = jobs.get(query != null && query.matches("job=\\d+") ? Integer.parseInt(query.substring(4)) : 0);
		return "<html><head><title>Receipt</title></head><body>" + (j == null ? "<p>Unknown booking</p>" : "<p>Booking " + j.id + ": " + STATUS_TEXT[j.status]
				+ "</p><p>" + s(j.pickup, "address") + (j.dropoff != null ? " to " + s(j.dropoff, "address") : "") + "</p><p>Price " + j.price + "</p>") + "</body></html>";
	}

	// the outside card page: the outcome is fixed when it is requested (declined unless authorise3d)
	static synchronized String payPage(String query) {
		int id = 0;
		String ret = "";
		for (String p : (query == null ? "" : query).split("&"))
			if (p.startsWith("job="))
				id = Integer.parseInt(p.substring(4));
			else if (!p.isEmpty() && !p.contains("=")) ret = URLDecoder.decode(p, StandardCharsets.UTF_8);
		Job j = jobs.get(id);
		if (j != null && j.pay3d.equals("pending")) {
			if (authorise3d) {
				JsonObject c = j.cardReq;
				String pan = c != null && !s(c, "pan").isEmpty() ? s(c, "pan") + "\u00a6:" + s(c, "token") : "************4242\u00a6:pm_standin_" + j.id;
				authorise(j, pan, c != null && !s(c, "expiry").isEmpty() ? s(c, "expiry") : "12/30");
				j.pay3d = "authorised";
				j.status = 1;
			} else {
				j.pay3d = "declined";
				j.status = 7;
				j.cancelReason = 4;
			}
		}
		String outcome = j == null ? "Unknown payment" : j.authorised ? "Payment authorised" : "Payment declined";
		String link = ret.replace("&", "&amp;").replace("\"", "&quot;");
		return "<html><head><title>Card payment</title>" + (ret.isEmpty() ? "" : "<meta http-equiv=\"refresh\" content=\"1;url=" + link + "\">")
				+ "</head><body><p>" + outcome + "</p>" + (ret.isEmpty() ? "" : "<a href=\"" + link + "\">Continue</a>") + "</body></html>";
	}

	static JsonObject cancel(JsonObject r) {
		JsonObject o = new JsonObject();
		User u = sessionUser(r, o);
		if (u == null) return o;
		Job j = jobs.get(i(r, "job"));
		if (j == null || j.userID != u.userID) return error("Unknown booking " + i(r, "job"));
		if (j.status <= 4) {
			j.status = 7;
			j.fleet = -1;
		}
		o.addProperty("status", j.status);
		o.addProperty("needsRefund", j.status == 7 && j.authorised);
		return o;
	}

	// reports the job's status, then moves it on: waiting, accepted, arrived, on board, complete
	static JsonObject status(Job j, boolean route) {
		JsonObject s = new JsonObject();
		s.addProperty("job", j.id);
		s.addProperty("status", j.status);
		s.addProperty("statusString", STATUS_TEXT[j.status]);
		s.addProperty("eta", j.status == 3 ? j.eta : -1);
		s.addProperty("nextStop", j.status == 5 ? 1 : -1);
		s.addProperty("cancelReason", j.cancelReason);
		s.addProperty("canShowDriverInfo", j.fleet >= 0);
		JsonObject v = j.fleet >= 0 ? settings.getAsJsonArray("fleet").get(j.fleet).getAsJsonObject() : new JsonObject();
		for (String k : new String[] {"vehicle", "vehicleReg", "driverName", "driverBadge", "driverPhone", "driverImage"})
			s.addProperty(k, s(v, k));
		s.addProperty("latitude", j.lat);
		s.addProperty("longitude", j.lon);
		s.addProperty("precision", j.fleet >= 0 ? 10 : 0);
		if (route) {
			JsonArray points = new JsonArray();
			for (JsonObject a : stops(j.pickup, j.via, j.dropoff)) {
				points.add((int) Math.round(d(a, "latitude") * 1e5));
				points.add((int) Math.round(d(a, "longitude") * 1e5));
			}
			s.add("route", points);
		}
		if (j.status == 1) {
			j.fleet = nearestVehicle(d(j.pickup, "latitude"), d(j.pickup, "longitude"), j.vehicleType);
			JsonObject f = settings.getAsJsonArray("fleet").get(j.fleet).getAsJsonObject();
			j.lat = d(f, "lat");
			j.lon = d(f, "lng");
			j.eta = etaMinutes(metres(d(j.pickup, "latitude"), d(j.pickup, "longitude"), j.lat, j.lon));
			j.status = 3;
		} else if (j.status == 3) {
			j.lat = d(j.pickup, "latitude");
			j.lon = d(j.pickup, "longitude");
			j.status = 4;
		} else if (j.status == 4) {
			JsonObject next = j.via.size() > 0 ? j.via.get(0).getAsJsonObject() : j.dropoff;
			if (next != null) {
				j.lat = (j.lat + d(next, "latitude")) / 2;
				j.lon = (j.lon + d(next, "longitude")) / 2;
			}
			j.status = 5;
		} else if (j.status == 5) {
			JsonObject end = j.dropoff != null ? j.dropoff : j.pickup;
			j.lat = d(end, "latitude");
			j.lon = d(end, "longitude");
			JsonObject f = settings.getAsJsonArray("fleet").get(j.fleet).getAsJsonObject();
			f.addProperty("lat", j.lat);
			f.addProperty("lng", j.lon);
			j.status = 6;
		}
		return s;
	}

	static JsonObject jobStatus(JsonObject r) {
		Set<Integer> route = new HashSet<>();
		if (r.has("route") && r.get("route").isJsonArray())
			for (JsonElement e : r.getAsJsonArray("route"))
				route.add(e.getAsInt());
		JsonArray list = new JsonArray();
		if (r.has("job") && r.get("job").isJsonArray())
			for (JsonElement e : r.getAsJsonArray("job")) {
				Job j = jobs.get(e.getAsInt());
				if (j != null)
					list.add(status(j, route.contains(j.id)));
				else
					list.add(unknownStatus(e.getAsInt()));
			}
		JsonObject o = new JsonObject();
		o.add("status", list);
		return o;
	}

	static JsonObject unknownStatus(int id) {
		JsonObject s = new JsonObject();
		s.addProperty("job", id);
		s.addProperty("status", 0);
		return s;
	}

	static JsonObject resolveStatus(JsonObject r) {
		Job j = jobs.get(i(r, "job"));
		for (Job x : jobs.values())
			if (j == null && !s(r, "uuid").isEmpty() && s(r, "uuid").equals(x.uuid)) j = x;
		JsonObject res = new JsonObject(), o = new JsonObject();
		JsonArray st = new JsonArray(), rs = new JsonArray();
		if (j == null) {
			st.add(unknownStatus(i(r, "job")));
		} else {
			res.addProperty("card", j.card);
			res.addProperty("expiry", j.expiry);
			res.addProperty("authorised", j.authorised);
			res.addProperty("authCode", j.authCode);
			res.addProperty("payID", j.id);
			res.addProperty("price", j.price);
			res.addProperty("priceAvailable", j.priceAvailable);
			res.addProperty("review", receipt(j));
			res.addProperty("payUrl", j.pay3d.equals("pending") ? j.payUrl : "");
			res.addProperty("error", j.pay3d.equals("declined") ? "The card was declined" : "");
			res.add("pickup", j.pickup);
			if (j.dropoff != null) res.add("dropoff", j.dropoff);
			res.add("via", j.via);
			st.add(status(j, false));
		}
		rs.add(res);
		o.add("resolve", rs);
		o.add("status", st);
		return o;
	}

	static JsonElement trackMe(JsonObject r) {
		Job j = jobs.get(i(r, "job"));
		if (j == null) return error("Unknown booking " + i(r, "job"));
		j.trackMe++;
		JsonObject o = new JsonObject();
		o.addProperty("p", j.trackMe);
		return o;
	}

	// the nearest free vehicle of the type (any type when unknown), else the nearest of the type
	static int nearestVehicle(double lat, double lon, String type) {
		int vt = index(hello().getAsJsonArray("vehicleTypes"), type), best = -1;
		JsonArray fleet = settings.getAsJsonArray("fleet");
		for (int pass = 0; pass < 2 && best < 0; pass++)
			for (int k = 0; k < fleet.size(); k++) {
				JsonObject f = fleet.get(k).getAsJsonObject();
				if ((vt < 0 || (i(f, "mask") >> vt & 1) == 1) && (pass == 1 || !busy(k))
						&& (best < 0 || far(f, lat, lon) < far(fleet.get(best).getAsJsonObject(), lat, lon)))
					best = k;
			}
		return Math.max(best, 0);
	}

	static double far(JsonObject vehicle, double lat, double lon) {
		return metres(d(vehicle, "lat"), d(vehicle, "lng"), lat, lon);
	}

	static boolean busy(int fleet) {
		for (Job j : jobs.values())
			if (j.fleet == fleet && j.status >= 3 && j.status <= 5) return true;
		return false;
	}

	static int etaMinutes(double metres) {
		return Math.max(1, (int) Math.ceil(metres / 1000 * 2));
	}

	static JsonObject showFree(JsonObject r) {
		double lat = d(r, "latitude"), lon = d(r, "longitude");
		JsonArray types = hello().getAsJsonArray("vehicleTypes"), fleet = settings.getAsJsonArray("fleet"), vehicles = new JsonArray(), eta = new JsonArray();
		int[] best = new int[types.size() + 1];
		java.util.Arrays.fill(best, -1);
		for (int k = 0; k < fleet.size(); k++) {
			if (busy(k)) continue;
			JsonObject f = fleet.get(k).getAsJsonObject();
			double m = far(f, lat, lon);
			if (m <= i(r, "radius")) {
				JsonObject v = new JsonObject();
				v.addProperty("lat", d(f, "lat"));
				v.addProperty("lng", d(f, "lng"));
				v.addProperty("dir", i(f, "dir"));
				v.addProperty("vel", 0);
				v.addProperty("desc", s(f, "vehicle"));
				v.addProperty("mask", i(f, "mask"));
				vehicles.add(v);
			}
			if (m > 30000) continue;
			for (int t = 0; t <= types.size(); t++)
				if ((t == 0 || (i(f, "mask") >> (t - 1) & 1) == 1) && (best[t] < 0 || etaMinutes(m) < best[t]))
					best[t] = etaMinutes(m);
		}
		for (int b : best)
			eta.add(b);
		JsonObject o = new JsonObject();
		o.add("vehicle", vehicles);
		o.add("vehicleType", types);
		o.add("eta", eta);
		return o;
	}

	static JsonElement feedback(JsonObject r) {
		Job j = jobs.get(i(r, "job"));
		if (j == null || j.userID != i(r, "userID")) return error("Unknown booking " + i(r, "job"));
		JsonArray questions = settings.getAsJsonArray("questions");
		JsonObject o = new JsonObject();
		if (r.has("answers") && r.get("answers").isJsonArray()) {
			if (j.answers != null) return error("Feedback was already given for this booking");
			for (JsonElement q : questions) {
				boolean rated = i(q.getAsJsonObject(), "qType") != 0;
				for (JsonElement a : r.getAsJsonArray("answers"))
					if (a.isJsonObject() && i(a.getAsJsonObject(), "qID") == i(q.getAsJsonObject(), "qID") && d(a.getAsJsonObject(), "aRate") >= 1) rated = true;
				if (!rated) return error("Please rate: " + s(q.getAsJsonObject(), "qText"));
			}
			j.answers = r.getAsJsonArray("answers");
			o.addProperty("thanks", "Thank you for your feedback.");
			return o;
		}
		o.add("questions", questions);
		o.add("answers", j.answers != null ? j.answers : new JsonArray());
		return o;
	}

	// ---- helpers ----

	static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	static JsonObject errorCode(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", code);
		return o;
	}

	static JsonObject load(String file) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	static int i(JsonObject o, String k) {
		return (int) d(o, k);
	}

	static double d(JsonObject o, String k) {
		String v = s(o, k);
		try {
			return v.isEmpty() ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean b(JsonObject o, String k) {
		return s(o, k).equals("true");
	}

	static JsonObject obj(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static int index(JsonArray a, String value) {
		for (int k = 0; k < a.size(); k++)
			if (a.get(k).getAsString().equalsIgnoreCase(value)) return k;
		return -1;
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// a throwaway self-signed certificate for localhost (card quotes and bookings go to https), trusted by this JVM
	static SSLContext ssl() throws Exception {
		Path file = Files.createTempFile("standin", ".p12");
		Files.delete(file);
		char[] pass = "standin".toCharArray();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
				"-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", file.toString(), "-storepass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		p.waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			ks.load(in, pass);
		}
		Files.delete(file);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
			trust.load(in, null);
		}
		trust.setCertificateEntry("standin-dispatch", ks.getCertificate("standin"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		return server;
	}
}
