package zaldenor.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *  세션 서비스 자원 접근에 대한 
 *  Java Native API<br>
 *  <br>
 *  본 client API 구현체는 독립 클래스로 이용될 수 있습니다.
 *  <br>
 *  [사용 예제]
 *  <pre>
 *     (1) 객체 생성.
 *     ZaldenorSessionCtl xsc = new ZaldenorSessionCtl(sid);
 *
 *     (2) value 주입(삽입)
 *     String someValue = "hello";
 *     xsc.setAttach(someValue.getBytes());
 *
 *     (3) value 획득
 *     byte[] value = xsc.getAttach();
 *
 *     (4) offset 위치부터 value 획득
 *     byte[] value = xsc.getAttach(offset);
 *  </pre>
 */
public class ZaldenorSessionCtl {

	////////////////////////////////////////////////////////////////////////
	// INTERNAL CLASS VARIABLE
	////////////////////////////////////////////////////////////////////////

	/**
	 * Attach unit 자원을 삽입하는 명령 전문
	 */
	private final static byte[] CMD_SET_ATTACH = "SET_ATTACH\n".getBytes();

	/**
	 * Attach unit 자원을 획득하는 명령 전문
	 */
	private final static byte[] CMD_GET_ATTACH = "GET_ATTACH\n".getBytes();

	/**
	 * Attach unit 자원을 소멸하는 명령 전문
	 */
	private final static byte[] CMD_RESET_ATTACH = "RESET_ATTACH\n".getBytes();

	/**
	 * 세션 정보를 삭제하는 명령 전문
	 */ 
	private final static byte[] CMD_DELETE = "DELETE\n".getBytes();

	/**
	 * 세션 타임 아웃 설정 명령 전문
	 */
	private final static byte[] CMD_SET_TIMEOUT = "SET_TIMEOUT\n".getBytes();

	/**
	 * 세션 타임 아웃 획득 명령 전문
	 */ 
	private final static byte[] CMD_GET_TIMEOUT = "GET_TIMEOUT\n".getBytes();

	/**
	 * SID 명령 field
	 */
	private final static byte[] ARG_SID = "SID=".getBytes();

	/**
	 * 세션 타임 아웃 설정 명령
	 */
	private final static byte[] ARG_TIMEOUT = "TIMEOUT=".getBytes();

	/**
	 * 전문의 끝을 표시하는 터미널 문자
	 */
	private final static byte[] TERM_CHAR2 = "\n\n".getBytes();

	/**
	 * 오류 발생시 서버가 보내는 오류 메시지 앞에 붙이는 Prefix
	 */
	private final static byte[] XGATE_ERR_PREFIX = "XGATE: ".getBytes();



	////////////////////////////////////////////////////////////////////////
	// INSTANT VARIABLE
	////////////////////////////////////////////////////////////////////////

	/** 세션 식별자 */
	private byte[] sid;

	/** 시큐어 서버의 인터넷 주소 */
	private InetAddress address;

	/** 시큐어 서버의 연결 Port */
	private int port;

	/** 최근 오류 메시지 */
	private String errMsg;



	////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////

	/**
	 * 세션 식별자를 참조하여 클래스 객체를 생성
	 *
	 * @param sid 세션 식별자
	 * @exception UnknownHostException 호스트 주소를 잘못 해석한 오류
	 */
	public ZaldenorSessionCtl(byte[] sid) throws UnknownHostException {

		String addrStr;
		int i0, i1, i2, i3;

		// With fewer than 12 bytes, new String(sid, 8, 4) would throw IndexOutOfBoundsException.
		// Bytes after the 12th are not parsed, but the whole array is sent as the SID in every
		// command. A non-hex character makes parseInt throw NumberFormatException.
		if (sid.length < 12)
			throw new IllegalArgumentException("Too short SID");

		// SID 앞 8자리는 16진수 IPv4 주소, 그 다음 4자리는 16진수 포트
		i0 = Integer.parseInt(new String(sid, 0, 2), 16);
		i1 = Integer.parseInt(new String(sid, 2, 2), 16);
		i2 = Integer.parseInt(new String(sid, 4, 2), 16);
		i3 = Integer.parseInt(new String(sid, 6, 2), 16);

		// The address is built in dotted decimal, so getByName takes it as a literal IPv4 address
		// and does no name lookup.
		addrStr = new StringBuffer().append(i0).append(".").append(i1).append(".").append(i2)
				.append(".").append(i3).toString();

		this.address = InetAddress.getByName(addrStr);

		// Four hex digits give a port from 0 to 65535.
		this.port = Integer.parseInt(new String(sid, 8, 4), 16);
		// The array is kept, not copied, so later changes by the caller reach every command sent.
		this.sid = sid;
	}

