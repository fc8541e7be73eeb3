/*
 * Stands in for the show's event servers (m.eventserver.example, api.eventdata.example and the
 * other hosts the app names, which the build maps to 127.0.0.1): HTTPS on 127.0.0.1:443, HTTP on
 * 127.0.0.1:80. Test scope only.
 */
package com.talnora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands out the show database the build made from show.sql (stub.dir/db.sqlite3, gzipped per
 * request) and reads that file with sqlite3 where an answer depends on it. What the app sends is
 * kept in memory and later answers come from it. Unlock, login and account-link answers refuse.
 */
public class EventServer implements HttpHandler {
	/** While this system property holds an HTTP status, every request answers with that status. */
	public static final String ERROR_STATUS = "stub.errorStatus";
	/** The next request for the file this system property names answers 503, once. */
	public static final String FAIL_ONCE = "stub.failOnce";
	/** This system property holds the body of the last android/update the app sent, as received. */
	public static final String LAST_UPDATE = "stub.lastUpdate";
	static final String ABBR = "asceports13";
	static final String STATIC = "http://static.vendor.example/" + ABBR;
	static boolean started;

	/** Other attendees the server knows; some hold badges (registrants), some staff booths. */
	static final String PEOPLE = "{'20001':{'first_name':'Laura','last_name':'Chen','title':'Program Chair','company':'Ports 2027','email':'laura.chen@ports2027.example','phone':'+1 555 040 1000','status':'At the registration desk'},"
		+ "'20002':{'first_name':'Ben','last_name':'Okafor','title':'Port Planner','company':'Lagos Port Consult','email':'ben@lpc.example','phone':'+1 555 040 2000','badge':'1002','status':'Looking forward to the keynote'},"
		+ "'20003':{'first_name':'Sofia','last_name':'Rossi','title':'Terminal Manager','company':'Genova Terminals','email':'sofia@gt.example','phone':'','badge':'1003'},"
		+ "'20004':{'first_name':'Omar','last_name':'Haddad','title':'Student','company':'Coastal University','email':'omar@cu.example','phone':'','badge':'1004'},"
		+ "'20011':{'first_name':'Rita','last_name':'Alvarez','title':'Sales Director','company':'Atlantic Dredging Co.','email':'rita@atlantic-dredging.example','phone':'+1 555 010 2002'},"
		+ "'20012':{'first_name':'Marco','last_name':'D\u00edaz','title':'Project Engineer','company':'Atlantic Dredging Co.','email':'marco@atlantic-dredging.example','phone':''},"
		+ "'20021':{'first_name':'Kenji','last_name':'Watanabe','title':'Product Manager','company':'HarborCrane Systems','email':'kenji@harborcrane.example','phone':''}}";

	/** The show record (settings/json), ads included: every feature the app offers is on; "locked" unlocks nothing. */
	public static final String SHOW = "{'name':'Ports 2027 \u2013 Harbour Engineering Conference','locale':'en','language_code':'en',"
		+ "'full_locales':[{'code':'en','name':'English'}],'locales':[{'code':'fr','name':'Fran\u00e7ais'}],"
		+ "'current_android_version':1,'required_android_version':1,'custom_captions':{'Locate Me':'Find a Booth'},"
		+ "'sponsor_launch_url':'" + STATIC + "/images/sponsor_launch.png','sponsor_logo_url':'" + STATIC + "/images/sponsor_logo.png',"
		+ "'twitter_hash_tag':'#ports2027','enable_videos':true,'enable_photos':true,"
		+ "'session_types':{'Technical Session':0,'Workshop':2,'Entertainment':-1},'session_rating_questions':['The speakers','The content','The room'],"
		+ "'lead_survey_id':'1002','exhibitor_survey_id':'1002','product_survey_id':'1002',"
		+ "'ads':[{'id':'1001','type':'banner','live':true,'bannerImageURL':'" + STATIC + "/images/banner1.png','exhibitorId':'1001'},"
		+ "{'id':'1002','type':'banner','live':true,'bannerImageURL':'" + STATIC + "/images/banner2.png','action':'exhibitors'},"
		+ "{'id':'1003','type':'coupon','live':true,'bannerImageURL':'" + STATIC + "/images/coupon1.png','exhibitorId':'1002'},"
		+ "{'id':'1004','type':'coupon','live':true,'bannerImageURL':'" + STATIC + "/images/coupon2.png','landingPageURL':'" + STATIC + "/images/coupon2-page.png','exhibitorId':'1001',"
		+ "'rects':[{'action':'" + ABBR + "://exhibitor?exhibitor=1001'},{'action':'" + ABBR + "://product?product=1001'}]},"
		+ "{'id':'1005','type':'banner','live':false,'bannerImageURL':'" + STATIC + "/images/banner-old.png'}],"
		+ "'forcedSyncHours':8,'sponsor_resume_duration':1.5,'versionCheckTime':600,'routingTurnPenalty':20,'minLocationCertainty':30,'roomScoreLeading':10,'roomScoreInner':1,"
		+ "'features':{'locked':{'exhibitorModule':true},'android':{'buttonOrder':['events','exhibitors','speakers','places']},"
		+ "'bannerRotationTime':30,'leadsNagTime':360,'languageSelectorLanguages':{'English':'en','Fran\u00e7ais':'fr'},"
		+ "'screens':true,'barcodeScanner':true,'calendarsync':true,'copyToPhoneCalendar':true,'dashboardSearchButton':true,"
		+ "'dashboardShowReadAlerts':true,'dashboardShowReadMessages':true,'emailEventHandouts':true,'emailExhibitorHandouts':true,"
		+ "'emailPressItems':true,'EventFiltering':true,'exhibitorNotes':true,'exhibitorSearch':true,'friends':true,'friendsAllowPublish':true,"
		+ "'importContactToProfile':true,'languageSelector':true,'leads':true,'leadsAllowBadgeLink':true,'linkExhibitorAccount':true,"
		+ "'locateExhibitorOnMap':true,'locateMeRooms':true,'mapFilters':true,'mapRouting':true,'multidevicesync':true,"
		+ "'multipleExhibitorPrompt':true,'news':true,'onlineProfile':true,'photos':true,'premiumDocuments':true,'registration':true,"
		+ "'routingUseBoothMidpoints':true,'sessionRating':true,'abstractsHumanSort':true,'videos':true}}";

