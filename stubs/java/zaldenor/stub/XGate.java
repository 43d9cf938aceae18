/*
 * Stand-in for the session server "xgate", which ZaldenorSession and ZaldenorSessionCtl talk to.
 * It keeps sessions seeded from a file or by the caller and answers SEARCH, UPDATE, DELETE,
 * SET_ATTACH, GET_ATTACH, RESET_ATTACH, SET_TIMEOUT and GET_TIMEOUT, closing after every reply.
 * Run: java stubs/java/zaldenor/stub/XGate.java <port> <sessions file>
 */
package zaldenor.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XGate
{
	/** Seconds a session lives without being used, unless its TIMEOUT says otherwise. */
	public static final int DEFAULT_TIMEOUT = 1800;

	private static class Session
	{
		final Map<String, String> keys = new LinkedHashMap<>();
		byte[] attach = new byte[0];
		int timeout = DEFAULT_TIMEOUT;
		long lastUsed = System.currentTimeMillis();
	}

	private final ServerSocket server;
	private final Map<String, Session> sessions = new HashMap<>();

	/** Binds 127.0.0.1:port (0 = any free port); call start() to serve. */
	public XGate(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Binds 127.0.0.1:port and seeds the sessions of the file (see readSessions). */
	public XGate(int port, File sessionsFile) throws IOException
	{
		this(port);
		for (Map.Entry<String, Map<String, String>> e : readSessions(sessionsFile).entrySet())
			addSession(e.getKey(), e.getValue());
	}

	/**
	 * Reads a sessions file: a line SID=... starts a session, the KEY=VALUE lines after it belong to it;
	 * blank lines and lines starting with # are skipped.
	 */
	public static Map<String, Map<String, String>> readSessions(File file) throws IOException
	{
		Map<String, Map<String, String>> all = new LinkedHashMap<>();
		Map<String, String> cur = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			int eq = line.indexOf('=');
			if (line.trim().isEmpty() || line.startsWith("#") || eq < 0)
				continue;
			if (line.startsWith("SID="))
				all.put(line.substring(4), cur = new LinkedHashMap<>());
			else if (cur != null)
				cur.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return all;
	}

	/** Seeds (or replaces) a session: the KEY=VALUE pairs SEARCH returns; TIMEOUT, if given, is its time-out. */
	public synchronized void addSession(String sid, Map<String, String> keys)
	{
		Session s = new Session();
		s.keys.putAll(keys);
		s.keys.remove("SID");
		String t = s.keys.remove("TIMEOUT");
		if (t != null)
			s.timeout = Integer.parseInt(t);
		sessions.put(sid, s);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The first 12 characters of the SIDs this server holds: 7f000001 and the port in 4 hex digits. */
	public String sidPrefix()
	{
		return String.format("7f000001%04x", getPort());
	}

	public void start()
	{
		Thread t = new Thread(this::serve, "xgate-" + getPort());
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	private void serve()
	{
		while (!server.isClosed()) {
			try {
				final Socket sock = server.accept();
				Thread t = new Thread(() -> handle(sock), "xgate-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) {
				if (!server.isClosed())
					System.err.println("xgate: " + e);
			}
		}
	}

	private void handle(Socket sock)
	{
		try (Socket s = sock) {
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			String cmd = readLine(in);
			Map<String, String> args = new LinkedHashMap<>();
			byte[] data = null;
			int offset = 0;
			if ("SET_ATTACH".equals(cmd)) {
				put(args, readLine(in));
				offset = in.readInt();
				int len = in.readInt();
				if (offset < 0 || len < 0)
					throw new IOException("bad SET_ATTACH offset or length");
				data = new byte[len];
				in.readFully(data);
			}
			else {
				for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
					put(args, line);
			}
			OutputStream out = s.getOutputStream();
			out.write(answer(cmd, args, offset, data));
			out.flush();
			s.shutdownOutput();
		}
		catch (IOException e) {
			System.err.println("xgate: " + e);
		}
	}

	private synchronized byte[] answer(String cmd, Map<String, String> args, int offset, byte[] data)
		throws IOException
	{
		String sid = args.get("SID");
		Session s = sid == null ? null : sessions.get(sid);
		if (s != null && System.currentTimeMillis() - s.lastUsed > s.timeout * 1000L) {
			sessions.remove(sid);
			s = null;
		}
		if (s == null)
			return text("ERROR\nno such session\n");
		s.lastUsed = System.currentTimeMillis();

		if ("SEARCH".equals(cmd)) {
			StringBuilder b = new StringBuilder("OK\nSID=").append(sid).append('\n');
			for (Map.Entry<String, String> e : s.keys.entrySet())
				b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			return text(b.toString());
		}
		if ("UPDATE".equals(cmd)) {
			args.remove("SID");
			s.keys.putAll(args);
		}
		else if ("DELETE".equals(cmd))
			sessions.remove(sid);
		else if ("SET_ATTACH".equals(cmd)) {
			if (offset + data.length > s.attach.length) {
				byte[] grown = new byte[offset + data.length];
				System.arraycopy(s.attach, 0, grown, 0, s.attach.length);
				s.attach = grown;
			}
			System.arraycopy(data, 0, s.attach, offset, data.length);
		}
		else if ("GET_ATTACH".equals(cmd)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(text("OK\n"));
			int n = s.attach.length;
			b.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
			b.write(s.attach);
			return b.toByteArray();
		}
		else if ("RESET_ATTACH".equals(cmd))
			s.attach = new byte[0];
		else if ("SET_TIMEOUT".equals(cmd)) {
			try {
				s.timeout = Integer.parseInt(args.get("TIMEOUT"));
			}
			catch (NumberFormatException e) {
				return text("ERROR\nbad TIMEOUT\n");
			}
		}
		else if ("GET_TIMEOUT".equals(cmd))
			return text("OK\nTIMEOUT=" + s.timeout + "\n");
		else
			return text("ERROR\nunknown command " + cmd + "\n");
		return text("OK\n");
	}

	private static void put(Map<String, String> args, String line)
	{
		int eq = line == null ? -1 : line.indexOf('=');
		if (eq > 0)
			args.put(line.substring(0, eq), line.substring(eq + 1));
	}

	/** One LF-ended line as ISO-8859-1 (bytes kept as they came), null at end of stream. */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			b.write(c);
		if (c == -1 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] text(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2) {
			System.err.println("usage: XGate <port> <sessions file>");
			System.exit(2);
		}
		XGate x = new XGate(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("xgate stand-in on 127.0.0.1:" + x.getPort() + ", SIDs " + x.sidPrefix() + "...");
		x.serve();
	}
}
