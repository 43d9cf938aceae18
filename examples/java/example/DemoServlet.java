package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServlet;

/** The example servlet: prints the decrypted parameters in an encrypted section, or forwards to the decrypted "forward". */
public class DemoServlet extends ZaldenorHttpServlet
{
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String forward = request.getParameter("forward");
		if (forward != null) {
			request.getRequestDispatcher(forward).forward(request, response);
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><body>");
		out.println("<!---BEGIN_ENC--->");
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			out.println(name + "=" + request.getParameter(name));
		}
		out.println("<!---END_ENC--->");
		out.println("</body></html>");
		out.flush();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}
}
