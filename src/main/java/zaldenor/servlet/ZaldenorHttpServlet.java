/*
 * Base servlet that loads a configuration file once in init and then, on each request, recovers a
 * session id from the q parameter or an SID cookie, builds a session object from it and passes
 * wrapped request and response objects to doGet or doPost. init must have set the config before
 * service can do any work; if it did not, every request gets a 500. A missing id, or an id the
 * session object rejects, goes to doStartSession or straight to a redirect to the configured error
 * page. Subclasses override doGet and doPost, whose defaults answer 400.
 */
package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZaldenorHttpServlet extends HttpServlet {

	/**
	 * Stays null when the config constructor throws, and service checks it before doing anything
	 * else.
	 */
	private ZaldenorConfig	xecConfig = null;
	/**
	 * HTML built once in init: client object markup, a hidden form with one field p, and a script
	 * include. It is public so other code can emit it, and it is null or partly built if init
	 * failed.
	 */
	public  String		sZaldenorClientObject = null;

	public ZaldenorConfig getZaldenorConfig() {
		return xecConfig;
	}

	public void init(ServletConfig config) 
			throws ServletException {
		super.init(config);

		// The same lookup runs again for the log line below.
		String sZaldenorConfigFilePath = getZaldenorConfigFilePath(config);

		if(sZaldenorConfigFilePath == null) {
			config.getServletContext().log(
					"FATAL:  ZaldenorHttpServlet : " +
					"ZaldenorServletConfFilePath is null at init()");
			return;
		}

		try {
			// If this throws, the catch below logs the error and xecConfig stays null, so service
			// answers 500.
			xecConfig = new ZaldenorConfig(sZaldenorConfigFilePath);

			String sLog = "ZaldenorHttpServlet.init : "+
					"conf file [" + getZaldenorConfigFilePath(config) + "]";
			
			config.getServletContext().log(sLog);
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_INFO, sLog);
			
			sZaldenorClientObject =  "<OBJECT ID='ZaldenorWeb' "+
						"CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' "+
						">\n";
			sZaldenorClientObject += "<COMMENT>\n";
			sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' "+
						"hidden=true name='ZaldenorWeb'>\n";					
			sZaldenorClientObject += "<NOEMBED>\n";
			sZaldenorClientObject += "</COMMENT>\n";
			sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
			sZaldenorClientObject += "</NOEMBED>\n";					
			sZaldenorClientObject += "</EMBED>\n";
			sZaldenorClientObject += "</OBJECT>\n";
			
			sZaldenorClientObject += "<form name='zaldenor' >";
			sZaldenorClientObject += "<input type=hidden name='p'>";
			sZaldenorClientObject += "</form>\n";
			sZaldenorClientObject += "<script language=javascript "+
						"src='/ZaldenorObject/xecureweb.js'>"+
						"</script>";
					
			
		}
		catch (Exception e) {
			config.getServletContext().log(e, 
					"FATAL: ZaldenorHttpServlet : init() error");
		}
		
		return;
	}

	/**
	 * Lookup order is the ZaldenorServletConfFilePath init parameter, then the ZaldenorConfDir
	 * system property, then the ZaldenorConf directory under user.home.
	 */
	public String getZaldenorConfigFilePath(ServletConfig config) {
		String sZaldenorConfigFilePath =
			config.getInitParameter("ZaldenorServletConfFilePath");

		if (sZaldenorConfigFilePath == null) {
			String sJavaFileSeparator =
				System.getProperty("file.separator");
			String sZaldenorConfDir =
			    System.getProperty("ZaldenorConfDir");			
			if (sZaldenorConfDir != null) {
				// A trailing slash or backslash suppresses the added separator, so
				// ZaldenorConfDir=/etc/z/ and /etc/z both give /etc/z/zaldenor_servlet.conf on a
				// system whose separator is /.
				if ((sZaldenorConfDir.charAt(sZaldenorConfDir.length()-1) == '/')
						|| (sZaldenorConfDir.charAt(sZaldenorConfDir.length()-1) == '\\'))
					sZaldenorConfigFilePath = sZaldenorConfDir +
								"zaldenor_servlet.conf";
				else 
					sZaldenorConfigFilePath = sZaldenorConfDir + sJavaFileSeparator + 
								"zaldenor_servlet.conf";
			}
			else {
				String sUserHome = System.getProperty("user.home");
	
				// For example, user.home=/home/app gives
				// /home/app/ZaldenorConf/zaldenor_servlet.conf when the separator is /.
				if ((sUserHome.charAt(sUserHome.length() - 1) == '/')
						|| (sUserHome.charAt(sUserHome.length() - 1) == '\\'))
					sZaldenorConfigFilePath = sUserHome +
								"ZaldenorConf" +
								sJavaFileSeparator +
								"zaldenor_servlet.conf";
				else
					sZaldenorConfigFilePath = sUserHome + sJavaFileSeparator +
								"ZaldenorConf" +
								sJavaFileSeparator + 
								"zaldenor_servlet.conf";
			}
		}
		return sZaldenorConfigFilePath;
	}

	/**
	 * Steps run in this order: config check, client classification, session id lookup (which may
	 * set a cookie), session construction and validation, then dispatch.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		ZaldenorSession xecSession = null;

		String sUserAgent = request.getHeader("User-Agent");
		String sClientType="M"; // M : MSIE, G: Gecko or Opera, I: iPhone or iPad, N: Other 
		String sRemoteAddr = request.getRemoteAddr();

		if (xecConfig == null) {
			response.sendError (500, "ZaldenorWeb : Cannot get zaldenor config file. "
				+ "You have to set 'ZaldenorServletConfFilePath' init parameter "
				+ "to your servlet engine, "
				+ "or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
			return;
		}

		if(sUserAgent != null) {			
			if(sUserAgent.indexOf("MSIE") == -1) {
				if(sUserAgent.indexOf("Gecko") > 0 || sUserAgent.indexOf("Opera") >= 0) {
					if(sUserAgent.indexOf("iPhone") > 0 || sUserAgent.indexOf("iPad") > 0) {
						sClientType = "I";    // iPhone or iPad
					} else {
						sClientType = "G";    // Gecko or Opera
					}
				} else {
					sClientType = "N";    // Other
				}
			}
		} 

		// Besides returning the id, this may add an SID cookie to the response.
		String sZaldenorSessionID = getZaldenorSessionId(request, response);
		if (sZaldenorSessionID == null) {
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING,
				"ZaldenorHttpServlet.service : ["+ sRemoteAddr +
				"] invalid request. no session id.");
			// useStartSession decides whether doStartSession gets the request or the client is
			// sent straight to the error page.
			if (xecConfig.useStartSession())
				doStartSession(request, response);
			else 
				sendError(request, response);
			return;
		}

		xecConfig.isTransferModebyAddr(request.getServerName());

		if (xecSession == null)
			xecSession = new ZaldenorSession(xecConfig, sZaldenorSessionID,
					request.getRequestURI(), sClientType);
	
		// The session reports an invalid or expired id by returning null here.
		if (xecSession.getSessionId() == null) {
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING,
				"ZaldenorHttpServlet.service : ["+ sRemoteAddr +
				"] invalid session id , or expired session id. [" +
				sZaldenorSessionID + "]");
			if (xecConfig.useStartSession())
				doStartSession(request, response);
			else
				sendError(request, response);
			return;
		}

		ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
			"ZaldenorHttpServlet.service : ["+ sRemoteAddr + "][" +
			sZaldenorSessionID + "]");

		// Subclass handlers receive these wrappers, both built on the same session, in place of
		// the container's objects.
		ZaldenorHttpServletRequest xecRequest = new ZaldenorHttpServletRequest(
				xecSession, request);
		ZaldenorHttpServletResponse xecResponse = new ZaldenorHttpServletResponse(
				xecSession, response);

		String method = request.getMethod();
		// Any method other than GET, including HEAD, is routed to doPost.
		if (method.equals("GET")) {
			this.doGet(xecRequest, xecResponse);
		} else {
			this.doPost(xecRequest, xecResponse);
		}
	}

	private void sendError(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (request.getServerPort() == 80) 
			response.sendRedirect(request.getScheme() + "://" + request.getServerName() +
				  				xecConfig.getErrorPageURL());
		else
			response.sendRedirect(request.getScheme() + "://" + request.getServerName() +
					":" + request.getServerPort() + xecConfig.getErrorPageURL());
	}

	/**
	 * Hook for subclasses; by default it behaves exactly like sendError.
	 */
	public void doStartSession(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		sendError(request, response);
	}

	/**
	 * Returns the id from q if present, otherwise the SID cookie when cookies are enabled,
	 * otherwise null.
	 */
	private String getZaldenorSessionId(HttpServletRequest request, 
				HttpServletResponse response) {
		
		String pqString = request.getParameter("q");

		if (pqString == null || pqString.equals("")) {
			if (xecConfig.isUseSIDCookie() == false)
				return null;

			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
				"ZaldenorHttpServlet.getZaldenorSessionId : "+
				"UseSIDCookie is on. Try to find cookie SID");
			Cookie [] cookies = request.getCookies();
			if(cookies != null){
				// The first cookie named SID wins, and its value is returned even if it is empty.
				for (int i = 0 ; i < cookies.length; i++) {
					String cName = cookies[i].getName();

					if(cName != null && cName.equals("SID")) {
						String cValue = cookies[i].getValue();
						ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
							"ZaldenorHttpServlet.getZaldenorSessionId : "+
							"UseSIDCookie is on. find cookie SID ["+
							cValue + "]");
						return cValue;
					}
				}
			}
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
				"ZaldenorHttpServlet.getZaldenorSessionId : "+
				"UseSIDCookie is on. There is no cookie SID ");
			return null;
		}

		// The id is the text of q before the first semicolon: q=abc;x=1 and q=abc both give abc,
		// while q=;x returns null because the id would be empty.
		int firstParamMark = pqString.indexOf(';');
		if (firstParamMark == 0)
			return null;
		if (firstParamMark < 0)
			firstParamMark = pqString.length();
		String SID = pqString.substring(0, firstParamMark);
		
		// Each request carrying q rewrites the cookie, so a later request without q can be matched
		// through the cookie branch above. Path / covers the whole site, and a domain is set only
		// when a non-empty one is configured.
		if (xecConfig.isUseSIDCookie()) {
			Cookie sidCookie = new Cookie("SID",SID);
			sidCookie.setPath("/");
			String sDomain = xecConfig.getCookieDomainName();
			if (sDomain != null && sDomain.equals("") == false)
				sidCookie.setDomain(sDomain);
			response.addCookie(sidCookie);
			ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
				"ZaldenorHttpServlet.getZaldenorSessionId : "+
				"UseSIDCookie is on. SID cookie is set ["+
				SID + "]");
		}
		return SID;
	}

	public void doPost(HttpServletRequest request, 
		HttpServletResponse response)
		throws ServletException, IOException
	{
		// Default reply for any non-GET request that passed the session checks; subclasses
		// override it.
		response.sendError (400, "POST is not supported by this URL");
	}

	public void doGet (HttpServletRequest request, 
		HttpServletResponse response)
		throws ServletException, IOException
	{
		// Default reply for GET requests that passed the session checks.
		response.sendError (400, "GET is not supported by this URL");
	}
}
