/*
 * Wraps a container HttpServletResponse so that a Zaldenor session can intercept response output.
 * Headers, status, cookies, URL encoding and buffer control all pass straight through to the
 * wrapped response held in res. Only getOutputStream and getWriter differ: each wraps the
 * container's stream or writer in a Zaldenor class sized by the configured response buffer, and
 * optionally passes along the current character encoding. The config is taken from the session at
 * construction, so the session must be non-null.
 */
package zaldenor.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ZaldenorHttpServletResponse implements HttpServletResponse{



	/**
	 * Public so that ZaldenorRequestDispatcher can reach the underlying container response when it
	 * unwraps this object.
	 */
	public HttpServletResponse	res = null;
	private boolean				bCallSessionStart;
	private ZaldenorSession       zaldenorSession  = null;
	private ZaldenorConfig		config = null;
	private ZaldenorPrintWriter zaldenor_servlet_writer = null;
	private ZaldenorOutputStream zaldenor_servlet_outputstream = null;

	public ZaldenorHttpServletResponse(ZaldenorSession _zaldenorSession, HttpServletResponse _res)
	{
		res = _res;
		zaldenorSession = _zaldenorSession;
		// A null session throws NullPointerException here, before the trace line is logged.
		config = zaldenorSession.getZaldenorConfig();
		bCallSessionStart = false;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , "ZaldenorHttpServletResponse.constructor");
	}

	public void	addCookie(Cookie cookie)
	{
		res.addCookie(cookie);
	}

	public boolean containsHeader(String name)
	{
		return res.containsHeader(name);
	}

	public String encodeRedirectURL(String url)
	{
		return res.encodeRedirectURL(url);
	}

	public String encodeRedirectUrl(String url)
	{
		return res.encodeRedirectUrl(url);
	}

	public String encodeURL(String url)
	{
		return res.encodeURL(url);
	}

	public String encodeUrl(String url)
	{
		return res.encodeUrl(url);
	}

	public String getCharacterEncoding()
	{
		return res.getCharacterEncoding();
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , "ZaldenorHttpServletResponse.getOutputStream :" + getCharacterEncoding());

		// With page charset handling on, the stream gets the encoding in effect at this moment, so
		// the content type or charset must be set before this call to be applied.
		if(config.getUsePageCharset()) {  // charset 처리 여부 설정
			zaldenor_servlet_outputstream = new ZaldenorOutputStream(zaldenorSession, res.getOutputStream(),config.getResponseBufferSize(), getCharacterEncoding()); 
		}else {
			zaldenor_servlet_outputstream = new ZaldenorOutputStream(zaldenorSession, res.getOutputStream(),config.getResponseBufferSize()); 
		}
		
		// Each call builds a new wrapper around res.getOutputStream() and replaces the stored one.
		// The container's own rules on calling both getWriter and getOutputStream still apply,
		// because both methods delegate to res.
		return zaldenor_servlet_outputstream;
	}

	public PrintWriter getWriter() throws IOException
	{
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE , "ZaldenorHttpServletResponse.getWriter : " + getCharacterEncoding());

		// Same charset choice as getOutputStream: with page charset on, the writer receives the
		// encoding current at call time.
		if(config.getUsePageCharset()) {  // charset 처리 여부 설정
			zaldenor_servlet_writer = new ZaldenorPrintWriter(zaldenorSession, res.getWriter(),config.getResponseBufferSize(),getCharacterEncoding());
		}else {
			zaldenor_servlet_writer = new ZaldenorPrintWriter(zaldenorSession, res.getWriter(),config.getResponseBufferSize());
		}
		
		// The field is overwritten on every call, so it refers only to the writer returned most
		// recently.
		return zaldenor_servlet_writer;
	}

	public void	sendError(int sc) throws IOException
	{
		res.sendError(sc);
	}

	public void	sendError(int sc, String msg) throws IOException
	{
		res.sendError(sc, msg);
	}

	public void	sendRedirect(String url) throws IOException
	{
		res.sendRedirect(url);
	}

	public void	setContentLength(int len)
	{
		res.setContentLength(len);
	}

	public void	setContentType(java.lang.String type)
	{
		res.setContentType(type);
	}

	public void	setDateHeader(java.lang.String name, long date)
	{
		res.setDateHeader(name, date);
	}

	public void	setHeader(java.lang.String name, java.lang.String value)
	{
		res.setHeader(name, value);
	}

	public void	setIntHeader(java.lang.String name, int value)
	{
		res.setIntHeader(name, value);
	}

	public void	setStatus(int sc)
	{
		res.setStatus(sc);
	}

	public void	setStatus(int sc, String sm)
	{
		res.setStatus(sc,sm);
	}

	public void	addDateHeader(String name, long date)
	{
		res.addDateHeader(name, date);
	}

	public void	addHeader(String name, String value)
	{
		res.addHeader(name, value);
	}

	public void	addIntHeader(String name, int value)
	{
		res.addIntHeader(name, value);
	}

	public void	flushBuffer() throws IOException
	{
		res.flushBuffer();
	}

	public int	getBufferSize()
	{
		return res.getBufferSize();
	}

	public Locale	getLocale()
	{
		return res.getLocale();
	}

	public boolean	isCommitted()
	{
		return res.isCommitted();
	}

	public void	reset()
	{
		res.reset();
	}

	public void	resetBuffer()
	{
		res.resetBuffer();
	}

	public void	setBufferSize(int size)
	{
		res.setBufferSize(size);
	}

	public void	setLocale(Locale loc)
	{

		res.setLocale(loc);
	}

}