	/**
	 * 세션 식별자를 참조하여 클래스 객체를 생성
	 *
	 * @param sid 세션 식별자
	 * @exception UnknownHostException 호스트 주소를 잘못 해석한 오류
	 */
	public ZaldenorSessionCtl(String sid) throws UnknownHostException {

		// The String is turned into bytes with the platform default charset, so the SID is
		// expected to use only ASCII characters.
		this(sid.getBytes());
	}

	/**
	 * ZaldenorSession의 세션 식별자를 참조하여 클래스 객체를 생성
	 *
	 * @param session ZaldenorSession 객체
	 * @exception UnknownHostException 호스트 주소를 잘못 해석한 오류
	 */
	public ZaldenorSessionCtl(ZaldenorSession session) throws UnknownHostException {

		this(session.getSessionId());
	}		



	////////////////////////////////////////////////////////////////////////
	// Error Msg Handling Method
	////////////////////////////////////////////////////////////////////////

	/**
	 * 최근의 오류 메시지를 획득함
	 *
	 * @return 오류 메시지
	 */
	public String getLastErrMsg() {

		// Only procRespMsg and getTimeOut set this, and a successful call never clears it. A
		// message may therefore come from an earlier call.
		return this.errMsg;
	}

	/**
	 * 오류 메시지 버퍼를 초기화
	 */
	public void clearLastErrMsg() {

		this.errMsg = null;
	}



	////////////////////////////////////////////////////////////////////////
	// Session Control Interface
	////////////////////////////////////////////////////////////////////////

	/**
	 * 세션 서비스 자원 삭제
	 *
	 * @return 정상처리시 true 실패시 false
	 * @exception IOException 소켓 접속 오류
	 */
	public boolean resetAttach() throws IOException {

		// Each command opens its own connection. The request is "RESET_ATTACH\nSID=<sid>\n\n", and
		// the reply is read before the socket is closed.
		Socket sck;
		BufferedOutputStream out;
		InputStream in;
		boolean stat;

		sck = new Socket(this.address, this.port);

		out = new BufferedOutputStream(sck.getOutputStream(), 64);
		in = sck.getInputStream();

		out.write(CMD_RESET_ATTACH);
		out.write(ARG_SID);
		out.write(sid);
		out.write(TERM_CHAR2);
		// Without the flush the request could stay in the buffer while procRespMsg waits for a
		// reply.
		out.flush();

		stat = procRespMsg(in);

		sck.close();

		return stat;
	}

	/**
	 * 세션 서버에 Attach 값을 설정 <br>
	 *
	 * @param value Attach 값
	 * @return 정상처리시 true, 실패시 false - getLastErrMsg() 함수로 오류메시지를 확인
	 * @exception IOException 소켓 접속 오류
	 * @see #getLastErrMsg()
	 */
	public boolean setAttach(byte[] value) throws IOException {

		// Sends the whole array to server offset 0.
		return setAttach(0, value, 0, value.length);
	}

	/**
	 * 세션 서버에 Attach 값을 설정<br>
	 *
	 * @param offset 0부터 시작하는 값을 데이터의 시작 위치 
	 * @param value Attach 값
	 * @return 정상처리시 true, 실패시 false - getLastErrMsg() 함수로 오류메시지를 확인
	 * @exception IOException 소켓 접속 오류
	 * @see #getLastErrMsg()
	 */
	public boolean setAttach(int offset, byte[] value) throws IOException {

		return setAttach(offset, value, 0, value.length);
	}

	/**
	 * 세션 서버에 Attach 값을 설정<br>
	 *
	 * @param offset 0부터 시작하는 값을 데이터의 시작 위치
	 * @param value Attach 값
	 * @param srcOffset value 배열에서 따라 올 데이터의 시작 위치
	 * @return 정상처리시 true, 실패시 false - getLastErrMsg() 함수로 오류메시지를 확인
	 * @exception IOException 소켓 접속 오류
	 * @see #getLastErrMsg()
	 */
	public boolean setAttach(int offset, byte[] value, int srcOffset)
		throws IOException {

		// The length is whatever follows srcOffset. A srcOffset greater than value.length gives a
		// negative length, and the write in sendAttachValue then throws.
		return setAttach(offset, value, srcOffset, value.length - srcOffset);
	}

