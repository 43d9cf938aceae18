/*
 * Represents one session held on a remote session server, reached over a plain TCP socket whose
 * IPv4 address and port are decoded from the first 12 hex characters of the session id. The
 * constructor decodes that address, checks it against a configured list of refused hosts, then
 * sends a SEARCH request and fills the public fields from the key=value lines of the reply.
 * Instance calls to update and delete reuse the stored host, port and the sid returned by SEARCH,
 * and they return false without connecting when no SID came back. Each request is a command line,
 * then data lines, ended by an empty line; the reply is read into a fixed buffer, and success
 * means a line exactly equal to "OK" was seen. The static endSession sends DELETE straight from a
 * raw session id without needing an instance.
 */
package zaldenor.servlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * ZaldenorSession class which communicates with the session server
 * (whose address is encoded in the session id) to manage Zaldenor sessions.
 */
public class ZaldenorSession
{
	/**
	 * Session id as returned in the SID line of the SEARCH reply, not the constructor argument; it
	 * stays null if the constructor returned early or the reply had no SID, and update and delete
	 * then refuse to run.
	 */
	private String sid;
	private ZaldenorConfig config;
	/**
	 * Public values filled by search from the reply keys such as MODE or BULK_CIPHER_ALGORITHM; a
	 * key absent from the reply leaves its field at the Java default of 0 or null.
	 */
	public int mode;
	private String id;
	private String peer_pem;
	/**
	 * Two-element arrays allocated in the constructor before any early return, so getCertLocation
	 * and getSSLVersion read zeros instead of failing when no search took place.
	 */
	public int cipher_suite[];
	public int bulk_cipher_algorithm;
	public int hash_algorithm;
	public int cipher_type;
	public int key_size;
	public int hash_size;
	public int IV_size;
	public int auth_type;
	public int cert_location;
	public int version[]; 
	public String server_MAC_key;
	public String client_MAC_key;
	public String server_key;
	public String client_key;
	public String server_IV;
	public String client_IV;
	/**
	 * Filled from the RMAC reply line and returned by getClientMac.
	 */
	public String client_mac;
	private String userAgent;
	/**
	 * Session server address decoded from the session id; both stay unset when the id is null or
	 * malformed, and search is never reached in those cases.
	 */
	private String host;
	private int port;

	/**
	 * ZaldenorSession constructor
	 * 
	 * @param config ZaldenorConfig instance.
	 * @param sessionId Session id.
	 * @param requestPath Request path.
	 * @param userAgent User agent.
	 */
	public ZaldenorSession(ZaldenorConfig config, String sessionId, String requestPath, String userAgent)
	{
		// Read once up front; the loop below trusts it as the number of entries in the array
		// returned by getInValidIPSets.
		int invalid_ip_count = config.getInValidIPSetsCount();
	
		this.config = config;
		cipher_suite = new int[2];
		version = new int[2];
		this.userAgent = userAgent;

		// A null id leaves the instance with no host, port or sid, so every later server call
		// returns false.
		if (sessionId == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"ZaldenorSession.contructor : sid is null");

			return;
		}