	/** One app install: what it sent, and what the server answers it with. */
	static class Device {
		String installId, deviceId, fmId, badge;
		JSONObject profile, uploads = new JSONObject(), bookmarks = new JSONObject(), custom = new JSONObject(),
			tags = new JSONObject(), visits = new JSONObject(), notes = new JSONObject(), sharing = new JSONObject();
		int pversion, scheduleRevision, exhibitorRevision;
		byte[] picture;
	}

	JSONObject people;
	List<Device> devices = new ArrayList<Device>();
	JSONObject meetings = new JSONObject(), availability = new JSONObject();
	List<JSONObject> messages = new ArrayList<JSONObject>();
	JSONArray photos = new JSONArray();
	Set<String> flaggedPhotos = new HashSet<String>();
	Map<String, byte[]> uploadedPhotos = new HashMap<String, byte[]>();
	List<String> crashReports = new ArrayList<String>();
	int sequence = 100;

	EventServer() throws Exception {
		people = new JSONObject(PEOPLE);
		for (String name : new String[] {"harbour-1", "quay-cranes", "reception"}) {
			photos.put(new JSONObject().put("full_image", STATIC + "/photos/" + name + ".jpg").put("thumbnail", STATIC + "/photos/" + name + "-thumb.jpg").put("caption", name.replace('-', ' ')));
		}
	}

