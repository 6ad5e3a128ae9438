// Stands in for the app's data server: sign-in and sign-off (mp_login.aspx, mp_CustomLogin.aspx),
// the configuration (mpc_getConfig.aspx), view data and uploads (mdmController.aspx), the data
// sync (mp_dataSync.aspx), content sign-in (mp_ContentAuth.aspx), the push token
// (mp_setUserPreferences.aspx), log messages (mp_insLogMessage.aspx), the images its cells point
// to and the web pages of its records (web/<name>), served on 127.0.0.1 from the text files of
// its data folder. A site the data names (a first path segment) is served the same way, with its
// own configuration and, when its data says so, Windows (NTLM) sign-in on every request.
package com.torbera.NY511.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

public class StandInServer
{
	private static HttpServer server;
	private static ServerData data;
	/** SessionID to the signed-in user's session. */
	private static final Map<String, Session> sessions = new HashMap<String, Session>();
	/** DeviceID to the user who last signed in on it. */
	private static final Map<String, String> deviceUsers = new HashMap<String, String>();
	/** Users (in lower case) who have accepted the licence agreement. */
	private static final Set<String> eulaAccepted = new HashSet<String>();

	private static final class Session
	{
		final String user;
		/** How long the session lasts unused, in ms; 0 until sign-off. */
		final long idle;
		long lastUse = System.currentTimeMillis();

		Session(String user, long idle)
		{
			this.user = user;
			this.idle = idle;
		}
	}
	/** The sessions that have passed a content sign-in. */
	private static final Set<String> contentAuthSessions = new HashSet<String>();

	/** Runs the server until the process ends: java -Dserver.port=8511 ...StandInServer [data folder]. */
	public static void main(String[] args) throws Exception
	{
		start(Integer.getInteger("server.port", 8511), new File(args.length > 0 ? args[0] : "stubs/server/data"));
	}

