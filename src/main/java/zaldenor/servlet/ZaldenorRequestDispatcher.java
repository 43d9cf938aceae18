/*
 * Forwards and includes through the container's RequestDispatcher after stripping Zaldenor
 * wrappers, so the target resource receives the container's own request and response.
 */
package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ZaldenorRequestDispatcher implements RequestDispatcher {

	private javax.servlet.RequestDispatcher rd = null;
	private String requestUrl;

	public ZaldenorRequestDispatcher(String url, HttpServletRequest req) {
        // The dispatcher is resolved once, against the request passed at construction; requestUrl
        // only records the path.
        this.rd = req.getRequestDispatcher(url);
        this.requestUrl = url;
	}

	public void forward(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		// Because of this unwrapping, output from the forwarded resource goes to the container
		// response directly and bypasses the Zaldenor writer and stream. Any other request or
		// response type passes through unchanged.
		ServletRequest rreq = (req instanceof ZaldenorHttpServletRequest) ? ((ZaldenorHttpServletRequest)req).req : req;
		ServletResponse rres = (res instanceof ZaldenorHttpServletResponse) ? ((ZaldenorHttpServletResponse)res).res : res;
		this.rd.forward(rreq,rres);

	}

	public void include(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		ServletRequest sreq;
		ServletResponse sres;
		ZaldenorHttpServletRequest rreq = null;
		ZaldenorHttpServletResponse rres = null;

		// unwrap to the container's own request and response
		if (req instanceof ZaldenorHttpServletRequest) {
			rreq = (ZaldenorHttpServletRequest) req;
			sreq = rreq.req;
		}
		else
		{
			sreq = req;
		}

		if (res instanceof ZaldenorHttpServletResponse) {
			rres = (ZaldenorHttpServletResponse) res;
			sres = rres.res;
		}
		else
		{
			sres = res;		}

		this.rd.include(sreq, sres);
	}
}