	/**
	 * 세션 서버에 Attach 값을 설정<br>
	 *
	 * @param offset 0부터 시작하는 값을 데이터의 시작 위치
	 * @param value Attach 값
	 * @param srcOffset value 배열에서 따라 올 데이터의 시작 위치
	 * @param srcLen 데이터의 길이
	 * @return 정상처리시 true, 실패시 false - getLastErrMsg() 함수로 오류메시지를 확인
	 * @exception IOException 소켓 접속 오류
	 * @see #getLastErrMsg()
	 */
	public boolean setAttach(int offset, byte[] value, int srcOffset, int srcLen)
		throws IOException {

		Socket sck = new Socket(this.address, this.port);

		BufferedOutputStream out = new BufferedOutputStream(sck.getOutputStream(), 256);
		InputStream in = sck.getInputStream();

		boolean stat;

		out.write(CMD_SET_ATTACH);
		out.write(ARG_SID);
		out.write(sid);
		// The SID line ends with a single newline, not TERM_CHAR2. The 8-byte binary header and
		// the data follow it directly, and the length field tells the server where the data ends.
		out.write('\n');

		sendAttachValue(out, offset, value, srcOffset, srcLen);
		out.flush();

		stat = procRespMsg(in);

		sck.close();

		return stat;
	}


	/**
	 * Attach unit 서비스 자원 획득
	 *
	 * @return 에러시 null
	 * @exception IOException 소켓 접속 오류
	 */
	public byte[] getAttach() throws IOException {
		
		Socket sck = new Socket(this.address, this.port);

		BufferedOutputStream out = new BufferedOutputStream(sck.getOutputStream(), 256);
		InputStream in = sck.getInputStream();

		byte[] rtnVal = null;

		out.write(CMD_GET_ATTACH);
		out.write(ARG_SID);
		out.write(this.sid);
		out.write(TERM_CHAR2);
		out.flush();

		// The length-prefixed value follows the "OK" line on the same stream, so it is read only
		// after procRespMsg has consumed that line.
		if (procRespMsg(in)) {
			rtnVal = recvAttachValue(in);
		}

		sck.close();
		return rtnVal;
	}

	/**
	 * 서비스 자원을 획득하는데 0 부터 시작하는 value 값의 Offset 위치부터 획득
	 *
	 * @param offset 0 부터 시작하는 value 값의 Offset 위치
	 * @return 에러시 null
	 * @see #getLastErrMsg()
	 * @exception IOException 소켓 접속 오류
	 */
	public byte[] getAttach (int offset) throws IOException {

		// The whole value is fetched and then sliced here. An offset equal to the length gives an
		// empty array, and an offset of 0 returns the received array itself.
		if (offset < 0) 
			throw new IllegalArgumentException("invalid offset or length");

		byte[] value, rtnVal;
		if ((value = getAttach()) == null)
			return null;

		if (offset > 0) {
			if (offset > value.length)
				throw new IllegalArgumentException("invalid offset");

			int newLen = value.length - offset;

			rtnVal = new byte[newLen];
			System.arraycopy(value, offset, rtnVal, 0, newLen);
			
		} else
			rtnVal = value;

		return rtnVal;
	}

	/**
	 * 서비스 자원을 획득하는데 0 부터 시작하는 <code>offset</code> 위치 부터 <code>len</code>만큼 값을 획득
	 *
	 * @param offset 0부터 시작하는 value 값의 Offset 위치
	 * @param len 자원의 길이(바이트 수)
	 * @return 에러시 null
	 * @see #getLastErrMsg()
	 * @exception IOException 소켓 접속 오류
	 */
	public byte[] getAttach (int offset, int len) throws IOException {

		if (offset < 0 || len < 0)
			throw new IllegalArgumentException("invalid offset or length");

		byte[] value, rtnVal;
		if ((value = getAttach()) == null)
			return null;

		// Example: for a 10-byte value, offset 4 and len 10, len is cut to 6 and bytes 4..9 are
		// returned. Offset 0 with len equal to the length returns the received array without a
		// copy.
		if (offset > 0 || len != value.length) {

			if (offset > value.length)
				throw new IllegalArgumentException("invalid offset");

			if ((offset + len) > value.length) len = value.length - offset;

			rtnVal =  new byte[len];
			System.arraycopy(value, offset, rtnVal, 0, len);

		} else
			rtnVal = value;

		return rtnVal;
	}


