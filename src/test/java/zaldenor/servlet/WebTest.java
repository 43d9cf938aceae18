/*
 * Starts an XGate session server with one seeded SID and the example app in Jetty, both on free
 * ports. It then fills a ZaldenorSession, plugin, by hand with that SID's keys. Cipher uses those
 * keys to encrypt requests the way the client would and to open the pages it gets back. Requests
 * carry q=SID;ciphertext. Pages are searched by regex for their encrypted areas, which are then
 * decrypted. Other tests drive ZaldenorOutputStream, ZaldenorPrintWriter,
 * ZaldenorHttpServletRequest and ZaldenorRequestDispatcher directly, using in-memory sinks and
 * java.lang.reflect.Proxy requests. Tests needing other settings swap the process-wide config with
 * ConfigAndLogTest.load and restore it in finally.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import example.ExampleServer;
import zaldenor.crypto.Cipher;
import zaldenor.crypto.EnvelopeData;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.stub.XGate;

/** The example web app in Jetty; the plug-in's side is played with Cipher on the session's keys. */
public class WebTest
{
	/**
	 * The Korean text checks the charset in both directions: in the encrypted form and in the
	 * opened page.
	 */
	static final String KOREAN = "가나다 한글";
	static final String UA = "Mozilla/5.0 (X11; Linux) Gecko/20100101 Firefox/128.0";   // user agent type G

	static ZaldenorConfig config;
	static XGate xgate;
	static Server jetty;
	/**
	 * base is the HTTP root of the Jetty app; sid is the one session every request in this class
	 * uses.
	 */
	static String base, sid;
	static ZaldenorSession plugin;
	static Cipher cipher;

	@BeforeClass
	public static void start() throws Exception
	{
		config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
		Map<String, String> keys = XGate.readSessions(new File("stubs/java/sessions.txt")).values().iterator().next();
		xgate = new XGate(0);
		xgate.start();
		// The fixed suffix after the server's prefix makes this SID known before any request.
		sid = xgate.sidPrefix() + "0000a001";
		xgate.addSession(sid, keys);
		jetty = ExampleServer.start(0);
		// Jetty was started on port 0, so the real port is read back from the server.
		base = "http://127.0.0.1:" + ExampleServer.port(jetty);

		// Created with a null SID, so it is not looked up; every key and algorithm field is set
		// from the seeded key set just below.
		plugin = new ZaldenorSession(config, null, "/", "G");
		plugin.mode = Integer.parseInt(keys.get("MODE"));
		plugin.bulk_cipher_algorithm = Integer.parseInt(keys.get("BULK_CIPHER_ALGORITHM"));
		plugin.hash_algorithm = Integer.parseInt(keys.get("HASH_ALGORITHM"));
		plugin.client_MAC_key = keys.get("CLIENT_MAC_KEY");
		plugin.client_key = keys.get("CLIENT_KEY");
		plugin.client_IV = keys.get("CLIENT_IV");
		plugin.server_MAC_key = keys.get("SERVER_MAC_KEY");
		plugin.server_key = keys.get("SERVER_KEY");
		plugin.server_IV = keys.get("SERVER_IV");
		// Encrypts and decrypts with UTF-8, matching how the form and pages are read in these
		// tests.
		cipher = new Cipher(config, "UTF-8");
		// the server key for the enveloped page: registered here, as the licence check keeps the library from it
		new ZaldenorLib(null).set_SetServerKeyPWD("target/pki/keydb".getBytes(),
			"cn=zaldenor-server,ou=web,o=zaldenor,c=kr".getBytes(), "serverpw".getBytes(), 1);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.stop();
		xgate.stop();
	}

	/** q as the plug-in sends it: SID;encrypted form. */
	static String q(String form) throws Exception
	{
		// The ciphertext is URL-encoded after encryption; the SID and the ';' stay as they are.
		return "q=" + sid + ";" + URLEncoder.encode(cipher.BlockCrpdtEncrypt(plugin, form), "UTF-8");
	}

