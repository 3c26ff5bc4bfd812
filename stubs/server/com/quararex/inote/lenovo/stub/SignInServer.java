package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the account sign-in service the account module (com.lenovo.lsf) talks to: the
 * address service (http://lds.service.example/addr/1.0/query, port 80), which names the account
 * service at http://uss.service.example:8088/, and that account service. Keeps accounts
 * (password, id, verified flag, linked third-party ids) and tickets in memory and answers in the
 * XML shapes PsXmlDataToolkit and ToolUtil parse: TicketInfo for tickets, status for the
 * verification and message sign-in queries, and an Error with a USS fault Code for refusals
 * (0100 bad account name, 0101 wrong password, 0103 unknown account, 0104 account exists, 0120
 * unknown ticket, 0140 wrong picture code, 0170 password not 4 to 20 characters, 0191 unknown
 * third-party token, 0211/0212 third-party user not linked, without/with an account of that name).
 */
public class SignInServer implements HttpHandler {
	public static final int USS_PORT = 8088;
	private static final String USS = "http://uss.service.example:" + USS_PORT + "/";
	private static final int TTL = 86400;

	private static class Account {
		String userId;
		String password;
		String onekeyPassword;
		boolean verified;
	}

	/** A sign-in by message: the reply the phone must send, and who sent it once it came. */
	private static class SmsRequest {
		String password;
		String body;
		String phone;
	}

	private final HttpServer lds;
	private final HttpServer uss;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> tgts = new HashMap<String, String>(); // tgt -> account name
	private final Map<String, String> captchas = new HashMap<String, String>(); // t -> code
	private final Map<String, SmsRequest> smsRequests = new HashMap<String, SmsRequest>(); // k -> request
	private final Map<String, String> thirdLinks = new HashMap<String, String>(); // third:user -> account
	private final Map<String, String> thirdTokens = new HashMap<String, String>(); // access token -> third:user
	private final Map<String, String> mailbox = new HashMap<String, String>(); // account -> last sent password
	private String lastCaptcha;
	private int captchasServed;
	private long nextUserId = 70001;

	private SignInServer(int ldsPort, int ussPort) throws IOException, InterruptedException {
		uss = Listen.on(ussPort, "/", this, 180);
		try {
			lds = Listen.on(ldsPort, "/", this, 180);
		} catch (IOException | InterruptedException e) {
			uss.stop(0);
			throw e;
		}
	}

	/**
	 * Starts the address service on port 80 and the account service on the port it names; waits up
	 * to three minutes while another stand-in on this machine still holds a port.
	 */
	public static SignInServer start() throws IOException, InterruptedException {
		return new SignInServer(80, USS_PORT);
	}

	/** Stops the address service alone (its answer is cached by the app), freeing port 80. */
	public void stopAddressService() {
		lds.stop(0);
	}

	public void stop() {
		lds.stop(0);
		uss.stop(0);
	}

	/** An account signed up before. */
	public synchronized void account(String name, String password) {
		newAccount(name).password = password;
	}

	/** The code shown in the last picture served, as a user reads it. */
	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	public synchronized int captchasServed() {
		return captchasServed;
	}

	/** The password last sent to an account by the forgotten-password request. */
	public synchronized String sentPassword(String name) {
		return mailbox.get(name);
	}

	/** The message gateway: a message with this body came from this phone number. */
	public synchronized void receiveSms(String phone, String body) {
		for (SmsRequest r : smsRequests.values()) {
			if (r.body.equals(body)) {
				r.phone = phone;
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(Listen.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			String path = ex.getRequestURI().getPath();
			String name = p.containsKey("email") ? p.get("email") : p.get("msisdn");
			Account a = name == null ? null : accounts.get(name);
			if (path.equals("/addr/1.0/query")) {
				if (!"russ001".equals(p.get("sid"))) {
					fault(ex, 404, "LDS-0104");
				} else {
					xml(ex, "<ServerAddress><Address>" + USS + "</Address><TTL>" + TTL + "</TTL></ServerAddress>");
				}
			} else if (path.equals("/capt/1.2/getimage")) {
				captchaImage(ex, p.get("t"));
			} else if (path.equals("/accounts/1.2/user/new/alldevice")) {
				String code = captchas.remove(p.get("t"));
				if (code == null || !code.equalsIgnoreCase(p.get("c"))) {
					fault(ex, 400, "USS-0140");
				} else if (name == null || (!name.contains("@") && !name.matches("\\d{11}"))) {
					fault(ex, 400, "USS-0100");
				} else if (a != null) {
					fault(ex, 400, "USS-0104");
				} else if (!passwordOk(p.get("password"))) {
					fault(ex, 400, "USS-0170");
				} else {
					a = newAccount(name);
					a.password = p.get("password");
					xml(ex, "<Account><Userid>" + a.userId + "</Userid></Account>");
				}
			} else if (path.equals("/authen/1.2/tgt/user/get") || path.matches("/authen/1\\.[24]/tgt/user/get2")) {
				// get2 signs in by message; 1.4 also links the third party's user (its token) to that account.
				boolean onekey = path.endsWith("get2");
				String password = p.get(onekey ? "onekpass" : "password");
				String third = thirdTokens.get(p.get("accesstoken"));
				if (a == null) {
					fault(ex, 400, "USS-0103");
				} else if (password == null || !password.equals(onekey ? a.onekeyPassword : a.password)) {
					fault(ex, 400, "USS-0101");
				} else if (path.startsWith("/authen/1.4/") && third == null) {
					fault(ex, 400, "USS-0191");
				} else {
					if (third != null) {
						thirdLinks.put(third, name);
					}
					tgt(ex, name);
				}
			} else if (path.equals("/authen/1.2/st/get")) {
				String owner = tgts.get(p.get("lpsutgt"));
				if (owner == null) {
					fault(ex, 400, "USS-0120");
				} else {
					xml(ex, "<TicketInfo><Name>lpsst</Name><Value>" + token() + "</Value><TTL>" + TTL
							+ "</TTL></TicketInfo>");
				}
			} else if (path.equals("/authen/1.2/tgt/renew")) {
				String owner = tgts.remove(p.get("lpsutgt"));
				if (owner == null) {
					fault(ex, 400, "USS-0120");
				} else {
					tgt(ex, owner);
				}
			} else if (path.equals("/authen/1.2/clientlogout")) {
				if (tgts.remove(p.get("lpsutgt")) == null) {
					fault(ex, 400, "USS-0120");
				} else {
					xml(ex, "<Result>ok</Result>");
				}
			} else if (path.equals("/accounts/1.2/v/getverificationstatus")) {
				String owner = tgts.get(p.get("lpsutgt"));
				if (owner == null) {
					fault(ex, 400, "USS-0120");
				} else {
					xml(ex, "<Verification><status>" + (accounts.get(owner).verified ? 1 : 0) + "</status></Verification>");
				}
			} else if (path.equals("/accounts/1.2/v/getinfo")) {
				if (a == null) {
					fault(ex, 400, "USS-0103");
				} else if (!a.password.equals(p.get("password"))) {
					fault(ex, 400, "USS-0101");
				} else {
					xml(ex, "<Result>sent</Result>");
				}
			} else if (path.equals("/accounts/1.2/passwd/forgot")) {
				String code = captchas.remove(p.get("t"));
				if (code == null || !code.equalsIgnoreCase(p.get("c"))) {
					fault(ex, 400, "USS-0140");
				} else if (a == null) {
					fault(ex, 400, "USS-0103");
				} else {
					a.password = token().substring(0, 8);
					mailbox.put(name, a.password);
					xml(ex, "<Result>sent</Result>");
				}
			} else if (path.equals("/accounts/1.2/passwd/modify")) {
				if (a == null) {
					fault(ex, 400, "USS-0103");
				} else if (!p.get("password").equals(a.password) && !p.get("password").equals(a.onekeyPassword)) {
					fault(ex, 400, "USS-0101");
				} else if (!passwordOk(p.get("newpassword"))) {
					fault(ex, 400, "USS-0170");
				} else {
					a.password = p.get("newpassword");
					a.onekeyPassword = null;
					xml(ex, "<Result>ok</Result>");
				}
			} else if (path.equals("/accounts/1.4/user/new/sms")) {
				SmsRequest r = new SmsRequest();
				r.password = p.get("password");
				r.body = "ID" + token().substring(0, 10);
				String k = token();
				smsRequests.put(k, r);
				xml(ex, "<Sms><k>" + k + "</k><ttl>600</ttl><to>10690000</to><body>" + r.body + "</body></Sms>");
			} else if (path.equals("/accounts/1.4/user/q/sms")) {
				SmsRequest r = smsRequests.get(p.get("k"));
				if (r == null) {
					fault(ex, 400, "USS-0120");
				} else if (r.phone == null) {
					xml(ex, "<Result><status>-1</status></Result>");
				} else {
					smsRequests.remove(p.get("k"));
					Account owner = accounts.get(r.phone);
					boolean created = owner == null;
					if (created) {
						owner = newAccount(r.phone);
						owner.verified = true;
					}
					owner.onekeyPassword = r.password;
					xml(ex, "<Result><username>" + r.phone + "</username><status>" + (created ? 0 : 1)
							+ "</status><flag>" + (owner.password == null ? 0 : 1) + "</flag></Result>");
				}
			} else if (path.equals("/thirdparty/1.2/user3rd/getappkey")) {
				xml(ex, "<AppKey><keyvalue>" + p.get("thirdname") + "-key</keyvalue><callbackurl>" + USS
						+ "wauthen/callback</callbackurl></AppKey>");
			} else if (path.equals("/authenthird/1.0/tgt/getbythird")) {
				// The third party's user is the name it signed in with; its token stands for it.
				String third = p.get("thirdpartyname") + ":" + name;
				thirdTokens.put(p.get("accesstoken"), third);
				String linked = thirdLinks.get(third);
				if (linked == null) {
					fault(ex, 400, a == null ? "USS-0211" : "USS-0212");
				} else {
					tgt(ex, linked);
				}
			} else if (path.equals("/wauthen/oauth")) {
				// The third party's sign-in page, for this device's user there (edi, the device id
				// encoded), sends the browser back into the app with the ctx it was given and a ticket, or
				// a token to link.
				String third = p.get("n") + ":" + p.get("edi");
				String linked = thirdLinks.get(third);
				String back = p.get("redirect.uri") + "://ctx=" + p.get("ctx") + "&";
				if (linked != null) {
					String tgt = token();
					tgts.put(tgt, linked);
					back += "isbd=1&lpsutgt=" + tgt + "&ttl=" + TTL + "&Userid=" + accounts.get(linked).userId + "&un=" + linked;
				} else {
					String accessToken = token();
					thirdTokens.put(accessToken, third);
					back += "isbd=0&name=" + p.get("n") + "&accesstoken=" + accessToken + "&tid=" + p.get("edi").substring(0, 8)
							+ "&screenname=" + p.get("n") + "-user&appkey=" + p.get("n") + "-key&existed=0";
				}
				ex.getResponseHeaders().set("Location", back);
				send(ex, 302, "text/html", new byte[0]);
			} else if (path.equals("/wauthen/phonebinding")) {
				String third = thirdTokens.get(p.get("accesstoken"));
				if (third == null) {
					fault(ex, 400, "USS-0191");
				} else if (a != null && !p.get("password").equals(a.password)) {
					fault(ex, 400, "USS-0101");
				} else if (a == null && !passwordOk(p.get("password"))) {
					fault(ex, 400, "USS-0170");
				} else {
					if (a == null) {
						newAccount(name).password = p.get("password");
					}
					thirdLinks.put(third, name);
					tgt(ex, name);
				}
			} else {
				fault(ex, 404, "USS-0404");
			}
		} catch (Exception e) {
			fault(ex, 500, "USS-0500");
		}
	}

	private Account newAccount(String name) {
		Account a = new Account();
		a.userId = String.valueOf(nextUserId++);
		accounts.put(name, a);
		return a;
	}

	private static boolean passwordOk(String password) {
		return password != null && password.length() >= 4 && password.length() <= 20;
	}

	private void tgt(HttpExchange ex, String name) throws IOException {
		String tgt = token();
		tgts.put(tgt, name);
		xml(ex, "<TicketInfo><Value>" + tgt + "</Value><TTL>" + TTL + "</TTL><Userid>" + accounts.get(name).userId
				+ "</Userid><Username>" + name + "</Username></TicketInfo>");
	}

	/** A picture of a new five-character code, drawn as text. */
	private void captchaImage(HttpExchange ex, String t) throws IOException {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			code.append(chars.charAt(random.nextInt(chars.length())));
		}
		captchas.put(t, code.toString());
		lastCaptcha = code.toString();
		captchasServed++;
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString(code.toString(), 10, 28);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private String token() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	private static void fault(HttpExchange ex, int status, String code) throws IOException {
		send(ex, status, "text/xml", ("<Error><Code>" + code + "</Code></Error>").getBytes(StandardCharsets.UTF_8));
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