	public static synchronized void start(int port, File dataDir) throws Exception
	{
		data = new ServerData(dataDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("Stand-in data server on http://127.0.0.1:" + port + "/ serving " + dataDir);
	}

	public static synchronized void stop() throws Exception
	{
		server.stop(0);
		data.close();
		sessions.clear();
		eulaAccepted.clear();
		deviceUsers.clear();
		contentAuthSessions.clear();
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			Map<String, String> params = new LinkedHashMap<String, String>();
			readForm(exchange.getRequestURI().getRawQuery(), params);
			readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			// The device's position comes as headers; a view's query reads it as :PyxLat and :PyxLong.
			for (String name : new String[] {"PyxLat", "PyxLong", "PyxLocationFixTime"})
				if (exchange.getRequestHeaders().containsKey(name))
					params.put(name, exchange.getRequestHeaders().getFirst(name));

			String site = "";
			int slash = path.indexOf('/', 1);
			Boolean integrated = slash > 0 ? data.isIntegrated(path.substring(1, slash)) : null;
			if (integrated != null)
			{
				site = path.substring(1, slash);
				path = path.substring(slash);
			}
			String windowsUser = null;
			if (Boolean.TRUE.equals(integrated) && (windowsUser = ntlm(exchange)) == null)
				return;
			if ("1".equals(params.get("EULAAccepted")) && user(params) != null)
				eulaAccepted.add(user(params).toLowerCase());

			byte[] camera = path.startsWith("/camera/") && path.endsWith(".png")
				? data.cameraImage(path.substring("/camera/".length(), path.length() - ".png".length())) : null;
			byte[] page = path.startsWith("/web/") ? data.webPage(path.substring("/web/".length()), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/") : null;
			byte[] chart = path.equals("/mdmController.aspx") ? chart(params, exchange.getRequestHeaders()) : null;
			if (path.equals("/mp_login.aspx") || path.equals("/mp_CustomLogin.aspx"))
				reply(exchange, 200, "text/xml", login(params, path.equals("/mp_CustomLogin.aspx"), site, windowsUser));
			else if (path.equals("/mpc_getConfig.aspx"))
				reply(exchange, 200, "application/octet-stream", config(params, site));
			else if (path.equals("/mp_dataSync.aspx"))
				reply(exchange, 200, "application/octet-stream", user(params) == null ? signInAgain() : data.syncBytes(params));
			else if (chart != null)
				reply(exchange, 200, "image/png", chart);
			else if (path.equals("/mp_insLogMessage.aspx"))
				reply(exchange, 200, "text/xml", logMessage(params));
			else if (path.equals("/mdmController.aspx"))
				reply(exchange, 200, "text/xml", mdm(params, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
			else if (path.equals("/mp_ContentAuth.aspx"))
				reply(exchange, 200, "text/xml", contentAuth(params));
			else if (path.equals("/mp_setUserPreferences.aspx"))
				reply(exchange, 200, "text/xml", userPreferences(params));
			else if (camera != null)
				reply(exchange, 200, "image/png", camera);
			else if (page != null)
				reply(exchange, 200, "text/html; charset=utf-8", page);
			else
				reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Windows sign-in (NTLM): a request without an NTLM message is answered with a challenge, a
	 * Type 1 message with a Type 2; returns the user a Type 3 message names ("" for none), or
	 * null when it has answered.
	 */
	private static String ntlm(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] message = authorization != null && authorization.startsWith("NTLM ")
			? Base64.getDecoder().decode(authorization.substring(5).trim()) : null;
		if (message != null && message.length > 8 && message[8] == 3)
		{
			String user = new Type3Message(message).getUser();
			return user == null ? "" : user;
		}
		String challenge = "NTLM";
		if (message != null && message.length > 8 && message[8] == 1)
		{
			byte[] nonce = new byte[8];
			new SecureRandom().nextBytes(nonce);
			challenge += " " + Base64.getEncoder().encodeToString(new Type2Message(new Type1Message(message), nonce, null).toByteArray());
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
		reply(exchange, 401, "text/plain", new byte[0]);
		return null;
	}

	/**
	 * Signs a user in: a guest (GuestAccess=1) as the user guest, on a Windows sign-in site the
	 * user its NTLM message names, with an empty user ID the user of a known device; otherwise
	 * the user must exist and, on the custom page or whenever one is sent, the password must
	 * match. The reply's row gives the user, a new session, the user's sign-in gate (the licence
	 * agreement only until it is accepted) and whether the client needs the config: when the one it
	 * holds (its section timestamps) is out of date, or another user than the device's last signs
	 * in (the client then drops its config). logoff=true ends the session.
	 */
	private static byte[] login(Map<String, String> params, boolean custom, String site, String windowsUser) throws Exception
	{
		if ("true".equals(params.get("logoff")))
		{
			sessions.remove(params.get("SessionID"));
			contentAuthSessions.remove(params.get("SessionID"));
			return new XmlReply(0, null).toBytes();
		}
		String userID = decrypt(params.get("UserID"));
		String[] user;
		if ("1".equals(params.get("GuestAccess")))
			user = data.findUser("guest", "", false);
		else if (windowsUser != null)
			user = data.findUser(windowsUser, "", false);
		else if (userID.isEmpty() && data.deviceUser(params.get("DeviceID")) != null)
			user = data.findUser(data.deviceUser(params.get("DeviceID")), "", false);
		else
		{
			String password = params.containsKey("Password") ? decrypt(params.get("Password")) : "";
			user = data.findUser(userID, password, custom || params.containsKey("Password"));
		}
		if (user == null)
			return new XmlReply(100, "The user ID or password is incorrect.").toBytes();

		String[] gate = data.signInGate(user[0]);
		if (eulaAccepted.contains(user[0].toLowerCase()))
			gate[1] = null;
		// Another user on the device than the last: the client drops its config, so it needs one.
		String lastUser = deviceUsers.put(params.get("DeviceID"), user[0]);
		boolean configNeeded = lastUser != null && !lastUser.equals(user[0]) || !configCurrent(params, site);
		String sessionID = UUID.randomUUID().toString();
		sessions.put(sessionID, new Session(user[0], gate[6] == null ? 0 : Long.parseLong(gate[6]) * 1000));
		return new XmlReply(0, null).column("UserID", "UserID", "R").column("AppID", "AppID", "R")
			.column("SessionID", "SessionID", "R").column("FirstName", "FirstName", "R").column("LastName", "LastName", "R")
			.column("ConfigUpdateRequired", "ConfigUpdateRequired", "R").column("RedirectURL", "RedirectURL", "R")
			.column("EndUserLicenseAgreement", "EndUserLicenseAgreement", "R")
			.column("VersionDetectionDisplayText", "VersionDetectionDisplayText", "R").column("UpgradeURL", "UpgradeURL", "R")
			.column("UpgradeRequired", "UpgradeRequired", "R").column("MessageOfTheDay", "MessageOfTheDay", "R")
			.column("ServerVersion", "ServerVersion", "R").column("DatabaseName", "DatabaseName", "R")
			.column("DatabaseVersion", "DatabaseVersion", "R").column("FindsCrossTerritory", "FindsCrossTerritory", "R")
			.row(user[0], params.get("AppID"), sessionID, user[1], user[2], configNeeded ? "1" : "0",
				gate[0], gate[1], gate[2], gate[3], gate[4], gate[5], "1.0 (stand-in)", "StandIn", "1",
				data.findsCrossTerritory(user[0])).toBytes();
	}

	/** The config file of the sections the client's timestamps miss, or nothing when it misses none. */
	private static byte[] config(Map<String, String> params, String site) throws Exception
	{
		if (user(params) == null)
			return signInAgain();
		return configCurrent(params, site) ? new byte[0] : data.configBytes(params, site);
	}

	/** Data for a view (DOWN), or an upload (op I or U) to the records behind it. */
	private static byte[] mdm(Map<String, String> params, String baseURL) throws Exception
	{
		String user = user(params);
		if (user == null)
			return signInAgain();
		int viewID = params.containsKey("ViewID") ? Integer.parseInt(params.get("ViewID"))
			: data.firstViewOf(Integer.parseInt(params.get("action")));
		if ("I".equals(params.get("op")) || "U".equals(params.get("op")))
			try
			{
				return data.upload(viewID, params);
			}
			catch (SQLiteException e)
			{
				// A rule of the records (a trigger's RAISE) refuses the upload with its message.
				if (e.getResultCode() != SQLiteErrorCode.SQLITE_CONSTRAINT_TRIGGER)
					throw e;
				return new XmlReply(1, e.getMessage().substring(e.getMessage().lastIndexOf('(') + 1, e.getMessage().length() - 1)).toBytes();
			}
		if (data.isProtected(viewID) && !contentAuthSessions.contains(params.get("SessionID")))
			return new XmlReply(106, "Sign in to see this screen.").toBytes();

		Map<String, String> values = new HashMap<String, String>(params);
		values.put("UserID", user);
		values.put("BaseURL", baseURL);
		return data.viewData(viewID, values).url("mdmController.aspx?action=" + params.get("action") + "&ViewID=" + viewID).toBytes();
	}

	/** Keeps a client's log message (a script's logMessage) for the signed-in user. */
	private static byte[] logMessage(Map<String, String> params) throws Exception
	{
		String user = user(params);
		if (user == null)
			return signInAgain();
		data.logMessage(user, params.get("Message"));
		return new XmlReply(0, null).toBytes();
	}

	/** The chart image of a chart view for a signed-in user, sized by the mpScreenWidth/Height headers; else null. */
	private static byte[] chart(Map<String, String> params, Headers headers) throws Exception
	{
		if (user(params) == null || !params.containsKey("ViewID"))
			return null;
		int width = Math.max(100, parseInt(headers.getFirst("mpScreenWidth"))), height = Math.max(100, parseInt(headers.getFirst("mpScreenHeight")));
		return data.chartImage(Integer.parseInt(params.get("ViewID")), params, width, Math.min(height, width));
	}

	private static int parseInt(String value)
	{
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * The save of a content sign-in form: its values (sent as <ControlID>=<value>, named by the
	 * view's controls UserID and Password) must be a user's; the session is then remembered.
	 */
	private static byte[] contentAuth(Map<String, String> params) throws Exception
	{
		if (user(params) == null)
			return signInAgain();
		Map<String, String> values = data.controlValues(Integer.parseInt(params.get("ViewID")), params);
		if (values.get("UserID") == null || data.findUser(values.get("UserID"), values.get("Password"), true) == null)
			return new XmlReply(1, "That sign-in is not allowed to see this screen.").toBytes();
		contentAuthSessions.add(params.get("SessionID"));
		return new XmlReply(0, null).toBytes();
	}

	/** Stores the user's PushDeviceToken; a request without one clears it. */
	private static byte[] userPreferences(Map<String, String> params) throws Exception
	{
		String user = user(params);
		if (user == null)
			return signInAgain();
		data.setPushToken(user, params.get("PushDeviceToken"));
		return new XmlReply(0, null).toBytes();
	}

	/** Whether every section the server holds was sent with the server's own "DateTime,RowCount". */
	private static boolean configCurrent(Map<String, String> params, String site) throws Exception
	{
		for (Map.Entry<String, String> section : data.sectionStamps(site).entrySet())
			if (!section.getValue().equals(params.get(section.getKey())))
				return false;
		return true;
	}

	/**
	 * The signed-in user of the request's session, when its UserID is that user; else null. A
	 * session left unused longer than it lasts ends.
	 */
	private static String user(Map<String, String> params)
	{
		Session session = sessions.get(params.get("SessionID"));
		if (session == null || !params.containsKey("UserID") || !session.user.equalsIgnoreCase(decrypt(params.get("UserID"))))
			return null;
		long now = System.currentTimeMillis();
		if (session.idle > 0 && now - session.lastUse > session.idle)
		{
			sessions.remove(params.get("SessionID"));
			return null;
		}
		session.lastUse = now;
		return session.user;
	}

	private static byte[] signInAgain()
	{
		return new XmlReply(110, "Your session has ended. Please sign in again.").toBytes();
	}

	/** The app's credential encryption undone: "~" back to "=", Base64 (line breaks ignored), then DES/CBC with its key and IV. */
	static String decrypt(String value)
	{
		try
		{
			byte[] iv = new byte[8];
			for (int i = 0; i < iv.length; i++)
				iv[i] = (byte) ((i + 1) * 10);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec("CHANGEME".getBytes(StandardCharsets.US_ASCII))), new IvParameterSpec(iv));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value.replace('~', '='))), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot decrypt " + value, e);
		}
	}

	/** Adds the pairs of a form-encoded string (query or body); a later value of a name wins. */
	private static void readForm(String form, Map<String, String> params)
	{
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Always with Content-Length (an empty body is sent as Content-Length: 0), never chunked or gzipped. */
	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + ", " + body.length + " bytes");
	}
}
