/*
 * A variant of the JSP base that accepts a request only when it is enveloped, with no session
 * identifier lookup. service wraps the raw request in ZaldenorHttpServletRequestEnv, built from
 * xecConfig. A request that is not enveloped is handled like a missing session: doStartSession or
 * sendError, according to useStartSession.
 */
package zaldenor.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServletRequestEnv;
import zaldenor.servlet.ZaldenorLog;

/**
 * <p>
 * 봉투(envelope) 처리된 요청을 ZaldenorHttpServletRequestEnv 로 감싸서
 * jspService 에 전달하는 JSP Page 상위 클래스
 *
 */
public abstract class ZaldenorHttpJspPageEnv extends ZaldenorHttpJspPage {

    /**
     * 서비스 요청시 처리 메소드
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

        String remote_addr = req.getRemoteAddr();

        ZaldenorHttpServletRequestEnv cryptoReq = null;

        // This is the same guard as in the parent's service, because the inherited init leaves
        // xecConfig null when the configuration cannot be loaded.
        if (xecConfig == null) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return;
        }

        xecConfig.isTransferMode(req.getRequestURI());
        xecConfig.isTransferModebyAddr(req.getServerName());

        cryptoReq = new ZaldenorHttpServletRequestEnv(xecConfig, req);
        if (!cryptoReq.isEnveloped()) {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPageEnv.service : [" + remote_addr + "] invalid request.");

            if (xecConfig.useStartSession()) {
                doStartSession(req, res);
            } else {
                sendError(req, res);
            }
        } else {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpJspPageEnv.service : [" + remote_addr + "]");
            // Only the request is wrapped. Unlike the session-based parent, the page writes
            // through the original response.
            _jspService(cryptoReq, res);
        }
    }
}