	/**
	 * Starts both listeners once per JVM. Robolectric loads this class again in every sandbox; there
	 * the ports are taken by the copy already serving, which is then left to answer.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		final Exception[] failure = new Exception[1];
		// Started from a daemon thread, so the servers' dispatcher threads are daemons too.
		Thread starter = new Thread("stub-server") {
			public void run() {
				try {
					EventServer handler = new EventServer();
					HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
					https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
					https.createContext("/", handler);
					HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
					http.createContext("/", handler);
					https.start();
					http.start();
				} catch (BindException e) {
					System.out.println("Event server stand-in already running: " + e);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		starter.setDaemon(true);
		starter.start();
		starter.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		started = true;
	}

	static File dir() {
		return new File(System.getProperty("stub.dir"));
	}

	static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		InputStream in = new FileInputStream(new File(dir(), "server.p12"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, password);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		// The JDK's TLS tables set themselves up once, through the first provider; Robolectric puts
		// Conscrypt first, which can't take all of them, so it steps aside for that one moment.
		Provider first = Security.getProviders()[0];
		Security.removeProvider(first.getName());
		try {
			ctx.createSSLEngine();
		} finally {
			Security.insertProviderAt(first, 1);
		}
		return ctx;
	}

	/** The HTTP and HTTPS listeners share this handler and its state, one request at a time. */
	public synchronized void handle(HttpExchange ex) {
		try {
			String status = System.getProperty(ERROR_STATUS);
			if (status != null) {
				send(ex, Integer.parseInt(status), "text/plain", "Service unavailable".getBytes("UTF-8"));
			} else {
				route(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery(), "UTF-8");
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String lower = path.toLowerCase();
		if (path.equals("/api/acrareport")) {
			crashReports.add(new String(body, "UTF-8"));
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (path.equals("/" + ABBR + "linkBadge")) {
			json(ex, linkBadge(device(q.get("install_id"), q.get("device_id")), q.get("badge"), q.get("lastName")));
		} else if (path.startsWith("/" + ABBR + "/android/profilePicture/")) {
			Device d = byFmId(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", ""));
			if (d == null || d.picture == null) {
				send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			} else {
				send(ex, 200, "image/jpeg", d.picture);
			}
		} else if (path.startsWith("/" + ABBR + "/pictures/uploads/") && uploadedPhotos.containsKey(path)) {
			send(ex, 200, "image/jpeg", uploadedPhotos.get(path));
		} else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
			send(ex, 200, "image/png", png(path.hashCode() | 0xff000000));
		} else if (lower.endsWith(".pdf") || lower.endsWith(".mp3") || lower.endsWith(".mp4")) {
			file(ex, path);
		} else if (path.startsWith("/" + ABBR + "/") || (path.startsWith("/" + ABBR) && path.length() == ABBR.length() + 1)) {
			show(ex, path.substring(Math.min(path.length(), ABBR.length() + 2)), q, body, type);
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
		}
	}

	/** Everything under /{abbreviation}/ on any of the hosts. */
	void show(HttpExchange ex, String rest, Map<String, String> q, byte[] body, String type) throws Exception {
		if (rest.equals("data/currentVersion")) {
			send(ex, 200, "text/plain", query("SELECT currentRevision FROM shows LIMIT 1").getJSONObject(0).getString("currentRevision").getBytes("UTF-8"));
		} else if (rest.equals("data/db.sqlite3.gz")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			gz.write(Files.readAllBytes(new File(dir(), "db.sqlite3").toPath()));
			gz.close();
			send(ex, 200, "application/octet-stream", bytes.toByteArray());
		} else if (rest.equals("data/alert.android.json")) {
			JSONArray alerts = query("SELECT serverId, status, description FROM conferenceAlerts WHERE android <> 0 AND date < strftime('%s', 'now') ORDER BY date DESC LIMIT 1");
			JSONObject alert = new JSONObject();
			if (alerts.length() > 0) {
				alert.put("_id", alerts.getJSONObject(0).getString("serverId")).put("title", alerts.getJSONObject(0).optString("status")).put("description", alerts.getJSONObject(0).optString("description"));
			}
			json(ex, alert);
		} else if (rest.equals("settings/json")) {
			json(ex, new JSONObject(SHOW));
		} else if (rest.equals("android/update")) {
			System.setProperty(LAST_UPDATE, new String(body, "UTF-8"));
			JSONObject in = new JSONObject(new String(body, "UTF-8"));
			Device d = device(in.optString("install_id"), in.optString("device_id"));
			json(ex, update(d, in, q));
		} else if (rest.equals("android/friends")) {
			json(ex, friends(device(q.get("install_id"), q.get("device_id")), new JSONObject(new String(body, "UTF-8"))));
		} else if (rest.equals("registrants")) {
			json(ex, registrants(Integer.parseInt(q.containsKey("since") ? q.get("since") : "0")));
		} else if (rest.startsWith("exhibitors_staff/")) {
			json(ex, staff(rest.substring("exhibitors_staff/".length())));
		} else if (rest.startsWith("exhibitor_staff/") && rest.contains("/availability/")) {
			String[] parts = rest.split("/");
			json(ex, new JSONObject().put("result", setAvailability(parts[1], parts[3], form(new String(body, "ISO-8859-1"), charset(type)).get("meeting_slots")) ? "OK" : "FAIL"));
		} else if (rest.startsWith("unlock/")) {
			json(ex, new JSONObject().put("result", "FAIL").put("message", "Invalid code"));
		} else if (rest.equals("android/linkAccount") || rest.equals("staff/linkAccount")) {
			json(ex, new JSONObject().put("error", true).put("message", "Unknown email or password"));
		} else if (rest.equals("android/linkBadge")) {
			json(ex, linkBadge(device(q.get("install_id"), q.get("device_id")), q.get("badge"), q.get("lastname")));
		} else if (rest.equals("abstract_body_on_demand")) {
			json(ex, abstractBody(q.get("id"), q.get("body_crc32")));
		} else if (rest.equals("android/uploadProfilePicture")) {
			Map<String, String> parts = multipart(body, type);
			Device d = device(parts.get("install_id"), parts.get("device_id"));
			d.picture = "true".equals(parts.get("delete")) || !parts.containsKey("image") ? null : parts.get("image").getBytes("ISO-8859-1");
			if (d.profile != null) {
				d.pversion++;
			}
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (rest.equals("pictures/json")) {
			JSONArray images = new JSONArray();
			for (int i = 0; i < photos.length(); i++) {
				String full = photos.getJSONObject(i).getString("full_image");
				if (!flaggedPhotos.contains(full.substring(full.lastIndexOf('/') + 1, full.lastIndexOf('.')))) {
					images.put(photos.getJSONObject(i));
				}
			}
			json(ex, new JSONObject().put("images", images));
		} else if (rest.equals("pictures/upload")) {
			Map<String, String> parts = multipart(body, type);
			String name = "/" + ABBR + "/pictures/uploads/" + (++sequence) + ".jpg";
			uploadedPhotos.put(name, parts.get("image").getBytes("ISO-8859-1"));
			String url = "http://m.appserver.example" + name;
			photos.put(new JSONObject().put("full_image", url).put("thumbnail", url).put("caption", parts.containsKey("caption") ? new String(parts.get("caption").getBytes("ISO-8859-1"), "UTF-8") : ""));
			json(ex, new JSONObject().put("result", "OK"));
		} else if (rest.equals("iphone/flagPhoto")) {
			flaggedPhotos.add(q.get("id"));
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (rest.equals("android/sendMessage")) {
			Map<String, String> f = form(new String(body, "ISO-8859-1"), charset(type));
			Device d = device(f.get("install_id"), f.get("device_id"));
			message(f.get("to"), d.fmId, f.get("subject"), f.get("message"));
			send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (rest.equals("attendee/device_login")) {
			page(ex, "Multi-device sync", "<p>Sign in with the account you use on your other device.</p><form onsubmit=\"document.location='" + ABBR
				+ "://link?email=' + encodeURIComponent(this.email.value) + '&amp;password=' + encodeURIComponent(this.password.value); return false;\">"
				+ "<p><input name=\"email\" type=\"email\" placeholder=\"Email\"/></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"/></p><p><input type=\"submit\" value=\"Sign in\"/></p></form>");
		} else if (rest.equals("news/android")) {
			StringBuilder list = new StringBuilder("<ul>");
			JSONArray news = query("SELECT feedName, title, permalink FROM newsItems ORDER BY date DESC");
			for (int i = 0; i < news.length(); i++) {
				JSONObject item = news.getJSONObject(i);
				if (!q.containsKey("feedName") || q.get("feedName").equals(item.optString("feedName"))) {
					list.append("<li><a href=\"").append(item.optString("permalink")).append("\">").append(html(item.optString("title"))).append("</a> <small>").append(html(item.optString("feedName"))).append("</small></li>");
				}
			}
			page(ex, q.containsKey("feedName") ? q.get("feedName") : "News", list.append("</ul>").toString());
		} else {
			page(ex, "Ports 2027", "<p>March 10-11, 2027 - Harbour Convention Center</p><p><small>" + html(rest) + "</small></p>");
		}
	}

	/** The reply to android/update: keeps the upload, then answers with this install's state. */
	JSONObject update(Device d, JSONObject in, Map<String, String> q) throws Exception {
		SimpleDateFormat upload = new SimpleDateFormat("yyMMddHHmm");
		upload.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (String key : new String[] {"s", "r", "survey", "hunt", "leads", "gcm"}) {
			if (in.has(key)) {
				d.uploads.accumulate(key, in.get(key));
			}
		}
		JSONObject p = in.optJSONObject("p");
		// The app sends an empty object when its profile was not edited
		if (p != null && p.has("v")) {
			d.pversion = p.optInt("v");
			d.profile = new JSONObject().put("first_name", p.optString("fn")).put("last_name", p.optString("ln")).put("email", p.optString("e"))
				.put("title", p.optString("t")).put("company", p.optString("c")).put("phone", p.optString("p")).put("twitter_profile", p.optString("tp"))
				.put("status", p.optString("s")).put("publish", p.optBoolean("pub"));
		}
		JSONArray items = in.optJSONArray("si");
		JSONArray ids = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			int id = item.has("id") ? item.getInt("id") : ++sequence;
			ids.put(id);
			if (item.optString("ssid").length() > 0) {
				d.bookmarks.put(item.getString("ssid"), item.optBoolean("del"));
			} else if (item.optBoolean("del")) {
				d.custom.remove(Integer.toString(id));
			} else {
				d.custom.put(Integer.toString(id), new JSONObject().put("id", id).put("start", serverDate(upload.parse(item.getString("date")).getTime()))
					.put("minutes_long", (int) item.optDouble("dur", 0)).put("title", item.optString("n")).put("schedule_id", "")
					.put("is_external", item.optBoolean("ex")).put("location_description", item.optString("l")).put("notes", item.optString("not"))
					.put("exhibitor_id", item.optString("esid")).put("deleted", false).put("color", item.optInt("c", 8385)));
			}
			d.scheduleRevision++;
		}
		d.exhibitorRevision += keep(d.tags, in.optJSONArray("eb")) + keep(d.visits, in.optJSONArray("ev"));
		JSONArray notes = in.optJSONArray("notes");
		for (int i = 0; notes != null && i < notes.length(); i++) {
			JSONObject n = notes.getJSONObject(i);
			d.notes.put(n.optString("model_id"), new JSONObject().put("model_id", n.optString("model_id")).put("name", n.optString("name")).put("text", n.optString("text")).put("type", n.optString("type")));
		}
		JSONArray requests = in.optJSONArray("requestMeetings");
		for (int i = 0; requests != null && i < requests.length(); i++) {
			requestMeeting(d, requests.getJSONObject(i), upload);
		}
		JSONArray responses = in.optJSONArray("meetingResponses");
		for (int i = 0; responses != null && i < responses.length(); i++) {
			respond(d, responses.getJSONObject(i), upload);
		}

		JSONObject out = new JSONObject().put("serverTime", System.currentTimeMillis() / 1000).put("new_schedule_ids", ids);
		JSONArray schedule = new JSONArray();
		for (Iterator<?> it = d.bookmarks.keys(); it.hasNext();) {
			String id = (String) it.next();
			schedule.put(new JSONObject().put("schedule_id", id).put("is_deleted", d.bookmarks.getBoolean(id)));
		}
		out.put("schedule", schedule).put("custom_schedule", values(d.custom));
		out.put("exhibitors", tagList(d.tags)).put("exhibitors_visited", tagList(d.visits)).put("notes", values(d.notes));
		if (d.badge != null) {
			out.put("assets", new JSONArray().put(new JSONObject().put("id", "badge-" + d.badge).put("image_url", STATIC + "/images/badge-" + d.badge + ".png")));
		}
		out.put("beta", false).put("si", d.scheduleRevision).put("ei", d.exhibitorRevision).put("fm_id", d.fmId);
		out.put("quick_checkin_image_url", STATIC + "/images/checkin-" + d.fmId + ".png");
		if (d.profile != null) {
			String picture = d.picture == null ? "" : "https://m.eventserver.example/" + ABBR + "/android/profilePicture/" + d.fmId + ".jpg";
			out.put("pversion", d.pversion).put("profile", new JSONObject(d.profile.toString()).put("profile_image_url", picture));
		}
		JSONArray inbox = new JSONArray();
		for (JSONObject m : messages) {
			if (m.getString("to").equals(d.fmId)) {
				inbox.put(m);
			}
		}
		out.put("inbox", inbox);
		JSONArray mine = new JSONArray();
		for (Iterator<?> it = meetings.keys(); it.hasNext();) {
			JSONObject m = meetings.getJSONObject((String) it.next());
			if (attendee(m, d.fmId) != null) {
				mine.put(m);
			}
		}
		return out.put("meetings", mine).put("linked_staff_id", "");
	}

	/** Upserts {esi, del} pairs; returns how many changed. */
	static int keep(JSONObject into, JSONArray items) throws Exception {
		for (int i = 0; items != null && i < items.length(); i++) {
			into.put(items.getJSONObject(i).getString("esi"), items.getJSONObject(i).optBoolean("del"));
		}
		return items == null ? 0 : items.length();
	}

	static JSONArray tagList(JSONObject tags) throws Exception {
		JSONArray list = new JSONArray();
		for (Iterator<?> it = tags.keys(); it.hasNext();) {
			String id = (String) it.next();
			list.put(new JSONObject().put("exhibitor_id", id).put("deleted", tags.getBoolean(id)));
		}
		return list;
	}

	static JSONArray values(JSONObject map) throws Exception {
		JSONArray list = new JSONArray();
		for (Iterator<?> it = map.keys(); it.hasNext();) {
			list.put(map.get((String) it.next()));
		}
		return list;
	}

	/** A meeting request to exhibitor staff: the requester has accepted, the staff member not yet; a message links it. */
	void requestMeeting(Device d, JSONObject r, SimpleDateFormat upload) throws Exception {
		JSONObject staff = people.optJSONObject(r.optString("attendee_id"));
		JSONArray attendees = new JSONArray().put(attendeeJson(d.fmId, d.profile, true, false));
		if (staff != null) {
			attendees.put(attendeeJson(r.optString("attendee_id"), staff, false, true));
		}
		String id = "M" + (++sequence);
		meetings.put(id, new JSONObject().put("_id", id).put("topic", r.optString("topic")).put("duration", Integer.parseInt(r.optString("duration", "30")))
			.put("status", "pending").put("location", r.optString("location")).put("exhibitor_id", r.optString("exhibitor_id"))
			.put("date", serverDate(upload.parse(r.getString("date")).getTime())).put("hidden", "false").put("comments", new JSONArray()).put("attendees", attendees));
		message(d.fmId, r.optString("attendee_id"), "Meeting request: " + r.optString("topic"), "Your request was sent to the exhibitor's staff.");
		messages.get(messages.size() - 1).put("meeting_id", id);
	}

	static JSONObject attendeeJson(String id, JSONObject p, boolean accepted, boolean staff) throws Exception {
		p = p == null ? new JSONObject() : p;
		return new JSONObject().put("attendee_id", id).put("name", (p.optString("first_name") + " " + p.optString("last_name")).trim())
			.put("title", p.optString("title")).put("company", p.optString("company")).put("phone", p.optString("phone")).put("email", p.optString("email"))
			.put("picture_url", "").put("accepted", accepted ? "true" : "false").put("staff", staff);
	}

	static JSONObject attendee(JSONObject meeting, String id) throws Exception {
		JSONArray attendees = meeting.getJSONArray("attendees");
		for (int i = 0; i < attendees.length(); i++) {
			if (attendees.getJSONObject(i).getString("attendee_id").equals(id)) {
				return attendees.getJSONObject(i);
			}
		}
		return null;
	}

	/** Accept, decline (hides the meeting) or a new time, plus any new comments. */
	void respond(Device d, JSONObject r, SimpleDateFormat upload) throws Exception {
		JSONObject m = meetings.optJSONObject(r.optString("meeting_id"));
		JSONObject me = m == null ? null : attendee(m, d.fmId);
		if (me == null) {
			return;
		}
		if ("accept".equals(r.optString("response"))) {
			me.put("accepted", "true");
		} else if ("decline_and_hide".equals(r.optString("response"))) {
			me.put("accepted", "false");
			m.put("hidden", "true").put("status", "declined");
		}
		if (r.has("date")) {
			m.put("date", serverDate(upload.parse(r.getString("date")).getTime()));
		}
		JSONArray comments = r.optJSONArray("comments");
		JSONArray kept = m.getJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			String text = comments.getJSONObject(i).optString("text");
			boolean known = false;
			for (int j = 0; j < kept.length(); j++) {
				known |= kept.getJSONObject(j).optString("text").equals(text) && kept.getJSONObject(j).optString("attendee_id").equals(d.fmId);
			}
			if (!known) {
				kept.put(new JSONObject().put("date", serverDate(System.currentTimeMillis())).put("attendee_id", d.fmId).put("text", text));
			}
		}
	}

	/** Everyone gets Laura and Ben as friends (Ben shares his schedule) and a request from Sofia. */
	JSONObject friends(Device d, JSONObject in) throws Exception {
		JSONArray sent = in.optJSONArray("friends");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			d.sharing.put(sent.getJSONObject(i).getString("id"), sent.getJSONObject(i).optBoolean("publish_schedule_to"));
		}
		JSONArray list = new JSONArray();
		for (String id : new String[] {"20001", "20002"}) {
			JSONObject p = people.getJSONObject(id);
			JSONArray schedule = new JSONArray();
			if (id.equals("20002")) {
				JSONArray rows = query("SELECT sc.serverId, sc.date, sc.duration, s.title, s.description, coalesce(sc.locationDescription, s.locationDescription) AS location, sc.exhibitorServerId FROM schedules sc, sessions s WHERE sc.sessionId = s.rowid AND sc.serverId IN ('1001', '1002')");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					schedule.put(new JSONObject().put("deleted", false).put("start", serverDate(row.getLong("date") * 1000)).put("schedule_id", row.getString("serverId"))
						.put("title", row.optString("title")).put("description", row.opt("description")).put("minutes_long", row.optInt("duration"))
						.put("id", "F" + id + row.getString("serverId")).put("location_description", row.opt("location")).put("exhibitor_id", row.isNull("exhibitorServerId") ? "" : row.getString("exhibitorServerId")));
				}
			}
			list.put(new JSONObject().put("id", id).put("first_name", p.getString("first_name")).put("last_name", p.getString("last_name"))
				.put("title", p.optString("title")).put("company", p.optString("company")).put("email", p.optString("email")).put("phone", p.optString("phone"))
				.put("twitter_profile", "").put("profile_image_url", STATIC + "/images/person-" + id + ".png").put("profile_thumb_url", STATIC + "/images/person-" + id + "-thumb.png")
				.put("status", p.optString("status")).put("status_date", 1795179600.0).put("status_exhibitor_id", "")
				.put("sharing_schedule", schedule.length() > 0).put("sending_schedule", d.sharing.optBoolean(id)).put("ts", 1).put("schedule", schedule));
		}
		JSONObject sofia = people.getJSONObject("20003");
		JSONArray requests = new JSONArray().put(new JSONObject().put("first_name", sofia.getString("first_name")).put("last_name", sofia.getString("last_name"))
			.put("title", sofia.optString("title")).put("company", sofia.optString("company")).put("key", "K20003")
			.put("profile_image_url", STATIC + "/images/person-20003-thumb.png").put("id", "20003").put("ignored", false));
		return new JSONObject().put("ts", Long.toString(System.currentTimeMillis() / 1000)).put("friends", list).put("requests", requests);
	}

	/** Attendees with a badge, from index since on; the id is md5(abbreviation + badge). */
	JSONObject registrants(int since) throws Exception {
		JSONArray list = new JSONArray();
		int index = 0;
		for (Iterator<?> it = people.keys(); it.hasNext();) {
			JSONObject p = people.getJSONObject((String) it.next());
			if (p.has("badge") && index++ >= since) {
				list.put(new JSONObject().put("first_name", p.getString("first_name")).put("last_name", p.getString("last_name")).put("id", md5(ABBR + p.getString("badge"))).put("data", p.toString()));
			}
		}
		return new JSONObject().put("next_since", index).put("registrants", list);
	}

	/** A badge whose last name matches links this install: its profile and registration assets come from it. */
	JSONObject linkBadge(Device d, String badge, String lastName) throws Exception {
		for (Iterator<?> it = people.keys(); it.hasNext();) {
			JSONObject p = people.getJSONObject((String) it.next());
			if (badge != null && badge.equals(p.optString("badge")) && p.getString("last_name").equalsIgnoreCase(lastName == null ? "" : lastName.trim())) {
				d.badge = badge;
				d.profile = new JSONObject().put("first_name", p.getString("first_name")).put("last_name", p.getString("last_name")).put("email", p.optString("email"))
					.put("title", p.optString("title")).put("company", p.optString("company")).put("phone", p.optString("phone")).put("twitter_profile", "");
				d.pversion++;
				return new JSONObject().put("error", false).put("profile", new JSONObject(d.profile.toString()).put("version", d.pversion));
			}
		}
		return new JSONObject().put("error", true).put("message", "Badge not found");
	}

	/** The staff of one exhibitor with their slots; meetings they are in are busy. */
	JSONArray staff(String exhibitorId) throws Exception {
		JSONArray rows = query("SELECT serverId, exhibitorId, meetingSlots FROM exhibitorStaff");
		JSONArray list = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (!row.optString("exhibitorId").equals(exhibitorId)) {
				continue;
			}
			String id = row.getString("serverId");
			List<JSONObject> busy = new ArrayList<JSONObject>();
			for (Iterator<?> it = meetings.keys(); it.hasNext();) {
				JSONObject m = meetings.getJSONObject((String) it.next());
				if (attendee(m, id) != null && !"true".equals(m.optString("hidden"))) {
					long start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").parse(m.getString("date")).getTime();
					busy.add(new JSONObject().put("start", m.getString("date")).put("end", serverDate(start + m.optInt("duration") * 60000L)));
				}
			}
			// By start, as MeetingSchedule.handleConflicts reads them; serverDate's GMT text sorts as its time.
			busy.sort(Comparator.comparing(b -> b.optString("start")));
			JSONObject p = people.optJSONObject(id);
			JSONArray slots = availability.has(exhibitorId + "/" + id) ? availability.getJSONArray(exhibitorId + "/" + id) : new JSONArray(row.optString("meetingSlots", "[]"));
			list.put(new JSONObject().put("attendee_id", id).put("name", p == null ? id : p.getString("first_name") + " " + p.getString("last_name"))
				.put("title", p == null ? "" : p.optString("title")).put("meeting_slots", slots).put("busy_slots", new JSONArray(busy)));
		}
		return list;
	}

	/** Only staff of that exhibitor may set its slots, sent as [{start, end}] in yyMMddHHmm UTC. */
	boolean setAvailability(String exhibitorId, String attendeeId, String slots) throws Exception {
		boolean isStaff = false;
		JSONArray rows = query("SELECT serverId, exhibitorId FROM exhibitorStaff");
		for (int i = 0; i < rows.length(); i++) {
			isStaff |= rows.getJSONObject(i).optString("serverId").equals(attendeeId) && rows.getJSONObject(i).optString("exhibitorId").equals(exhibitorId);
		}
		if (!isStaff || slots == null) {
			return false;
		}
		SimpleDateFormat upload = new SimpleDateFormat("yyMMddHHmm");
		upload.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray in = new JSONArray(slots);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			kept.put(new JSONObject().put("start_time", serverDate(upload.parse(in.getJSONObject(i).getString("start")).getTime()))
				.put("end_time", serverDate(upload.parse(in.getJSONObject(i).getString("end")).getTime())));
		}
		availability.put(exhibitorId + "/" + attendeeId, kept);
		return true;
	}