		try {
			int ip1 = Integer.parseInt(sessionId.substring(0, 2), 16);
			int ip2 = Integer.parseInt(sessionId.substring(2, 4), 16);
			int ip3 = Integer.parseInt(sessionId.substring(4, 6), 16);
			int ip4 = Integer.parseInt(sessionId.substring(6, 8), 16);
			host = new StringBuffer().append(String.valueOf(ip1)).
                                      append(".").append(String.valueOf(ip2)).
                                      append(".").append(String.valueOf(ip3)).
                                      append(".").append(String.valueOf(ip4)).
                                      toString();
			port = Integer.parseInt(sessionId.substring(8, 12), 16);

			if (invalid_ip_count != 0) {
				String invalid_ip_set[] = config.getInValidIPSets();
			
				for (int i = 0; i < invalid_ip_count; i++) {
					// Matching is exact string equality on the dotted form built above, so refused
					// entries must be written in that same form, without leading zeros or spaces,
					// to match.
					if (host.equals(invalid_ip_set[i])) {
						ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							new StringBuffer().
                    		append("ZaldenorSession :  SID Search Refused : [").
                    		append(host).append("]").toString());
					
						return;
					}
				}
			}
		}
		catch (NumberFormatException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.contructor : invalid sid : ").
				append(sessionId).append(", request_path [").
				append(requestPath).append("]").toString()
			);

			return;
		}
		catch (IndexOutOfBoundsException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.contructor : invalid sid : ").
				append(sessionId).append(", request_path [").
				append(requestPath).append("]").toString()
			);

			return;
		}

		// SEARCH request to the session server.
		if (search(sessionId, requestPath)) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.contructor : ").
				append("session search success. sid [").
				append(sessionId).append("], request_path [").
				append(requestPath).append("], auth type [").
				append(getAuthType()).
				append("]").toString()
			);
		}
		else {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				new StringBuffer().
				append("ZaldenorSession.contructor : session search fail. sid [").
				append(sessionId).append("], request_path [").
				append(requestPath).append("]").toString()
			);
		}
	}

	/**
	 * Destroys a session.
	 * end the current session. this can be used to log out ZaldenorSession.
	 * This API sends a DELETE request to the session server to delete its session information.
	 */
	public boolean endSession()
	{
		boolean b;

		// Uses the sid and address stored during construction; when the constructor's search found
		// no SID, delete returns false without connecting.
		b = delete();

		if (b) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.endSession : ").
				append("session delete success. sid [").
				append(sid).append("]").toString()
			);
		}
		else {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				new StringBuffer().
				append("ZaldenorSession.endSession : ").
				append("session delete fail. sid [").
				append(sid).append("]").toString()
			);
		}

		return b;
	}

	/**
	 * Destroys a session with session id.
	 * end the session associated with the session id. this can be used
	 * to log out ZaldenorSession.
	 * This API sends a DELETE request to the session server to delete its session information.
	 *
	 * @param config ZaldenorConfig instance.
	 * @param sessionId Session id.
	 * @return boolean true if session is deleted successfully. otherwise false.
	 */
	public static boolean endSession(ZaldenorConfig config, String sessionId)
	{
		// Works on a raw id and opens its own connection, so a session can be ended without a
		// ZaldenorSession instance; it repeats the constructor's address decoding and refused-host
		// check.
		boolean s_ok = false;

		if (sessionId == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"ZaldenorSession.endSession : sid is null.");

			return s_ok;
		}

		try {
			int ip1 = Integer.parseInt(sessionId.substring(0, 2), 16);
			int ip2 = Integer.parseInt(sessionId.substring(2, 4), 16);
			int ip3 = Integer.parseInt(sessionId.substring(4, 6), 16);
			int ip4 = Integer.parseInt(sessionId.substring(6, 8), 16);
			String host = new StringBuffer().
                           	append(String.valueOf(ip1)).
                           	append(".").append(String.valueOf(ip2)).
                           	append(".").append(String.valueOf(ip3)).
                           	append(".").append(String.valueOf(ip4)).
                           	toString();
			int port = Integer.parseInt(sessionId.substring(8, 12), 16);

			// Unlike the constructor, the count and the array are fetched from the config again on
			// every iteration.
			for (int i = 0; i < config.getInValidIPSetsCount(); i++) {
				if (host.equals(config.getInValidIPSets()[i])) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						new StringBuffer().
						append("ZaldenorSession.endSession : SID Delete Refused : [").
						append(host).append("]").toString());

					return s_ok;
				}
			}

			try {
				String request, line;
				StringTokenizer st;
				boolean more;

				Socket socket = new Socket();
				// The connect timeout from config is multiplied by 1000 because connect takes
				// milliseconds.
				socket.connect(new InetSocketAddress(host, port),
					           config.getXgateConnectTimeout() * 1000);

				// The read timeout is 180 times the configured value, also in milliseconds; it
				// bounds how long readFully below waits when the server keeps the connection open.
				socket.setSoTimeout( 180 * config.getPrivateRaSocketTimeOut() );

				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
					new StringBuffer().
					append("ZaldenorSession.endSession : ").
					append("connection success to ").
					append(host).append(":").
					append(port).toString()
				);

				// DELETE request
				request = "DELETE\n";
				// The request is the command line, then SID=..., then an empty line; the "\n\n"
				// after the id marks the end of the request for the server.
				out.write(request.getBytes(), 0, request.length());

				request = new StringBuffer().
				          append("SID=").
				          append(sessionId).append("\n\n").
				          toString();
				out.write(request.getBytes(), 0, request.length());
				out.flush();

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
					new StringBuffer().
					append("ZaldenorSession.endSession : ").
					append("send request [DELETE]").
					append("[SID=").append(sessionId).
					append("]").toString()
				);

				// The reply lands in one fixed 10240-byte buffer; readFully returns normally only
				// when it is full, otherwise it ends with EOFException when the server closes or
				// with a socket timeout, and both are swallowed so whatever arrived is still
				// parsed. Bytes past the reply stay zero.
				byte[] recvbuf = new byte[10240];

				try {
					in.readFully(recvbuf, 0, recvbuf.length);
				}
				catch (EOFException e) {}
				catch (Exception e) {}

				// Zero bytes left in the buffer become NUL characters in the tail of the last
				// newline-separated token.
				st = new StringTokenizer(new String(recvbuf), "\n");
				more = true;

				while(more) {
					line = null;

					if (st.hasMoreTokens()) {
						line = st.nextToken();
					}

					// A token is examined only if another token follows it, so the last token,
					// which carries the zero padding, ends the loop unexamined; for a reply
					// "OK\n\n" the tokens are "OK" and the padding, so the result is true.
					if (line != null && st.hasMoreTokens()) {
						if (line.equals("OK")) {
							s_ok = true;
						}
					}
					else {
						more = false;
					}
				}

				in.close();
				out.close();
				socket.close();

				if (s_ok) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
        	        	new StringBuffer().
            	        append("ZaldenorSession.endSession : ").
                	    append("session delete success [").
						append(sessionId).
						append("]").toString());
				}
				else {
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
    	                new StringBuffer().
        	            append("ZaldenorSession.endSession : ").
            	        append("session delete fail [").
						append(sessionId).
						append("]").toString());
				}
			}
			catch (IOException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
					new StringBuffer().
					append("ZaldenorSession.endSession : ").
					append("connection failed to host : ").
					append(host).append(":").
					append(port).toString()
				);
			}
		}
		catch (NumberFormatException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.endSession : ").
				append("invalid sid : ").append(sessionId).
				toString()
			);
		}
		catch (IndexOutOfBoundsException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.endSession : ").
				append("invalid sid : ").append(sessionId).
				toString()
			);
		}

		return s_ok;
	}

	/**
	 * Returns the ZaldenorConfig instance.
	 *
	 * @return ZaldenorConfig ZaldenorConfig instance.
	 */
	public ZaldenorConfig getZaldenorConfig()
	{
		return config;
	}

	// SEARCH request
	private boolean search(String sessionId, String requestPath)
	{
		String request, line;
		StringTokenizer st;
		boolean more, s_ok;

		s_ok = false;

		// Host and port were set by the constructor before this call; this check covers only the
		// id argument.
		if (sessionId == null) {
			s_ok = false;

			return s_ok;
		}

		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port),
				           config.getXgateConnectTimeout() * 1000);

			socket.setSoTimeout( 180 * config.getPrivateRaSocketTimeOut() ); 

			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.search : ").
				append("connection success to ").
				append(host).append(":").
				append(port).toString());

			// Transfer mode only adds a log line here; the request sent is the same either way.
			if (config.isTransferMode(requestPath)) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_INFO,
                    new StringBuffer().
                    append("ZaldenorSession.search : ").
                    append("transfer mode for PDA").toString());
			}

			// SEARCH request
			request = new StringBuffer().
				append("SEARCH\n").
				toString();
			out.write(request.getBytes(), 0, request.length());

			request = new StringBuffer().
				append("SID=").
                append(sessionId).append("\n").
				toString();
			out.write(request.getBytes(), 0, request.length());

			request = new StringBuffer().
				append("REQUEST_PATH=").
                append(requestPath).append("\n\n").
				toString();
			// The request is the SEARCH line, the SID line and the REQUEST_PATH line, ended by an
			// empty line.
			out.write(request.getBytes());
			out.flush();

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                new StringBuffer().
                append("ZaldenorSession.search : ").
                append("send request [SEARCH]").
				append("[SID=").append(sessionId).
                append("][REQUEST_PATH=").append(requestPath).
                append("]").toString()
            );

			byte[] recvbuf = new byte[10240];

			try {
				in.readFully(recvbuf, 0, recvbuf.length);
			}
			catch (EOFException e) {}
			catch (Exception e) {}

			st = new StringTokenizer(new String(recvbuf), "\n");
			more = true;

			while (more) {
				line = null;
				String key = null, value = null;

				if (st.hasMoreTokens()) {
					line = st.nextToken();
				}

				// Same last-token rule as endSession. The "OK" line sets success and then, having
				// no '=', is skipped by the continue below, as is every other line without '='.
				if (line != null && st.hasMoreTokens()) {
					if (line.equals("OK")) {
						s_ok = true;
					}

					int idx = line.indexOf('=', 0);

					// Only the first '=' splits the line, so values may contain '='; for "ID=a=b"
					// the key is "ID" and the value "a=b".
					if (idx != -1) {
						key = line.substring(0, idx);
						idx = idx + 1;
						value = line.substring(idx);
					}
					else {
						continue;
					}

					// Keys are matched exactly and case-sensitively; unknown keys are only logged.
					// A repeated key overwrites the earlier value, except PEER_PEM lines, which
					// accumulate.
					if (key.equals("SID")) {
						sid = value;
					}
					else if (key.equals("MODE")) {
						// Numeric keys go through Integer.parseInt, and its NumberFormatException
						// is not caught in this method, so it leaves search and the constructor.
						mode = Integer.parseInt(value);
					}
					else if (key.equals("AUTH")) {
						auth_type = Integer.parseInt(value);
					}
					else if (key.equals("CERT_LOCATION")) {
						cert_location = Integer.parseInt(value);
					}
					else if (key.equals("ID")) {
						id = value;
					}
					else if (key.equals("VERSION0")) {
						version[0] = Integer.parseInt(value);
					}
					else if (key.equals("VERSION1")) {
						version[1] = Integer.parseInt(value);
					}
					else if (key.equals("CIPHER_SUITE0")) {
						cipher_suite[0] = Integer.parseInt(value);
					}
					else if (key.equals("CIPHER_SUITE1")) {
						cipher_suite[1] = Integer.parseInt(value);
					}
					else if (key.equals("BULK_CIPHER_ALGORITHM")) {
						bulk_cipher_algorithm = Integer.parseInt(value);
					}
					else if (key.equals("HASH_ALGORITHM")) {
						hash_algorithm = Integer.parseInt(value);
					}
					else if (key.equals("CIPHER_TYPE")) {
						cipher_type = Integer.parseInt(value);
					}
					else if (key.equals("KEY_SIZE")) {
						key_size = Integer.parseInt(value);
					}
					else if (key.equals("HASH_SIZE")) {
						hash_size = Integer.parseInt(value);
					}
					else if (key.equals("IV_SIZE")) {
						IV_size = Integer.parseInt(value);
					}
					else if (key.equals("SERVER_MAC_KEY")) {
						server_MAC_key = value;
					}
					else if (key.equals("CLIENT_MAC_KEY")) {
						client_MAC_key = value;
					}
					else if (key.equals("SERVER_KEY")) {
						server_key = value;
					}
					else if (key.equals("CLIENT_KEY")) {
						client_key = value;
					}
					else if (key.equals("SERVER_IV")) {
						server_IV = value;
					}
					else if (key.equals("CLIENT_IV")) {
						client_IV = value;
					}
					else if (key.equals("RMAC")) {
						client_mac = value;
					}
					else if (key.startsWith("PEER_PEM")) {
						if (peer_pem == null) {
							peer_pem = new String("");
						}
						else {
							peer_pem = new StringBuffer().
								append(peer_pem).append("\n").toString();
						}

						value.trim();

						peer_pem = new StringBuffer().
                                append(peer_pem).append(value).toString();
					}

					// For keys ending in _KEY or _IV only the key name is logged, keeping those
					// values out of the trace; other lines are logged whole.
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
						new StringBuffer().
                        append("ZaldenorSession.search : ").
                        append("response [").
                        append(key.endsWith("_KEY") || key.endsWith("_IV") ? key : line).
						append("]").toString());

				}
				else {
					more = false;
				}
			}

			in.close();
			out.close();
			socket.close();
		}
		catch (IOException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.search : ").
				append("connection failed to host : ").
				append(host).append(":").
				append(port).toString()
			);
		}
		catch(NullPointerException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                new StringBuffer().
                append("ZaldenorSession.search : ").
                append("null pointer exception").
				toString()
			);
		}

		return s_ok;
	}

	// UPDATE request
	private boolean update(String data)
	{
		String request, line;
		StringTokenizer st;
		boolean more, s_ok;

		s_ok = false;

		// The sid checked here comes from the SEARCH reply, so no update is sent when SEARCH
		// returned no SID line.
		if (sid == null) {
			s_ok = false;

			return s_ok;
		}

		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port),
				           config.getXgateConnectTimeout() * 1000);

			socket.setSoTimeout( 180 * config.getPrivateRaSocketTimeOut() ); 

			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.update : ").
				append("connection success to ").
				append(host).append(":").
				append(port).toString()
			);

			// UPDATE request
			request = new StringBuffer().
				append("UPDATE\n").
				toString();
			out.write(request.getBytes(), 0, request.length());

			request = new StringBuffer().
				append("SID=").
                append(sid).append("\n").
				toString();
			out.write(request.getBytes(), 0, request.length());

			// The data is sent unchanged as the line after SID, so callers pass a KEY=value line
			// such as "ID=user1"; the extra "\n" ends the request.
			request = new StringBuffer().
				append(data).append("\n\n").
				toString();
			out.write(request.getBytes());
			out.flush();

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.update : ").
				append("send request [UPDATE]").
				append("[SID=").append(sid).
				append("][").append(data).
				append("]").toString()
			);

			byte[] recvbuf = new byte[10240];

			try {
				in.readFully(recvbuf, 0, recvbuf.length);
			}
			catch (EOFException e) {}
			catch (Exception e) {}

			st = new StringTokenizer(new String(recvbuf), "\n");
			more = true;

			// Success detection matches endSession: any "OK" line before the final token.
			while (more) {
				line = null;

				if (st.hasMoreTokens()) {
					line = st.nextToken();
				}
				if (line != null && st.hasMoreTokens()) {
					if (line.equals("OK")) {
						s_ok = true;
					}
				}
				else {
					more = false;
				}
			}

			in.close();
			out.close();
			socket.close();

			if (s_ok) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                    new StringBuffer().
                    append("ZaldenorSession.update : ").
                    append("session update success [").
					append(sid).
					append("]").toString());
			}
			else {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
   	                new StringBuffer().
					append("ZaldenorSession.update : ").
					append("session update fail [").
					append(sid).
					append("]").toString());
			}
		}
		catch (IOException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.update : ").
				append("connection failed to host : ").
				append(host).append(":").
				append(port).toString()
			);
		}

		return s_ok;
	}

	// DELETE request
	private boolean delete()
	{
		String request, line;
		StringTokenizer st;
		boolean more, s_ok;

		s_ok = false;

		// Same precondition as update; endSession on an instance whose search gave no SID returns
		// false here without connecting.
		if (sid == null) {
			s_ok = false;

			return s_ok;
		}

		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port),
				           config.getXgateConnectTimeout() * 1000);

			socket.setSoTimeout( 180 * config.getPrivateRaSocketTimeOut() ); 

			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.delete : ").
				append("connection success to ").
				append(host).append(":").
				append(port).toString()
			);

			// DELETE request
			request = new StringBuffer().
				append("DELETE\n").
				toString();
			out.write(request.getBytes(), 0, request.length());

			request = new StringBuffer().
				append("SID=").
                append(sid).append("\n\n").
				toString();
			out.write(request.getBytes(), 0, request.length());
			out.flush();

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				new StringBuffer().
				append("ZaldenorSession.delete : ").
				append("send request [DELETE]").
				append("[SID=").append(sid).
				append("]").toString()
			);

			byte[] recvbuf = new byte[10240];

			try {
				in.readFully(recvbuf, 0, recvbuf.length);
			}
			catch (EOFException e) {}
			catch (Exception e) {}

			st = new StringTokenizer(new String(recvbuf), "\n");
			more = true;

			while (more) {
				line = null;

				if (st.hasMoreTokens()) {
					line = st.nextToken();
				}
				if (line != null && st.hasMoreTokens()) {
					if (line.equals("OK")) {
						s_ok = true;
					}
				}
				else {
					more = false;
				}
			}

			in.close();
			out.close();
			socket.close();

			if (s_ok) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                    new StringBuffer().
					append("ZaldenorSession.delete : ").
					append("session delete success [").
					append(sid).
					append("]").toString());
			}
			else {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
   	                new StringBuffer().
					append("ZaldenorSession.delete : ").
					append("session delete fail [").
					append(sid).
					append("]").toString());
			}
		}
		catch (IOException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
				new StringBuffer().
				append("ZaldenorSession.delete : ").
				append("connection failed to host : ").
				append(host).append(":").
				append(port).toString()
			);
		}

		return s_ok;
	}

	/**
	 * Returns user-agent.
	 * return a string containing the user-agent information that this request is
	 * made.
	 *
	 * @return String user-agent string.
	 */
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Returns current user-id.
	 * returns a string specifying the user-id. this user-id usually indicates
	 * current user. if the user-id does not exist, "null" is returned.
	 *
	 * @return String user-id of current user.
	 */
	public String getUserId()
	{
		return id;
	}

	/**
	 * Sets new user-id.
	 * this API updates the user-id in this ZaldenorSession instance and in the
	 * session server.
	 * If the new user name is successfully updated, "true" is returned.
	 * otherwise, "false" is returned.
	 *
	 * @param id new value of user-id to be set.
	 * @return boolean true if the new user-id is successfully updated.
	 *         otherwise false.
	 */
	public boolean setUserId(String id)
	{
		// The local id is replaced before the server is asked, so getUserId returns the new value
		// even when update returns false; a null id changes nothing and sends nothing.
		if (id != null) {
			this.id = id;

			return this.update(new StringBuffer().
				append("ID=").append(id).toString());
		}
		else {
			return false;
		}
	}

	/**
	 * Returns current session-id.
	 * this session id is the sid value in the SEARCH query response.
	 *
	 * @return String unique id of current session.
	 */
	public String getSessionId()
	{
		return sid;
	}

	/**
	 * Returns peer PEM string.
	 *
	 * @return String peer PEM string.
	 */
	public String getPeerPem()
	{
		return peer_pem;
	}

	/**
	 * Returns authenticate type.
	 *
	 * @return int Authenticate type.
	 */
	public int getAuthType()
	{
		return auth_type;
	}

	/**
	 * Returns authenticate certificate location.
	 * if AuthType is 0, -1 is returned.
	 * if Version '3.0', -1 is returned.
	 * 
	 * @return int Authenticate certificate location.
	 */
	public int getCertLocation()
	{
		// Returns -1 when auth_type is 0, which is also its value when the reply had no AUTH line,
		// or for version 3.0; otherwise the CERT_LOCATION from the reply.
		if (auth_type == 0) {
			return -1;
		}

		if (version[0] == 3 && version[1] == 0) {
			return -1;
		}

		return cert_location;
	}

	/**
	 * Returns SSL version.
	 * "3.1" or "3.0"; otherwise null.
	 *
	 * @return String SSL version.
	 */
	public String getSSLVersion()
	{
		// Built from VERSION0 and VERSION1; any other pair, including the 0 and 0 left when search
		// did not run, gives null.
		if (version[0] == 3 && version[1] == 1) {
			return new String("3.1");
		}
		else if (version[0] == 3 && version[1] == 0) {
			return new String("3.0");
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns MAC for client authentication (the RMAC value of the session).
	 *
	 * @return String MAC string.
	 */
	public String getClientMac() {
		return client_mac;
	}
}