	static String form() throws Exception
	{
		// The Korean value is URL-encoded inside the plain form, before the form is encrypted.
		return "a=1&b=" + URLEncoder.encode(KOREAN, "UTF-8");
	}

	static String[] request(String path, String post) throws Exception
	{
		return request(path, post, "application/x-www-form-urlencoded");
	}

	/** The status, then the Location header or the body. */
	static String[] request(String path, String post, String contentType) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so the 302 status and its Location can be asserted.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", UA);
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(post.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		// Any status other than 200 gives the status and the Location header, null if there is
		// none, and the body is not read.
		if (status != 200)
			return new String[] { "" + status, c.getHeaderField("Location") };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			// read returns -1 at the end, which stops the loop.
			for (int n; (n = in.read(b)) > 0;)
				body.write(b, 0, n);
		}
		return new String[] { "200", body.toString("UTF-8") };
	}

	static String page(String path) throws Exception
	{
		String[] r = request(path, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** The ciphertext of the n-th encrypted area of a page: its lines s += '...' (or encXML += '...'). */
	static String cipherText(String html, int n)
	{
		// An area starts with "var s = '';" or "var encXML = '';". One or more lines then append a
		// quoted chunk to the same variable, through the backreference \1. For example "var s =
		// '';\ns += 'AB';\ns += 'CD';\n" gives "ABCD".
		Matcher area = Pattern.compile("var (s|encXML) = '';\n((?:\\1 \\+= '[^']*';\n)+)").matcher(html);
		// find is called n+1 times to reach area n, counting from 0; a page with fewer areas fails
		// with its HTML shown.
		for (int i = 0; i <= n; i++)
			assertTrue(html, area.find());
		// Strips each line down to its chunk and joins the chunks.
		return area.group(2).replaceAll("(s|encXML) \\+= '([^']*)';\n", "$2");
	}

	static String open(String html, int n)
	{
		// Areas written for BlockOwnDecrypt2 are opened by the tests themselves with that method
		// instead.
		return cipher.BlockOwnDecrypt(plugin, cipherText(html, n));
	}

	/** The bare ciphertext in the page's element of that id. */
	static String openBare(String html, String id)
	{
		// Takes the element's text up to the first '<'.
		Matcher m = Pattern.compile("<p id=\"" + id + "\">([^<]*)</p>").matcher(html);
		assertTrue(html, m.find());
		return cipher.BlockOwnDecrypt(plugin, m.group(1));
	}

	static void assertParameters(String decrypted) throws Exception
	{
		// The pages list each parameter as a name=value line ending in \n.
		assertTrue(decrypted, decrypted.contains("a=1\n"));
		assertTrue(decrypted, decrypted.contains("b=" + KOREAN + "\n"));
	}

	@Test
	public void servletGetsDecryptedParametersAndEncryptsItsPage() throws Exception
	{
		// A GET with q in the query string; the Korean value must not appear in the clear anywhere
		// in the page.
		String html = page("/demo?" + q(form()));
		assertFalse(html.contains(KOREAN));
		assertParameters(open(html, 0));

		// In the POST, q carries only the SID, and the ciphertext goes in p.
		String[] post = request("/demo", "q=" + sid + "&p=" + URLEncoder.encode(cipher.BlockCrpdtEncrypt(plugin, form()), "UTF-8"));
		assertEquals("200", post[0]);
		assertParameters(open(post[1], 0));
	}

	@Test
	public void noSidAndAnUnknownSidAreRedirectedToTheErrorPage() throws Exception
	{
		// A request with no q and a SID that was never added both get a 302 to the configured
		// errorPageURL on the same host.
		assertArrayEquals(new String[] { "302", base + "/error.html" }, request("/demo", null));
		assertArrayEquals(new String[] { "302", base + "/error.html" },
			request("/secure.jsp?q=" + xgate.sidPrefix() + "ffffffff", null));
	}

	@Test
	public void jspPageEncryptsItsThreeSections() throws Exception
	{
		String html = page("/secure.jsp?" + q(form()));
		assertParameters(open(html, 0));
		// Area 1 needs BlockOwnDecrypt2; areas 0 and 2 open with BlockOwnDecrypt.
		assertEquals("Only the plug-in shows this.", cipher.BlockOwnDecrypt2(plugin, cipherText(html, 1)));
		assertEquals("<note>XML for the plug-in</note>", open(html, 2));
	}

	@Test
	public void helperObjectAndTagsEncrypt() throws Exception
	{
		String html = page("/helper.jsp?" + q(form()));
		assertEquals("a=1", open(html, 0));
		assertEquals("b=" + KOREAN, cipher.BlockOwnDecrypt2(plugin, cipherText(html, 1)));
		assertEquals("<note>XML</note>", open(html, 2));
		assertEquals("tag body a=1", open(html, 3));
		// These last two are bare ciphertexts in paragraph elements, not var areas.
		assertEquals("for a script", openBare(html, "csEncrypt"));
		assertEquals("ajax body", openBare(html, "xjspajax"));
	}

	@Test
	public void forwardReachesItsTargetWithTheDecryptedParameters() throws Exception
	{
		// forward=/secure.jsp sits inside the encrypted form; the page returned is secure.jsp's,
		// with its XML area and still the decrypted parameters.
		String html = page("/demo?" + q("forward=/secure.jsp&" + form()));
		assertEquals("<note>XML for the plug-in</note>", open(html, 2));
		assertParameters(open(html, 0));
	}

	@Test
	public void envelopedPageGetsTheParametersOpenedWithTheServerKey() throws Exception
	{
		String pem = new String(Files.readAllBytes(Paths.get("target/pki/keydb/server.pem")));
		// Enveloped to the server's certificate; envelope.jsp opens it with the server key
		// registered in start.
		String eq = new EnvelopeData(config, "UTF-8").envelopeData(pem, "a=1&b=2");
		String html = page("/envelope.jsp?eq=" + URLEncoder.encode(eq, "UTF-8"));
		assertTrue(html, html.contains("a=1\n") && html.contains("b=2\n"));
		// Without eq, the page redirects to the error page.
		assertArrayEquals(new String[] { "302", base + "/error.html" }, request("/envelope.jsp?a=1", null));
	}

	/** blockEncFile / blockDecFile with the session's CLIENT_* keys (upload) or SERVER_* keys (download). */
	static byte[] fileBlock(boolean encrypt, boolean client, byte[] data)
	{
		// The client keys are used for upload and the server keys for download, passed as the
		// bytes of their strings.
		byte[] mac = (client ? plugin.client_MAC_key : plugin.server_MAC_key).getBytes();
		byte[] key = (client ? plugin.client_key : plugin.server_key).getBytes();
		byte[] iv = (client ? plugin.client_IV : plugin.server_IV).getBytes();
		ZaldenorLib lib = new ZaldenorLib(null);
		byte[] out = encrypt ? lib.blockEncFile(plugin.bulk_cipher_algorithm, plugin.hash_algorithm, mac, key, iv, data)
			: lib.blockDecFile(plugin.bulk_cipher_algorithm, plugin.hash_algorithm, mac, key, iv, data);
		// A null result means the library failed; the message gives the input size.
		assertNotNull(data.length + " bytes", out);
		return out;
	}

	/** 7000 bytes, every value with CR and LF among them: three blocks of the download, three upload lines. */
	static byte[] binary()
	{
		byte[] b = new byte[7000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	/** The download's first lines decrypted as text, then the others decrypted and joined (ISO-8859-1). */
	static String[] download(String page, String form, int head) throws Exception
	{
		// The page is split on LF or CRLF, and each line is one encrypted block. The first head
		// lines hold text such as the length and the name; the rest are file bytes.
		String[] lines = page(page + "?" + q(form)).split("\\r?\\n"), r = new String[head + 1];
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		for (int i = 0; i < lines.length; i++) {
			byte[] plain = fileBlock(false, false, lines[i].getBytes());
			if (i < head)
				r[i] = new String(plain);
			else
				rest.write(plain);
		}
		// ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes.
		r[head] = rest.toString("ISO-8859-1");
		return r;
	}

	@Test
	public void downloadThroughEachClassDecryptsToLengthNameAndBytes() throws Exception
	{
		File f = new File("target/downloads/download.bin");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), binary());
		// The first two requests give the absolute path; the third, a bare file name, must reach
		// the same file.
		String path = "filename=" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8");
		String bytes = new String(binary(), "ISO-8859-1");
		for (String page : new String[] { "/download-stream.jsp", "/download-writer.jsp" }) {
			// With head 1 the first line is the length "7000"; with name=report.bin an
			// "FN=report.bin" line comes before it.
			assertArrayEquals(page, new String[] { "7000", bytes }, download(page, path, 1));
			assertArrayEquals(page, new String[] { "FN=report.bin", "7000", bytes }, download(page, path + "&name=report.bin", 2));
			assertArrayEquals(page, new String[] { "7000", bytes }, download(page, "filename=download.bin", 1));
			// A missing file gets a plain "SFE11" answer instead of encrypted blocks.
			assertEquals("SFE11", page(page + "?" + q(path + ".missing")).trim());
		}
	}

	/** An int32 length, then that many bytes. */
	static String field(DataInputStream in) throws Exception
	{
		// DataInputStream reads the int32 big-endian.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b);
	}

	@Test
	public void uploadIsSavedAtAsAndEnveloped() throws Exception
	{
		byte[] data = binary();
		String[] lines = new String[3];
		// The body is the SID line, an encrypted "length;path" header and three encrypted data
		// lines of 2500, 2500 and 2000 bytes, with Math.min capping the last at 7000.
		StringBuilder body = new StringBuilder(sid + "\n" + new String(fileBlock(true, true, "7000;docs/up.bin".getBytes())) + "\n");
		for (int i = 0; i < 3; i++) {
			lines[i] = new String(fileBlock(true, true, Arrays.copyOfRange(data, i * 2500, Math.min(7000, i * 2500 + 2500))));
			body.append(lines[i]).append('\n');
		}
		File dir = new File("target/uploads");
		for (String name : new String[] { "up.bin", "copy.bin", "up.bin.enveloped" })
			new File(dir, name).delete();
		// The same body is sent three times. Plain, it is saved under the header's name up.bin;
		// with as= under copy.bin; with enveloped=1 to up.bin.enveloped. Each request answers
		// "0\n".
		for (String query : new String[] { "", "&as=copy.bin", "&enveloped=1" })
			assertArrayEquals(new String[] { "200", "0\n" },
				request("/upload.jsp?q=" + sid + query, body.toString(), "application/octet-stream"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "up.bin").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "copy.bin").toPath()));

		// The enveloped file starts with a length-prefixed envelope. Opened with the server key,
		// it gives two ints for the algorithms, three length-prefixed client keys, the size and
		// the name. The encrypted lines follow as received, each length-prefixed, and -1 ends the
		// file.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "up.bin.enveloped")));
		byte[] envelope = new byte[in.readInt()];
		in.readFully(envelope);
		DataInputStream header = new DataInputStream(new ByteArrayInputStream(new EnvelopeData(config).deEnvelopeData(envelope)));
		assertEquals(plugin.bulk_cipher_algorithm, header.readInt());
		assertEquals(plugin.hash_algorithm, header.readInt());
		assertEquals(plugin.client_MAC_key, field(header));
		assertEquals(plugin.client_key, field(header));
		assertEquals(plugin.client_IV, field(header));
		assertEquals(7000, header.readInt());
		assertEquals("up.bin", field(header));
		for (String line : lines)
			assertEquals(line, field(in));
		assertEquals(-1, in.readInt());
		in.close();
		File blocked = new File(dir, "up.bin.enveloped");
		// With a directory in place of the enveloped file, the write fails and the page answers
		// "-1\n"; the directory is removed afterwards.
		assertTrue(blocked.delete() && blocked.mkdir());
		assertArrayEquals(new String[] { "200", "-1\n" },
			request("/upload.jsp?q=" + sid + "&enveloped=1", body.toString(), "application/octet-stream"));
		blocked.delete();
	}

	/** A response output stream that keeps what is sent in sent. */
	static ServletOutputStream sink(final ByteArrayOutputStream sent)
	{
		// Only write(int) is overridden, so array writes inherited from OutputStream reach the
		// buffer one byte at a time.
		return new ServletOutputStream() {
			public void write(int b) { sent.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) {}
		};
	}

	@Test
	public void outputStreamEncryptsCharactersWrittenOneByOne() throws Exception
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ServletOutputStream sink = sink(sent);
		ZaldenorOutputStream out = new ZaldenorOutputStream(new ZaldenorSession(config, sid, "/x", "G"), sink, 0);
		// Marker and characters come in separate prints; 'o' and 'k' must still end up in one
		// area.
		out.print("<!---BEGIN_ENC--->");
		out.print('o');
		out.print('k');
		out.print("<!---END_ENC--->");
		assertEquals("ok", open(sent.toString("UTF-8"), 0));
	}

	@Test
	public void outputStreamWritesBooleansAsTextAndKeepsACharacterSplitAcrossWrites() throws Exception
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ServletOutputStream sink = sink(sent);
		ZaldenorOutputStream out = new ZaldenorOutputStream(new ZaldenorSession(config, sid, "/x", "G"), sink, 0, "UTF-8");
		byte[] b = ("<!---BEGIN_ENC--->" + KOREAN).getBytes("UTF-8");
		// The last byte of the final Korean syllable's three-byte UTF-8 form comes in a write of
		// its own; the stream must hold the partial character until it is complete.
		out.write(b, 0, b.length - 1);
		out.write(b, b.length - 1, 1);
		out.print(true);
		out.println(false);
		out.print("<!---END_ENC--->");
		// println puts the platform line separator inside the encrypted area.
		assertEquals(KOREAN + "truefalse" + System.getProperty("line.separator"), open(sent.toString("UTF-8"), 0));
	}

	@Test
	public void redirectToTheErrorPageKeepsTheRequestScheme() throws Exception
	{
		// A raw socket sends an absolute https URI in the request line over plain HTTP; the
		// Location must keep the https scheme and port 8443.
		for (String path : new String[] { "/demo", "/secure.jsp" }) {
			try (Socket socket = new Socket("127.0.0.1", ExampleServer.port(jetty))) {
				socket.getOutputStream().write(("GET https://127.0.0.1:8443" + path + " HTTP/1.1\r\nHost: 127.0.0.1:8443\r\n"
					+ "Connection: close\r\n\r\n").getBytes());
				String answer = new String(readAll(socket.getInputStream()));
				assertTrue(answer, answer.contains("\r\nLocation: https://127.0.0.1:8443/error.html\r\n"));
			}
		}
	}

	static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			all.write(b, 0, n);
		return all.toByteArray();
	}

	/** A stand-in of the interface that answers each call by the method's name (by its first argument where the answer is a map). */
	static <T> T fake(Class<T> type, final Map<String, Object> answers)
	{
		// Each call is answered from the map by the method's name, and a Map answer is looked up
		// by the first argument, so getParameter("a") gives "1". A method with no entry gets null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object r = answers.get(m.getName());
			return r instanceof Map ? ((Map<?, ?>) r).get(a[0]) : r;
		}));
	}

	/** A plain GET or POST request with those parameters. */
	static HttpServletRequest plainRequest(String method, String... nameValues)
	{
		// first maps a name to its value for getParameter, and values maps it to a one-element
		// array; getHeader's empty map makes every header null.
		Map<String, Object> answers = new HashMap<>(), values = new HashMap<>(), first = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			first.put(nameValues[i], nameValues[i + 1]);
			values.put(nameValues[i], new String[] { nameValues[i + 1] });
		}
		answers.put("getMethod", method);
		answers.put("getParameter", first);
		answers.put("getParameterValues", values);
		// The same enumeration is returned on every call, so it can be walked only once.
		answers.put("getParameterNames", Collections.enumeration(first.keySet()));
		answers.put("getHeader", new HashMap<String, Object>());
		return fake(HttpServletRequest.class, answers);
	}

	@Test
	public void parameterValuesAndMapComeFromTheRequestWhenNothingIsEncrypted() throws Exception
	{
		ZaldenorHttpServletRequest req = new ZaldenorHttpServletRequest(new ZaldenorSession(config, sid, "/x", "G"),
			plainRequest("GET", "q", sid, "a", "1"));
		// With no ciphertext after the SID, values and map come straight from the plain request.
		assertArrayEquals(new String[] { "1" }, req.getParameterValues("a"));
		assertArrayEquals(new String[] { "1" }, (String[]) req.getParameterMap().get("a"));
	}

	@Test
	public void forwardPassesOnARequestAndResponseOfOtherTypes() throws Exception
	{
		final Object[] forwarded = new Object[2];
		RequestDispatcher target = (RequestDispatcher) Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
			new Class<?>[] { RequestDispatcher.class }, (p, m, a) -> {
				// Records the request and response passed to the target dispatcher.
				System.arraycopy(a, 0, forwarded, 0, 2);
				return null;
			});
		Map<String, Object> answers = new HashMap<>();
		answers.put("getRequestDispatcher", target);
		HttpServletRequest req = fake(HttpServletRequest.class, answers);
		HttpServletResponse res = fake(HttpServletResponse.class, new HashMap<String, Object>());
		// The request and response are plain proxies, not Zaldenor types, and forward must hand
		// both on unchanged.
		new ZaldenorRequestDispatcher("/secure.jsp", req).forward(req, res);
		assertArrayEquals(new Object[] { req, res }, forwarded);
	}

	@Test
	public void debugLogKeepsTheDecryptedAndOpenedDataOut() throws Exception
	{
		File log = new File("target/web_debug.log");
		log.delete();
		String pem = new String(Files.readAllBytes(Paths.get("target/pki/keydb/server.pem")));
		EnvelopeData envelope = new EnvelopeData(config, "UTF-8");
		String eq = envelope.envelopeData(pem, "pin=4321"), ep = envelope.envelopeData(pem, "card=9876");
		String p = cipher.BlockCrpdtEncrypt(plugin, "password=secret7");
		// At level 4 the log goes to target/web_debug.log; rootStoreDir points at the key DB that
		// holds the server certificate.
		Object[] saved = ConfigAndLogTest.load(ConfigAndLogTest.GENERAL.replace("zaldenor_\" logLevel=\"2\"", "web_debug.log\" logLevel=\"4\"")
			+ "<Certificate rootStoreDir=\"target/pki/keydb\"/>");
		try {
			String html = page("/envelope.jsp?eq=" + URLEncoder.encode(eq, "UTF-8") + "&ep=" + URLEncoder.encode(ep, "UTF-8"));
			assertTrue(html, html.contains("pin=4321\n") && html.contains("card=9876\n"));
			ZaldenorHttpServletRequest req = new ZaldenorHttpServletRequest(new ZaldenorSession(config, sid, "/x", "G"),
				plainRequest("POST", "q", sid + ";" + cipher.BlockCrpdtEncrypt(plugin, "user=kim"), "p", p));
			// password comes from p, decrypted with the session keys, while q carries the
			// encrypted "user=kim".
			assertEquals("secret7", req.getParameter("password"));
		} finally {
			ConfigAndLogTest.restore(saved);
		}
		String text = new String(Files.readAllBytes(log.toPath()));
		// The log mentions the opened post data, but none of the secrets may appear in it.
		assertTrue(text.contains("deEnveloped post data"));
		for (String secret : new String[] { "4321", "9876", "secret7", "user=kim" })
			assertFalse(secret, text.contains(secret));
	}

	@Test
	public void setCharacterEncodingDecryptsTheFormOnceMore() throws Exception
	{
		// Inserts usePageCharset="true" before errorPageURL; after setCharacterEncoding("UTF-8"),
		// b must decode to the Korean text.
		Object[] saved = ConfigAndLogTest.load(ConfigAndLogTest.GENERAL.replace("errorPageURL", "usePageCharset=\"true\" errorPageURL"));
		try {
			ZaldenorHttpServletRequest req = new ZaldenorHttpServletRequest(new ZaldenorSession(config, sid, "/x", "G"),
				plainRequest("GET", "q", sid + ";" + cipher.BlockCrpdtEncrypt(plugin, form())));
			req.setCharacterEncoding("UTF-8");
			assertArrayEquals(new String[] { KOREAN }, req.getParameterValues("b"));
		} finally {
			ConfigAndLogTest.restore(saved);
		}
	}

	/** What each response writer sends for these prints, in transfer mode. */
	static String[] transfer(String... prints) throws Exception
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ServletOutputStream sink = sink(sent);
		StringWriter written = new StringWriter();
		// Transfer mode "all"; the stream and the writer get the same prints.
		Object[] saved = ConfigAndLogTest.load(ConfigAndLogTest.GENERAL.replace("\"none\"", "\"all\""));
		try {
			ZaldenorSession session = new ZaldenorSession(config, sid, "/x", "G");
			ZaldenorOutputStream out = new ZaldenorOutputStream(session, sink, 0);
			ZaldenorPrintWriter writer = new ZaldenorPrintWriter(session, new PrintWriter(written), 0);
			for (String s : prints) {
				out.print(s);
				writer.print(s);
			}
			// Flushes the PrintWriter so that written holds everything printed.
			writer.flush();
		} finally {
			ConfigAndLogTest.restore(saved);
		}
		return new String[] { sent.toString("UTF-8"), written.toString() };
	}

	@Test
	public void transferModeSendsEachTextOnceWithTheKeysInItsBeginTags() throws Exception
	{
		// Each begin tag is rewritten to carry the session's server keys, the user agent type and
		// both algorithms; the text itself is sent once, unencrypted.
		String keys = "<!---BEGIN_ENC?SMACKEY=" + plugin.server_MAC_key + "&SKEY=" + plugin.server_key + "&SIV=" + plugin.server_IV
			+ "&UAGENT=G&BALGO=" + plugin.bulk_cipher_algorithm + "&HALGO=" + plugin.hash_algorithm + "&--->";
		// Tags are split across prints, and the last print ends with a BEGIN tag that has no text
		// after it.
		String[] sent = transfer("plain ", "<!---BEGIN_ENC--->a<!---END_ENC--->", "b<!---END_ENC--->c ", "d<!---BEGIN_ENC--->e<!---BEGIN_ENC--->");
		String expected = "plain " + keys + "a<!---END_ENC--->b<!---END_ENC--->c d" + keys + "e" + keys;
		assertEquals(expected, sent[0]);
		assertEquals(expected, sent[1]);
	}

	@Test
	public void writersWithoutASessionIdAndWithoutAUserAgentTypeStillSendThePage() throws Exception
	{
		StringWriter written = new StringWriter();
		// With a null SID the page passes through unchanged.
		ZaldenorPrintWriter writer = new ZaldenorPrintWriter(new ZaldenorSession(config, null, "/x", "G"), new PrintWriter(written), 0);
		writer.print("<p>plain</p>");
		writer.flush();
		assertEquals("<p>plain</p>", written.toString());

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ServletOutputStream sink = sink(sent);
		// With a null user agent type, an EX_ENC area is still encrypted, by both the stream and
		// the writer, and opens with BlockOwnDecrypt2.
		ZaldenorSession noType = new ZaldenorSession(config, sid, "/x", null);
		ZaldenorOutputStream out = new ZaldenorOutputStream(noType, sink, 0);
		out.print("<!---BEGIN_EX_ENC--->ex<!---END_EX_ENC--->");
		assertEquals("ex", cipher.BlockOwnDecrypt2(plugin, cipherText(sent.toString("UTF-8"), 0)));
		written.getBuffer().setLength(0);
		writer = new ZaldenorPrintWriter(noType, new PrintWriter(written), 0);
		writer.print("<!---BEGIN_EX_ENC--->ex<!---END_EX_ENC--->");
		writer.flush();
		assertEquals("ex", cipher.BlockOwnDecrypt2(plugin, cipherText(written.toString(), 0)));
	}
}