	/**
	 * 세션 서버의 세션의 Timeout 값 설정
	 *
	 * @param value 설정 값(초)
	 * @return 정상처리시 true 실패시 false 
	 * @see #getLastErrMsg()
	 * @exception IOException 소켓 접속 오류
	 */
	public boolean setTimeOut(int value) throws IOException {

		Socket sck = new Socket(this.address, this.port);

		BufferedOutputStream out = new BufferedOutputStream(sck.getOutputStream(), 256);
		InputStream in = sck.getInputStream();

		boolean stat;

		out.write(CMD_SET_TIMEOUT);
		out.write(ARG_SID);
		out.write(sid);
		out.write('\n');

		out.write(ARG_TIMEOUT);
		// The timeout is sent as decimal text, for example 600 becomes "TIMEOUT=600". The value is
		// not range-checked.
		out.write(Integer.toString(value).getBytes());
		out.write(TERM_CHAR2);
		out.flush();

		stat = procRespMsg(in);

		sck.close();

		return stat;
	}

	/**
	 * 세션 서버의 세션의 Timeout값 획득
	 *
	 * @return 값이 정상값(초)이면 return, 에러시 -1(오류메시지는 getLastErrMsg() 함수를 참조)
	 * @see #getLastErrMsg()
	 * @exception IOException 소켓 접속 오류
	 */
	public int getTimeOut() throws IOException {

		Socket sck = new Socket(this.address, this.port);

		BufferedOutputStream out = new BufferedOutputStream(sck.getOutputStream(), 256);
		InputStream in = sck.getInputStream();

		int rtnVal = -1;

		out.write(CMD_GET_TIMEOUT);
		out.write(ARG_SID);
		out.write(sid);
		out.write(TERM_CHAR2);
		out.flush();

		if (procRespMsg(in)) {

			// After "OK" the server sends one line, "TIMEOUT=<seconds>". The reader may read past
			// it, which is fine only because the socket is closed next.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			int eq;
			String name;

			if ((line = reader.readLine()) == null) {
				this.errMsg = "can't read timeout value. socket closed";
				sck.close();
				return -1;
			}

			// The name before '=' must be non-empty, and at least one character must follow '=',
			// so "TIMEOUT=" is rejected. A non-numeric value makes parseInt throw
			// NumberFormatException instead of returning -1.
			if ((eq = line.indexOf('=')) <= 0 ||
				eq >= line.length() - 1) {
				this.errMsg = "invalid response";
				sck.close();
				return -1;
			}

			name = line.substring(0, eq);
			if (!name.equals("TIMEOUT")) {
				this.errMsg = "invalid response field name";
				sck.close();
				return -1;
			}

			rtnVal = Integer.parseInt(line.substring(eq + 1));
		}

		sck.close();

		return rtnVal;
	}

	/**
	 * 세션 서버에 저장된 세션을 삭제
	 *
	 * @return 정상처리시 true 실패시 false 
	 * @see #getLastErrMsg()
	 * @exception IOException 소켓 접속 오류
	 */
	public boolean deleteSession() throws IOException {

		Socket sck = new Socket(this.address, this.port);

		BufferedOutputStream out = new BufferedOutputStream(sck.getOutputStream(), 256);
		InputStream in = sck.getInputStream();

		boolean stat;

		out.write(CMD_DELETE);
		out.write(ARG_SID);
		out.write(this.sid);
		out.write(TERM_CHAR2);
		out.flush();

		stat = procRespMsg(in);

		sck.close();
		return stat;
	}



	////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////////////

	/**
	 * 응답 메시지 Parsing
	 *
	 * @param in InputStream
	 * @return OK 처리시 true, 오류시 false
	 * @exception IOException 소켓 접속 오류
	 */
	private boolean procRespMsg(InputStream in) throws IOException {

		// The first line is the status. trim() also drops a trailing '\r', so "OK\r\n" is
		// accepted. End of stream before a newline ends the line.
		ByteArrayOutputStream msgBuf = new ByteArrayOutputStream(64);
		String status;
		int c;

		// 첫 줄에서 응답 상태(OK, ERROR) 추출
		while((c = in.read()) != '\n') {
			if (c == -1)
				break;
			msgBuf.write(c);
	 	}

		status = msgBuf.toString().trim();

		// "OK" returns at once, leaving any following payload unread for the caller.
		if (status.equals("OK"))
			return true;
		else if (status.equals("ERROR")) {
	 	 	// After "ERROR", everything up to end of stream is the message, so this waits until
	 	 	// the server closes the connection.
	 	 	msgBuf.reset();
	 	 	msgBuf.write(XGATE_ERR_PREFIX);

	 	 	while((c = in.read()) != -1)
				msgBuf.write(c);

	 	 	this.errMsg = msgBuf.toString().trim();
			return false;
	  	} else {
			// For any other status, the buffer is not reset, so the message starts with the
			// unexpected status line itself.
			while((c = in.read()) != -1)
				msgBuf.write(c);

			this.errMsg = msgBuf.toString().trim();
			return false;
		}
	}