	/** "match" when the app's CRC-32 equals the body's, else the body and its CRC-32. */
	static JSONObject abstractBody(String id, String crc) throws Exception {
		JSONArray papers = query("SELECT serverId, body FROM papers");
		for (int i = 0; i < papers.length(); i++) {
			if (papers.getJSONObject(i).optString("serverId").equals(id)) {
				String body = papers.getJSONObject(i).optString("body");
				CRC32 sum = new CRC32();
				sum.update(body.getBytes("UTF-8"));
				String value = Long.toString(sum.getValue());
				return value.equals(crc) ? new JSONObject().put("status", "match") : new JSONObject().put("status", "no match").put("new_body_crc32", value).put("body", body);
			}
		}
		return new JSONObject().put("status", "not found");
	}

	/** Dated a second back: the dashboard lists only messages dated before now, in whole seconds. */
	void message(String to, String from, String subject, String text) throws Exception {
		messages.add(new JSONObject().put("_id", "MSG" + (++sequence)).put("to", to).put("date", serverDate(System.currentTimeMillis() - 1000))
			.put("from_attendee_id", from).put("from_exhibitor_id", "").put("subject", subject == null ? "" : subject).put("message", text == null ? "" : text)
			.put("meeting_id", JSONObject.NULL));
	}

	/** Finds an install by either id, or makes one with a new FMID and a welcome message. */
	Device device(String installId, String deviceId) throws Exception {
		for (Device d : devices) {
			// An install is known by its id; a call without one, by its device
			if ((installId != null && installId.length() > 0) ? installId.equals(d.installId) : (deviceId != null && deviceId.length() > 0 && deviceId.equals(d.deviceId))) {
				d.installId = d.installId == null ? installId : d.installId;
				d.deviceId = d.deviceId == null ? deviceId : d.deviceId;
				return d;
			}
		}
		Device d = new Device();
		d.installId = installId;
		d.deviceId = deviceId;
		d.fmId = Integer.toString(30001 + devices.size());
		devices.add(d);
		message(d.fmId, "20001", "Welcome to Ports 2027", "Hello! Your schedule, notes and bookmarks now sync with the show. See you in March.");
		return d;
	}

