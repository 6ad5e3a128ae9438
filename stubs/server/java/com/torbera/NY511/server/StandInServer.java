// Stands in for the app's data server: sign-in and sign-off (mp_login.aspx, mp_CustomLogin.aspx),
// the configuration (mpc_getConfig.aspx), view data and uploads (mdmController.aspx), content
// sign-in (mp_ContentAuth.aspx), the push token (mp_setUserPreferences.aspx), log messages
// (mp_insLogMessage.aspx) and the images its cells point to, served on 127.0.0.1 from the text
// files of its data folder.
package com.torbera.NY511.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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

public class StandInServer
{
	private static HttpServer server;
	private static ServerData data;
	/** SessionID to the signed-in user's ID. */
	private static final Map<String, String> sessions = new HashMap<String, String>();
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

			byte[] camera = path.startsWith("/camera/") && path.endsWith(".png")
				? data.cameraImage(path.substring("/camera/".length(), path.length() - ".png".length())) : null;
			if (path.equals("/mp_login.aspx") || path.equals("/mp_CustomLogin.aspx"))
				reply(exchange, 200, "text/xml", login(params, path.equals("/mp_CustomLogin.aspx")));
			else if (path.equals("/mpc_getConfig.aspx"))
				reply(exchange, 200, "application/octet-stream", config(params));
			else if (path.equals("/mdmController.aspx"))
				reply(exchange, 200, "text/xml", mdm(params, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
			else if (path.equals("/mp_ContentAuth.aspx"))
				reply(exchange, 200, "text/xml", contentAuth(params));
			else if (path.equals("/mp_setUserPreferences.aspx"))
				reply(exchange, 200, "text/xml", userPreferences(params));
			else if (path.equals("/mp_insLogMessage.aspx"))
				reply(exchange, 200, "text/xml", logMessage(params));
			else if (camera != null)
				reply(exchange, 200, "image/png", camera);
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
	 * Signs a user in: the user must exist and, on the custom page or whenever one is sent, the
	 * password must match. The reply's row gives the user, a new session and whether the config
	 * the client holds (its section timestamps) is out of date. logoff=true ends the session.
	 */
	private static byte[] login(Map<String, String> params, boolean custom) throws Exception
	{
		if ("true".equals(params.get("logoff")))
		{
			sessions.remove(params.get("SessionID"));
			contentAuthSessions.remove(params.get("SessionID"));
			return new XmlReply(0, null).toBytes();
		}
		String password = params.containsKey("Password") ? decrypt(params.get("Password")) : "";
		String[] user = data.findUser(decrypt(params.get("UserID")), password, custom || params.containsKey("Password"));
		if (user == null)
			return new XmlReply(100, "The user ID or password is incorrect.").toBytes();

		String sessionID = UUID.randomUUID().toString();
		sessions.put(sessionID, user[0]);
		return new XmlReply(0, null).column("UserID", "UserID", "R").column("AppID", "AppID", "R")
			.column("SessionID", "SessionID", "R").column("FirstName", "FirstName", "R").column("LastName", "LastName", "R")
			.column("ConfigUpdateRequired", "ConfigUpdateRequired", "R")
			.row(user[0], params.get("AppID"), sessionID, user[1], user[2], configCurrent(params) ? "0" : "1").toBytes();
	}

	/** The config file, or nothing when the client's section timestamps are those of the server's. */
	private static byte[] config(Map<String, String> params)
	{
		if (user(params) == null)
			return signInAgain();
		return configCurrent(params) ? new byte[0] : data.configBytes();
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
			return data.upload(viewID, params);
		if (data.isProtected(viewID) && !contentAuthSessions.contains(params.get("SessionID")))
			return new XmlReply(106, "Sign in to see this screen.").toBytes();

		Map<String, String> values = new HashMap<String, String>(params);
		values.put("UserID", user);
		values.put("BaseURL", baseURL);
		return data.viewData(viewID, values).toBytes();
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

	private static byte[] logMessage(Map<String, String> params)
	{
		if (user(params) == null)
			return signInAgain();
		System.out.println("Log from " + user(params) + ": " + params.get("Message"));
		return new XmlReply(0, null).toBytes();
	}

	/** Whether every section the server holds was sent with the server's own "DateTime,RowCount". */
	private static boolean configCurrent(Map<String, String> params)
	{
		for (Map.Entry<String, String> section : data.sectionStamps().entrySet())
			if (!section.getValue().equals(params.get(section.getKey())))
				return false;
		return true;
	}

	/** The signed-in user of the request's session, when its UserID is that user; else null. */
	private static String user(Map<String, String> params)
	{
		String user = sessions.get(params.get("SessionID"));
		return user != null && params.containsKey("UserID") && user.equalsIgnoreCase(decrypt(params.get("UserID"))) ? user : null;
	}

	private static byte[] signInAgain()
	{
		return new XmlReply(110, "Your session has ended. Please sign in again.").toBytes();
	}

	/** The app's credential encryption undone: "~" back to "=", Base64 (line breaks ignored), then DES/CBC with its key and IV. */
	private static String decrypt(String value)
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