	/**
	 * Attach Data 설정용 데이타를 전송한다.
	 * Offset과 Length 값(각 4바이트, big-endian) 뒤에 데이타가 이어지는 형식이다.
	 *
	 * @param out BufferedOutputStream
	 * @param offset 0부터 시작하는 값을 데이터 시작위치
	 * @param value Attach Data
	 * @param valueOfs value 배열로부터 가져오는 데이터의 시작위치
	 * @param len 데이터의 길이
	 * @exception IOException 소켓 접속 오류
	 */
	private void sendAttachValue(BufferedOutputStream out, int offset, byte[] value,
					int valueOfs, int len) throws IOException {

		// Offset and length are 4-byte big-endian values. For example, 300 is sent as 00 00 01 2C.
		out.write((offset >> 24) & 0xFF);
		out.write((offset >> 16) & 0xFF);
		out.write((offset >> 8) & 0xFF);
		out.write(offset & 0xFF);

		out.write((len >> 24) & 0xFF);
		out.write((len >> 16) & 0xFF);
		out.write((len >> 8) & 0xFF);
		out.write(len & 0xFF);

		out.write(value, valueOfs, len);
	}

	/**
	 * Attach Data 수신
	 * 4바이트 길이 뒤에 데이타가 이어지는 LV 형식을 처리
	 *
	 * @param in InputStream
	 * @return Attach Data
	 * @exception IOException 소켓 접속 오류 또는 형식 오류
	 */
	private byte[] recvAttachValue(InputStream in) throws IOException {

		int len, bytesRead;
		byte[] lenBuf = new byte[4];
		byte[] data = null;

		bytesRead = readLen(in, lenBuf);

		if (bytesRead != 4)
			throw new IOException("Illegal record format");

		// The length is read as big-endian. A length with the top bit set becomes a negative int,
		// and new byte[len] then throws NegativeArraySizeException. A length of 0 gives an empty
		// array.
		len = ((lenBuf[0] & 0xFF) << 24) + ((lenBuf[1] & 0xFF) << 16) + 
								((lenBuf[2] & 0xFF) << 8) + (lenBuf[3] & 0xFF);

		data = new byte[len];
		bytesRead = readLen(in, data);

		// Fewer bytes than announced means the stream ended early.
		if (bytesRead != len)
			throw new IOException("Illegal record format");

		return data;
	}

	/**
	 *	입력 스트림으로부터 데이터를 원하는 길이만큼 읽어서 버퍼에 저장한다.
	 *
	 * @param in InputStream
	 * @param buf 데이터를 읽어들일 버퍼
	 * @return 실제로 읽어들인 데이터 길이
	 * @exception IOException 소켓 접속 오류
	 */
	private int readLen(InputStream in, byte[] buf) throws IOException {

		return readLen(in, buf, 0, buf.length);
	}

	/**
	 *	입력 스트림으로부터 데이터를 원하는 길이만큼 읽어서 버퍼에 저장한다.
	 *
	 * @param in InputStream
	 * @param buf 데이터를 읽어들일 버퍼
	 * @param offset 버퍼의 시작위치
	 * @param len 읽어들일 데이터의 길이
	 * @return 실제로 읽어들인 데이터 길이
	 * @exception IOException 소켓 접속 오류
	 */
	private int readLen(InputStream in, byte[] buf, int offset, int len) throws IOException {

		int n;
		int bytesToRead = len;

		if (buf.length < (len - offset))
			throw new IOException("insufficient buffer");

		// read may return fewer bytes than asked for, so this loops until all are read or the
		// stream ends. The caller compares the returned count.
		while (bytesToRead > 0) {

			// Writes at the next free slot. For example, with len 10 and 4 bytes already read,
			// bytesToRead is 6 and the position is offset + 4.
			n = in.read(buf, offset + len - bytesToRead, bytesToRead);

			if (n < 0) break;
			bytesToRead -= n;
		}

		return len - bytesToRead;
	}

} // end of class
