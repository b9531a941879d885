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
import java.util.Arrays;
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
	// settings.json: "hello" is the Hello reply; "tariff", "promoCodes", "questions", "fleet" drive the other verbs
	public static JsonObject settings;
	public static volatile boolean offline, blacklisted, authorise3d;

	static final String DATA = "stubs/server/";
	static final int HTTPS_PORT = 443;
	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneId.of("Europe/London"));
	static final Pattern NUMBERED = Pattern.compile("^(\\d+[A-Za-z]?)\\s+(.*)$");
	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", PHONE = "\\+?[0-9 ]{10,15}";
	static final Random random = new Random();
	static String settingsFile;
	static JsonArray accounts, addresses;
	static final Map<Integer, User> users = new HashMap<>();
	static final Map<Integer, Job> jobs = new LinkedHashMap<>();
	static final Map<String, String> smsCodes = new HashMap<>();
	static final Set<String> jwts = new HashSet<>();
	static final Map<String, Long> quotes = new HashMap<>();
	static final Map<String, JsonObject> received = new HashMap<>();
	static int nextUser, nextJob, nextVoucher;
	static DispatchServer running;

	HttpServer http, https;
	int port;

	static class User {
		int userID, userStatus;
		String name = "", email, phone, password = "", session = "";
		JsonObject prefs = new JsonObject();
		List<JsonObject> vouchers = new ArrayList<>();
		Set<String> redeemed = new HashSet<>();
	}

	static class Job {
		int id, userID, status = 1, cancelReason = -1, fleet = -1, priceAvailable, eta = -1;
		String uuid, vehicleType, card = "", expiry = "";
		JsonObject pickup, dropoff, cardReq;
		JsonArray via, answers;
		double price, lat, lon;
		boolean authorised;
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
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
			s.createContext("/", d);
			s.start();
			d.https = s;
		} catch (Exception e) {
			System.err.println("stand-in dispatch server: no https on port " + HTTPS_PORT + ": " + e);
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
			settings = load(settingsFile != null ? settingsFile : DATA + "settings.json");
			accounts = load(DATA + "accounts.json").getAsJsonArray("accounts");
			addresses = load(DATA + "addresses.json").getAsJsonArray("addresses");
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
		System.out.println("stand-in dispatch server on http port " + d.port + (d.https != null ? ", https port " + HTTPS_PORT : ""));
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().toLowerCase(), query = ex.getRequestURI().getRawQuery();
			boolean address = path.startsWith("/addresssearchws");
			if (path.startsWith("/smartserver/content/"))
				content(ex, path.substring("/smartserver/content/".length()));
			else if (path.startsWith("/smartserver/pay3d"))
				send(ex, 200, "text/html; charset=utf-8", payPage(query).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/smartserver/receipt"))
				send(ex, 200, "text/html; charset=utf-8", receiptPage(query).getBytes(StandardCharsets.UTF_8));
			else if (address && !jwtValid(ex.getRequestHeaders().getFirst("Authorization")))
				send(ex, 403, null, new byte[0]);
			else if (address || path.startsWith("/smartserver/smartsrvisapi.dll")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonElement reply = verb(query == null ? "" : query.toLowerCase(), body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
			} else
				send(ex, 404, null, new byte[0]);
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
		if (file.equalsIgnoreCase(shortcuts))
			send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(Paths.get(DATA, shortcuts)));
		else if (index(hello().getAsJsonArray("vehicleImages"), file) >= 0)
			send(ex, 200, "image/png", PNG);
		else
			send(ex, 404, null, new byte[0]);
	}

	static synchronized boolean jwtValid(String auth) {
		return auth != null && jwts.contains(auth.replaceFirst("^Bearer ", ""));
	}

	static synchronized JsonElement verb(String verb, JsonObject r) {
		received.put(verb, r);
		if (offline) return json("access", 1, "offlineMessage", s(hello(), "offlineMessage"));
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
		case "trackme": return jobs.containsKey(i(r, "job")) ? new JsonObject() : json("error", "Unknown booking " + i(r, "job"));
		case "showfree": return showFree(r);
		case "feedback": return feedback(r);
		default: return json("error", "Unknown request " + verb);
		}
	}

	// ---- users ----

	static JsonObject hello(JsonObject r) {
		JsonObject h = hello().deepCopy(), acc = account(obj(r, "user"));
		User u = users.get(i(r, "userID"));
		String session = s(r, "session");
		int access = blacklisted || !session.isEmpty() ? access(u, session) : u != null && u.userStatus != 3 ? 4 : 0;
		if (access == 0 && obj(r, "user") != null && acc == null) access = 2;
		h.addProperty("access", access);
		if (acc != null) h.add("references", acc.get("references"));
		h.addProperty("session", u != null && access == 0 ? u.session : "");
		String jwt = "standin." + UUID.randomUUID();
		jwts.add(jwt);
		h.addProperty("jwt", jwt);
		return h;
	}

	// 3 blacklisted, 5 the session is not the user's, 4 the user is not active, else 0
	static int access(User u, String session) {
		return blacklisted ? 3 : u == null || session.isEmpty() || !session.equals(u.session) ? 5 : u.userStatus != 3 ? 4 : 0;
	}

	// the request's user when his session is valid; the reply gets the access
	static User sessionUser(JsonObject r, JsonObject o) {
		User u = users.get(i(r, "userID"));
		int access = access(u, s(r, "session"));
		o.addProperty("access", access);
		return access == 0 ? u : null;
	}

	static JsonObject register(JsonObject r) {
		int phase = i(r, "phase"), err;
		JsonObject o = json("phase", phase);
		if (blacklisted) return regError(o, 8);
		String email = s(r, "email").trim(), phone = s(r, "phone").trim();
		User u = (phase == 4 || phase == 5) && !email.isEmpty() ? find(email) : users.get(i(r, "userID"));
		if (u == null && phase >= 1 && phase <= 5) return regError(o, 9);
		switch (phase) {
		case 0:
			if (u == null || u.userStatus != 2) u = new User();	// an unverified user sending his details again keeps his userID
			if ((err = detailsError(u, email, phone)) != 0) return regError(o, err);
			if (u.userID == 0) u.userID = nextUser++;
			u.userStatus = 2;
			details(u, r, email, phone);
			users.put(u.userID, u);
			sendSms(u, o);
			break;
		case 1:
			sendSms(u, o);
			break;
		case 2:
			if (!s(r, "smsCode").trim().equals(smsCodes.get(u.phone))) return regError(o, 2);
			u.userStatus = 3;
			u.session = UUID.randomUUID().toString();
			break;
		case 3:
			if (!u.session.isEmpty() && !u.session.equals(s(r, "session"))) return regError(o, 11);
			email = email.isEmpty() ? u.email : email;
			phone = phone.isEmpty() ? u.phone : phone;
			if ((err = detailsError(u, email, phone)) != 0) return regError(o, err);
			boolean newPhone = !phone.equals(u.phone);
			details(u, r, email, phone);
			if (newPhone) {
				u.userStatus = 2;
				sendSms(u, o);
			}
			break;
		case 4:
			if (!u.password.equals(s(r, "password"))) return regError(o, 9);
			if (u.userStatus == 3)
				u.session = UUID.randomUUID().toString();
			else
				sendSms(u, o);
			break;
		case 5:
			u.session = UUID.randomUUID().toString();
			o.addProperty("emailSent", 1);
			break;
		case 7:
			if (u == null || u.session.isEmpty() || !u.session.equals(s(r, "session"))) return regError(o, 11);
			break;
		default:
			return json("error", "Unknown registration phase " + phase);
		}
		put(o, "registerError", 1, "userID", u.userID, "userStatus", u.userStatus, "name", u.name, "email", u.email, "phone", u.phone,
				"session", phase == 5 ? "" : u.session);
		for (Map.Entry<String, JsonElement> e : u.prefs.entrySet())
			o.add(e.getKey(), e.getValue());
		return o;
	}

	static JsonObject regError(JsonObject o, int error) {
		return put(o, "registerError", error);
	}

	// the registerError of the user's new email and phone: 7 or 6 badly formed, 4 or 3 another user's; 0 when fine
	static int detailsError(User u, String email, String phone) {
		if (!email.matches(EMAIL)) return 7;
		if (!phone.matches(PHONE)) return 6;
		if (find(email) != null && find(email) != u) return 4;
		if (find(phone) != null && find(phone) != u) return 3;
		return 0;
	}

	// a blank name or password keeps the old one
	static void details(User u, JsonObject r, String email, String phone) {
		if (!s(r, "name").isEmpty()) u.name = s(r, "name");
		if (!s(r, "password").isEmpty()) u.password = s(r, "password");
		u.email = email;
		u.phone = phone;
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
		JsonObject a = account(r);
		return json("valid", a != null, "references", a != null ? a.get("references") : new JsonArray());
	}

	static JsonElement vouchers(JsonObject r) {
		User u = users.get(i(r, "userID"));
		if (u == null) return json("error", "Unknown user");
		String code = s(r, "promoCode").trim(), now = TIME.format(ZonedDateTime.now());
		int err = 0;
		if (!code.isEmpty()) {
			JsonObject promo = null;
			for (JsonElement e : settings.getAsJsonArray("promoCodes"))
				if (s(e.getAsJsonObject(), "promoCode").equalsIgnoreCase(code)) promo = e.getAsJsonObject();
			if (promo == null)
				err = 2;
			else if (u.redeemed.contains(s(promo, "promoCode")))
				err = 3;
			else if (s(promo, "expiresOn").compareTo(now) < 0)
				err = 4;
			else {
				u.vouchers.add(put(promo.deepCopy(), "voucherID", nextVoucher++, "validFrom", now));
				u.redeemed.add(s(promo, "promoCode"));
				err = 1;
			}
		}
		return json("voucherError", err, "vouchers", u.vouchers);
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
		return json("count", count, key, count > limit ? new JsonArray() : list(found));
	}

	static boolean startsAny(String[] hay, String word) {
		for (String h : hay)
			if (h.startsWith(word)) return true;
		return false;
	}

	static JsonObject locate(JsonObject r) {
		JsonObject a = geocode(s(r, "address"), s(r, "postcode"));
		return json("count", a == null ? 0 : 1, "results", a == null ? new JsonObject[0] : new JsonObject[] {a});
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
		double lat = d(r, "latitude"), lon = d(r, "longitude");
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : addresses)
			if (metres(e.getAsJsonObject(), lat, lon) <= 1500) found.add(e.getAsJsonObject().deepCopy());
		sortByDistance(found, lat, lon);
		found = found.subList(0, Math.min(found.size(), 10));
		return json("count", found.size(), "match", list(found));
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
			if (g != null) put(a, "latitude", d(g, "latitude"), "longitude", d(g, "longitude"));
		}
		return a;
	}

	// ---- bookings ----

	static JsonElement book(JsonObject r) {
		JsonObject o = new JsonObject(), h = hello(), t = settings.getAsJsonObject("tariff");
		User u = sessionUser(r, o);
		if (u == null) return o;
		String pay = s(r, "payment");
		if (!b(h, pay)) return json("error", "Payment by " + pay + " is not accepted");
		JsonObject pickup = clean(obj(r, "pickup")), dropoff = clean(obj(r, "dropoff"));
		JsonArray via = new JsonArray();
		for (JsonElement e : array(r, "via")) {
			JsonObject a = e.isJsonObject() ? clean(e.getAsJsonObject()) : null;
			if (a != null) via.add(a);
		}
		if (pickup == null) return json("error", "Please give a pickup address with its postcode");
		if (dropoff == null && (b(h, "needDestination") || pay.equals("card") && b(h, "needDestinationCard")))
			return json("error", "Please give a destination address");
		if (pay.equals("account") && account(obj(r, "user")) == null) return json("error", "The account details are not valid");
		// price: flag + per mile over the route times the vehicle factor, plus card surcharge; voucher off the booked price
		double base = 0, surcharge = 0, voucher = 0;
		int priceAvailable = 0;
		if (dropoff != null && d(pickup, "latitude") != 0 && d(dropoff, "latitude") != 0) {
			List<JsonObject> stops = stops(pickup, via, dropoff);
			double miles = 0;
			for (int k = 1; k < stops.size(); k++)
				miles += metres(stops.get(k - 1), d(stops.get(k), "latitude"), d(stops.get(k), "longitude")) / 1609.344;
			int vt = index(h.getAsJsonArray("vehicleTypes"), s(r, "vehicleType"));
			base = round(d(t, "flag") + d(t, "perMile") * miles * (vt >= 0 ? t.getAsJsonArray("vehicleFactor").get(vt).getAsDouble() : 1));
			surcharge = pay.equals("card") ? d(t, "cardSurcharge") : 0;
			priceAvailable = b(t, "metered") ? 4 : 1;
		}
		JsonObject v = null;
		for (JsonObject x : u.vouchers)
			if (r.has("voucherID") && i(x, "voucherID") == i(r, "voucherID")) v = x;
		if (v != null && priceAvailable == 1) voucher = round(Math.min(base + surcharge, i(v, "basis") == 1 ? base * d(v, "value") / 100 : d(v, "value")));
		put(o, "basePrice", base, "surcharge", surcharge, "voucherValue", voucher, "priceAvailable", priceAvailable, "pickup", pickup, "dropoff", dropoff, "via", via);
		// a quote holds for what it priced
		String fingerprint = gson.toJson(new Object[] {pickup, dropoff, via, s(r, "vehicleType"), pay, s(r, "voucherID")});
		if (!b(r, "book")) {
			String jwtQuote = "standin-quote." + UUID.randomUUID();
			quotes.put(jwtQuote + fingerprint, System.currentTimeMillis());
			return put(o, "price", round(base + surcharge), "jwtQuote", jwtQuote);
		}
		String jq = s(r, "jwtQuote");
		if (b(h, pay + "Quotation") || !jq.isEmpty()) {
			Long quoted = quotes.remove(jq + fingerprint);
			if (quoted == null || System.currentTimeMillis() - quoted > d(t, "quoteMinutes") * 60000) return json("errorCode", 72);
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
		j.cardReq = obj(r, "card");
		boolean card3d = pay.equals("card") && b(h, "card3d");
		if (card3d)
			j.status = 0;	// until the card page
		else if (pay.equals("card"))
			authorise(j, s(j.cardReq, "pan").replace(" ", "").replaceAll("\\d(?=\\d{4})", "*"), s(j.cardReq, "expiry"));
		u.vouchers.remove(v);
		Job old = jobs.get(i(r, "replaces"));
		if (old != null && old.userID == u.userID) old.status = 7;
		jobs.put(j.id, j);
		return put(o, "jobID", j.id, "price", j.price, "authorised", j.authorised, "payUrl", card3d ? url("pay3d", j.id) : "", "review", url("receipt", j.id));
	}

	static List<JsonObject> stops(JsonObject pickup, JsonArray via, JsonObject dropoff) {
		List<JsonObject> stops = new ArrayList<>();
		stops.add(pickup);
		for (JsonElement e : via)
			stops.add(e.getAsJsonObject());
		if (dropoff != null) stops.add(dropoff);
		return stops;
	}

	static void authorise(Job j, String pan, String expiry) {
		j.authorised = true;
		j.card = pan;
		j.expiry = expiry;
	}

	// a page of this server about the job: the card page (payUrl) or the receipt (review)
	static String url(String page, int job) {
		return "http://localhost" + (running == null || running.port == 80 ? "" : ":" + running.port) + "/smartserver/" + page + "?job=" + job;
	}

	static Job queryJob(String query) {
		Matcher m = Pattern.compile("^job=(\\d+)").matcher(query == null ? "" : query);
		return m.find() ? jobs.get(Integer.parseInt(m.group(1))) : null;
	}

	static synchronized String receiptPage(String query) {
		Job j = queryJob(query);
		return "<html><head><title>Receipt</title></head><body>" + (j == null ? "<p>Unknown booking</p>" : "<p>Booking " + j.id + ": " + s(j.pickup, "address")
				+ (j.dropoff != null ? " to " + s(j.dropoff, "address") : "") + "</p><p>Price " + j.price + "</p>") + "</body></html>";
	}

	// the outside card page: the outcome is fixed when it is requested (declined unless authorise3d), then it leads to the return URL after "&"
	static synchronized String payPage(String query) {
		// No cardholder step happens in this stub: under 3-D Secure the card issuer authenticates
		// the cardholder, whereas here the authorise3d flag alone decides the outcome.
		Job j = queryJob(query);
		if (j != null && j.status == 0) {
			if (authorise3d) {
				JsonObject c = j.cardReq;
				authorise(j, !s(c, "pan").isEmpty() ? s(c, "pan") + "\u00a6:" + s(c, "token") : "************4242\u00a6:pm_standin_" + j.id,
						!s(c, "expiry").isEmpty() ? s(c, "expiry") : "12/30");
				j.status = 1;
			} else {
				j.status = 7;
				j.cancelReason = 4;
			}
		}
		String[] q = (query == null ? "" : query).split("&", 2);
		String back = q.length > 1 ? URLDecoder.decode(q[1], StandardCharsets.UTF_8).replace("&", "&amp;").replace("\"", "&quot;") : "";
		return "<html><head><title>Card payment</title>" + (back.isEmpty() ? "" : "<meta http-equiv=\"refresh\" content=\"1;url=" + back + "\">")
				+ "</head><body><p>" + (j == null ? "Unknown payment" : j.authorised ? "Payment authorised" : "Payment declined") + "</p></body></html>";
	}

	static JsonObject cancel(JsonObject r) {
		JsonObject o = new JsonObject();
		User u = sessionUser(r, o);
		if (u == null) return o;
		Job j = jobs.get(i(r, "job"));
		if (j == null || j.userID != u.userID) return json("error", "Unknown booking " + i(r, "job"));
		if (j.status <= 4) j.status = 7;
		return put(o, "status", j.status, "needsRefund", j.status == 7 && j.authorised);
	}

	// reports the job's status, then moves it on: waiting, accepted, arrived, on board, complete
	static JsonObject status(Job j, boolean route) {
		JsonObject s = json("job", j.id, "status", j.status, "eta", j.status == 3 ? j.eta : -1, "nextStop", j.status == 5 ? 1 : -1,
				"cancelReason", j.cancelReason, "canShowDriverInfo", j.fleet >= 0, "latitude", j.lat, "longitude", j.lon);
		if (j.fleet >= 0)
			for (String k : new String[] {"vehicle", "vehicleReg", "driverName", "driverBadge"})
				s.add(k, vehicle(j.fleet).get(k));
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
			j.lat = d(vehicle(j.fleet), "lat");
			j.lon = d(vehicle(j.fleet), "lng");
			j.eta = etaMinutes(metres(j.pickup, j.lat, j.lon));
			j.status = 3;
		} else if (j.status == 3) {
			j.lat = d(j.pickup, "latitude");
			j.lon = d(j.pickup, "longitude");
			j.status = 4;
		} else if (j.status == 4) {
			JsonObject next = j.via.size() > 0 ? j.via.get(0).getAsJsonObject() : j.dropoff != null ? j.dropoff : j.pickup;
			j.lat = (j.lat + d(next, "latitude")) / 2;
			j.lon = (j.lon + d(next, "longitude")) / 2;
			j.status = 5;
		} else if (j.status == 5)
			j.status = 6;
		return s;
	}

	static JsonObject jobStatus(JsonObject r) {
		JsonArray list = new JsonArray();
		for (JsonElement e : array(r, "job")) {
			Job j = jobs.get(e.getAsInt());
			list.add(j != null ? status(j, array(r, "route").contains(e)) : json("job", e.getAsInt(), "status", 0));
		}
		return json("status", list);
	}

	static JsonObject resolveStatus(JsonObject r) {
		Job j = jobs.get(i(r, "job"));
		for (Job x : jobs.values())
			if (j == null && !s(r, "uuid").isEmpty() && s(r, "uuid").equals(x.uuid)) j = x;
		JsonObject res = j == null ? new JsonObject() : json("card", j.card, "expiry", j.expiry, "authorised", j.authorised, "price", j.price,
				"priceAvailable", j.priceAvailable, "review", url("receipt", j.id), "pickup", j.pickup, "dropoff", j.dropoff, "via", j.via);
		return json("resolve", new JsonObject[] {res}, "status", new JsonObject[] {j == null ? json("job", i(r, "job"), "status", 0) : status(j, false)});
	}

	static JsonObject vehicle(int k) {
		return settings.getAsJsonArray("fleet").get(k).getAsJsonObject();
	}

	// of the type index t of hello's vehicleTypes (bit t of the vehicle's mask); of any type when t < 0
	static boolean ofType(JsonObject vehicle, int t) {
		return t < 0 || (i(vehicle, "mask") >> t & 1) == 1;
	}

	// the nearest free vehicle of the type (any type when unknown), else the nearest busy one
	static int nearestVehicle(double lat, double lon, String type) {
		int vt = index(hello().getAsJsonArray("vehicleTypes"), type), best = 0;
		double bestMetres = Double.MAX_VALUE;
		for (int k = 0; k < settings.getAsJsonArray("fleet").size(); k++) {
			double m = far(vehicle(k), lat, lon) + (busy(k) ? 1e8 : 0);
			if (ofType(vehicle(k), vt) && m < bestMetres) {
				best = k;
				bestMetres = m;
			}
		}
		return best;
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

	// the free vehicles in the radius; the ETA of the nearest within 30 km, of any type then of each type
	static JsonObject showFree(JsonObject r) {
		double lat = d(r, "latitude"), lon = d(r, "longitude");
		JsonArray types = hello().getAsJsonArray("vehicleTypes"), vehicles = new JsonArray();
		int[] eta = new int[types.size() + 1];
		Arrays.fill(eta, -1);
		for (int k = 0; k < settings.getAsJsonArray("fleet").size(); k++) {
			JsonObject f = vehicle(k);
			double m = far(f, lat, lon);
			if (busy(k)) continue;
			if (m <= i(r, "radius")) vehicles.add(json("lat", d(f, "lat"), "lng", d(f, "lng"), "mask", i(f, "mask")));
			for (int t = 0; m <= 30000 && t <= types.size(); t++)
				if (ofType(f, t - 1) && (eta[t] < 0 || etaMinutes(m) < eta[t])) eta[t] = etaMinutes(m);
		}
		return json("vehicle", vehicles, "vehicleType", types, "eta", eta);
	}

	static JsonElement feedback(JsonObject r) {
		Job j = jobs.get(i(r, "job"));
		if (j == null || j.userID != i(r, "userID")) return json("error", "Unknown booking " + i(r, "job"));
		JsonArray questions = settings.getAsJsonArray("questions");
		if (!r.has("answers")) return json("questions", questions, "answers", j.answers != null ? j.answers : new JsonArray());
		if (j.answers != null) return json("error", "Feedback was already given for this booking");
		for (JsonElement q : questions) {
			boolean rated = i(q.getAsJsonObject(), "qType") != 0;
			for (JsonElement a : array(r, "answers"))
				if (a.isJsonObject() && i(a.getAsJsonObject(), "qID") == i(q.getAsJsonObject(), "qID") && d(a.getAsJsonObject(), "aRate") >= 1) rated = true;
			if (!rated) return json("error", "Please rate: " + s(q.getAsJsonObject(), "qText"));
		}
		j.answers = array(r, "answers");
		return json("thanks", "Thank you for your feedback.");
	}

	// ---- helpers ----

	// an object of key, value pairs (null values left out)
	static JsonObject json(Object... kv) {
		return put(new JsonObject(), kv);
	}

	static JsonObject put(JsonObject o, Object... kv) {
		for (int k = 0; k < kv.length; k += 2)
			if (kv[k + 1] != null) o.add((String) kv[k], gson.toJsonTree(kv[k + 1]));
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

	static JsonArray array(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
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