	Device byFmId(String fmId) {
		for (Device d : devices) {
			if (d.fmId.equals(fmId)) {
				return d;
			}
		}
		return null;
	}

	/** Runs one fixed query on the show database with sqlite3 and returns its rows. */
	static JSONArray query(String sql) throws Exception {
		Process p = new ProcessBuilder("sqlite3", "-json", "-readonly", new File(dir(), "db.sqlite3").getPath(), sql).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
		p.waitFor();
		return new JSONArray(out.length() == 0 ? "[]" : out);
	}

	static String serverDate(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(ms);
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String charset(String contentType) {
		int at = contentType == null ? -1 : contentType.indexOf("charset=");
		return at < 0 ? "UTF-8" : contentType.substring(at + 8).trim();
	}

	static Map<String, String> form(String s, String charset) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return map;
	}

	/** Part name to content; file contents stay byte for byte as ISO-8859-1 text. */
	static Map<String, String> multipart(byte[] body, String contentType) throws Exception {
		Map<String, String> parts = new HashMap<String, String>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		for (String part : new String(body, "ISO-8859-1").split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head > 0 && name > 0 && name < head) {
				String content = part.substring(head + 4);
				parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
			}
		}
		return parts;
	}

	/** Handouts, documents and videos: placeholder bytes, resumable with a Range header. */
	void file(HttpExchange ex, String path) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals(System.getProperty(FAIL_ONCE))) {
			System.clearProperty(FAIL_ONCE);
			send(ex, 503, "text/plain", "Service unavailable".getBytes("UTF-8"));
			return;
		}
		byte[] data = name.toLowerCase().endsWith(".pdf")
			? ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\ntrailer<</Root 1 0 R>>\n%% " + name + "\n%%EOF\n").getBytes("UTF-8")
			: new byte[4096];
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null || !range.startsWith("bytes=") ? 0 : Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		byte[] rest = new byte[data.length - from];
		System.arraycopy(data, from, rest, 0, rest.length);
		send(ex, from > 0 ? 206 : 200, name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", rest);
	}

	/** A 256 x 256 PNG of one solid colour. */
	static byte[] png(int argb) throws Exception {
		int size = 256;
		byte[] raw = new byte[size * (1 + size * 4)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int at = y * (1 + size * 4) + 1 + x * 4;
				raw[at] = (byte) (argb >> 16);
				raw[at + 1] = (byte) (argb >> 8);
				raw[at + 2] = (byte) argb;
				raw[at + 3] = (byte) (argb >> 24);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length];
		byte[] idat = new byte[deflater.deflate(buffer)];
		System.arraycopy(buffer, 0, idat, 0, idat.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 8, 6, 0, 0, 0});
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		int32(out, data.length);
		out.write(type.getBytes("US-ASCII"));
		out.write(data);
		int32(out, crc.getValue());
	}

	static void int32(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}

	static void page(HttpExchange ex, String title, String content) throws Exception {
		send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta name=\"viewport\" content=\"width=device-width\"/><title>" + title + "</title></head><body><h1>"
			+ title + "</h1>" + content + "</body></html>").getBytes("UTF-8"));
	}

	/** JSON as ASCII: every other character is sent as a \\uXXXX escape. */
	static void json(HttpExchange ex, Object value) throws Exception {
		StringBuilder b = new StringBuilder();
		for (char c : value.toString().toCharArray()) {
			b.append(c < 128 ? Character.toString(c) : String.format("\\u%04x", (int) c));
		}
		send(ex, 200, "application/json", b.toString().getBytes("US-ASCII"));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
