/*
 * Base servlet for JSP pages that loads a configuration file at init and, for each request, looks
 * for a session identifier in the "q" parameter or an SID cookie before running the page. init
 * stores the ServletConfig, calls jspInit, then builds xecConfig from the path chosen by
 * getZaldenorConfigFilePath. While xecConfig is null, service answers every request with status
 * 500. A found identifier becomes a ZaldenorSession, and _jspService receives the request and
 * response wrapped around that session. A missing or rejected identifier goes to doStartSession or
 * sendError, depending on useStartSession.
 */
package zaldenor.servlet.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/**
 * Concrete pages supply _jspService. config and xecConfig are filled once by init and then read by
 * every request.
 */
public abstract class ZaldenorHttpJspPage extends HttpServlet
    implements HttpJspPage {

    /** config */
    protected ServletConfig config = null;

    /** xecConfig */
    protected ZaldenorConfig xecConfig = null;

    /** Class Loader */
    protected ClassLoader cl;

    /**
     * ZaldenorConfig
     *
     * @return ZaldenorConfig
     */
    public ZaldenorConfig getZaldenorConfig() {
        return xecConfig;
    }
 
    /**
     * ZaldenorServlet 설정 파일 경로
     *
     * @param config ServletConfig
     * @return getInitParameter 값, "ZaldenorServletConfFilePath" 값이 없는 경우,
     *         System.getProperty()를 이용해서 값을 얻음
     */
    public String getZaldenorConfigFilePath(ServletConfig config) {

        // The path is resolved in three steps, and the first one that yields a value wins. The
        // init parameter is used as is. Otherwise the ZaldenorConfDir system property gets the
        // file name appended. Otherwise a ZaldenorConf directory under user.home is used.
        String path = config.getInitParameter("ZaldenorServletConfFilePath");
        String sep = System.getProperty("file.separator");

        if (path == null ) {

            path = System.getProperty("ZaldenorConfDir");

            if (path != null) {
                // A trailing '/' or '\\' means no separator is added. "/etc/zc/" gives
                // "/etc/zc/zaldenor_servlet.conf", while "/etc/zc" gives "/etc/zc", then
                // file.separator, then the file name.
                if (path.charAt(path.length() - 1) == '/' ||
                    path.charAt(path.length() - 1) == '\\') {
                    path = path + "zaldenor_servlet.conf";
                } else {
                    path = path + sep + "zaldenor_servlet.conf";
                }

            } else {
                String homedir = System.getProperty("user.home");
                // The home directory gets the same trailing-separator check. With home "/home/app"
                // and separator "/", the result is "/home/app/ZaldenorConf/zaldenor_servlet.conf".
                if (homedir.charAt(homedir.length() - 1) == '/' ||
                    homedir.charAt(homedir.length() - 1) == '\\') {
                    path = homedir + "ZaldenorConf" + sep + "zaldenor_servlet.conf";
                } else {
                    path = homedir + sep + "ZaldenorConf" + sep + "zaldenor_servlet.conf";
                }
            }
        }
        return path;
    }

    /**
     * zaldenor_servlet.conf 를 읽어들인다.
     *
     * @param config ServletConfig
     * @exception ServletException
     */
    public void init(ServletConfig config) throws ServletException {
	    // The config is stored before jspInit so that getServletConfig already returns it inside a
	    // subclass's jspInit.
	    this.config = config;
    	jspInit();
        try {
        	// When this constructor throws, the error is only logged and xecConfig stays null.
        	// init still returns normally, and service then refuses each request.
        	xecConfig = new ZaldenorConfig(getZaldenorConfigFilePath(config));
            String msg = "ZaldenorHttpJspPage.init : conf file [" + getZaldenorConfigFilePath(config) + "]";
	        config.getServletContext().log(msg);
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, msg);
        } catch (FileNotFoundException e) {
            String msg = "ZaldenorHttpJspPage : conf file [" + getZaldenorConfigFilePath(config) + "] does not exist";
            config.getServletContext().log(msg);
        } catch (IOException ioe) {
            String msg = "ZaldenorHttpJspPage : conf file [" + getZaldenorConfigFilePath(config) + "] can't be read";
            config.getServletContext().log(msg);
        } catch (Exception e) {
            config.getServletContext().log(e, "FATAL: ZaldenorHttpJSP : init() error");
        }
    }

    /**
     * 설정 정보
     *
     * @return ServletConfig
     */
    public final ServletConfig getServletConfig() {
    	return this.config;
    }

    /**
     * Get model servlet information
     *
     * @return servlet info string
     */
    public String getServletInfo() {
    	 return "A Superclass for an HTTP JSP";
    }

    /**
     * destroy
     *
     */
    public final void destroy() {	
		jspDestroy();
    }

    /**
     * 서비스 요청시 처리 메소드, HttpRequest 및 HttpResponse 객체를
     * ZaldenorHttpServletRequest 및 ZaldenorHttpServletResponse 로 각각 감싸서 처리
     * 파라미터 또는 쿠키에서 SID 값을 얻어 세션을 확인
     *
     * @param request ServletRequest
     * @param response ServletResponse
     * @exception ServletException
     * @exception IOException
     */
	public void service(ServletRequest request, ServletResponse response)
									throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        String userAgent = req.getHeader("User-Agent");
        String agentType = null;
        String remote_addr = req.getRemoteAddr();

        String zaldenorSessionId = null;

        // This check comes first because init swallows configuration errors, and every later step
        // dereferences xecConfig.
        if (xecConfig == null) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return;
        }

        // agentType is "M" when the header is absent or contains "MSIE". Otherwise it is "G" when
        // "Gecko" appears after position 0 or "Opera" appears anywhere, and "N" in all other
        // cases. "Mozilla/5.0 (X11) Gecko/20100101 Firefox" gives "G". The value is passed only to
        // the ZaldenorSession constructor.
        if(userAgent != null && userAgent.indexOf("MSIE") == -1){
	    	if(userAgent.indexOf("Gecko") > 0 || userAgent.indexOf("Opera") != -1 ){
	    		agentType = "G";
	    	}else{
				agentType = "N";
	    	}
	    }else{
	    	agentType = "M";
	    }

        // This call may already add an SID cookie to res, before the session is checked.
        zaldenorSessionId = getZaldenorSessionId(req, res);

        if (zaldenorSessionId == null) {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPage.service : [" + remote_addr + "] invalid request. no session id.");

            if (xecConfig.useStartSession()) {
                doStartSession(req, res);
            } else {
                sendError(req, res);
            }
        } else {
            // Both calls are made for their effect on xecConfig before the session is built; their
            // return values are not used here.
            xecConfig.isTransferMode(req.getRequestURI());
            xecConfig.isTransferModebyAddr(req.getServerName());

            ZaldenorSession session = new ZaldenorSession(xecConfig, zaldenorSessionId, req.getRequestURI(), agentType);

            // A null id from the new session marks an unknown or expired identifier. It is handled
            // the same way as a missing one.
            if (session.getSessionId() == null) {
                ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPage.service : [" + remote_addr + "] invalid session id , or expired session id. [" + zaldenorSessionId + "]");

                if (xecConfig.useStartSession()) {
                    doStartSession(req, res);
                } else {
                    sendError(req, res);
                }
            } else {
                ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpJspPage.service : [" + remote_addr + "][" + zaldenorSessionId + "]");
                // The page sees only this wrapped pair, and both wrappers share the same session
                // object.
                _jspService(new ZaldenorHttpServletRequest(session, req), new ZaldenorHttpServletResponse(session, res));
            }
        }
    }

    /**
     * 오류 페이지로 redirect 처리
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @exception ServletException
     * @exception IOException
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse res)
                            throws ServletException, IOException {

        if (req.getServerPort() == 80) {
            res.sendRedirect(req.getScheme() + "://" + req.getServerName() + xecConfig.getErrorPageURL());
        } else {
            res.sendRedirect(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + xecConfig.getErrorPageURL());
        }
    }

    /**
     * 시작 페이지 요청시 처리 메소드
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @exception ServletException
     * @exception IOException
     */
    public void doStartSession(HttpServletRequest req, HttpServletResponse res)
                            throws ServletException, IOException {

        // By default, start-session handling is the same redirect as sendError. Subclasses
        // override it to act when useStartSession is on.
        sendError(req, res);
    }

    /**
     * ZaldenorSessionId 값 얻기
     * "q" 파라미터의 ';' 앞부분을 사용하며, 없으면 설정에 따라 SID 쿠키를 찾음
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return String
     */
    protected String getZaldenorSessionId(HttpServletRequest req, HttpServletResponse res) {

        // Only the part of "q" before the first ';' is the identifier. "ab12;x" and "ab12" both
        // give "ab12", while ";x" returns null without consulting cookies. An empty or absent "q"
        // falls through to the cookie lookup.
        String queryString = req.getParameter("q");

        if (queryString != null && !queryString.equals("")) {

            int pos = queryString.indexOf(';');
            if (pos == 0) return null;

            if (pos < 0) pos = queryString.length();
            String zaldenorSessionId = queryString.substring(0, pos);

            // When SID cookies are enabled, the identifier from "q" is sent back as a cookie on
            // path "/". Later requests without "q" are then matched by the cookie branch.
            if (xecConfig.isUseSIDCookie()) {
                Cookie cookie = new Cookie("SID", zaldenorSessionId);
                cookie.setPath("/");

                String cookieDomain = xecConfig.getCookieDomainName();
                if (cookieDomain != null && !cookieDomain.equals("")) {
                    cookie.setDomain(cookieDomain);
                }
                res.addCookie(cookie);

                ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + zaldenorSessionId + "]");
            }
            return zaldenorSessionId;

        } else {
            if (xecConfig.isUseSIDCookie()) {
                ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");

                Cookie cookies[] = req.getCookies();
                String cookie_sid = null;

                if (cookies != null) {
                    // The first cookie named "SID" is returned, and any later ones are ignored.
                    for (int i = 0; i < cookies.length; i++) {
                        String cName = cookies[i].getName();

                        if (cName != null && cName.equals("SID")) {
                            cookie_sid = cookies[i].getValue();
                            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + cookie_sid + "]");

                            return cookie_sid;
                        }
                    }
                }

                ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
            }
        }

        // This is reached when "q" is empty or absent and either cookies are off or no cookie is
        // named SID.
        return null;
    }

    /**
     * jspInit
     *
     */
    public void jspInit() {}

    /**
     * jspDestroy
     *
     */
 	public void jspDestroy() {}

    /**
     * 서블릿이 속한 클래스 로더를 반환한다.
     * 
     * @return	서블릿이 속한 클래스 로더
     */
	protected ClassLoader getClassLoader() {
		// Until setClassLoader stores another loader, this falls back to the one that defined the
		// runtime class. setClassLoader can only be called from this package.
		if (cl == null) {
			return getClass().getClassLoader();
		}
		return cl;
    }
    
    /**
     * jspPage의 원래 클래스 로더를 설정한다.
     * 
     * @param cl	jspPage의 원래 클래스 로더
     */
	final void setClassLoader(ClassLoader cl) {
		this.cl = cl;
    }

}
