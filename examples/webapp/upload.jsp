<%@ page trimDirectiveWhitespaces="true" contentType="text/plain" import="java.io.File,zaldenor.servlet.ZaldenorServlet,zaldenor.file.ZaldenorFileInputStream" %>
<%-- Saves a file that the plug-in uploaded encrypted (the raw body: SID line, encrypted "size;name" line,
     encrypted data lines; not a form) in target/uploads/: under its own name (saveFileAt), with the parameter
     "as" under that name (saveFileAs), with the parameter "enveloped" as <name>.enveloped, its keys enveloped
     to the server certificate (saveFileAsEnveloped). Prints the result code. --%>
<%
ZaldenorServlet xs = new ZaldenorServlet(request, response);
ZaldenorFileInputStream file = new ZaldenorFileInputStream(xs.getZaldenorSession(), xs.request);
String dir = new File("target/uploads").getAbsolutePath() + File.separator;
String as = xs.request.getParameter("as");
String name = as != null ? as : file.getFileName();
new File(dir).mkdirs();
if (name == null || !name.equals(new File(name).getName()))
	out.println("bad file name");
else if (as != null)
	out.println(file.saveFileAs(dir, as));
else if (xs.request.getParameter("enveloped") != null)
	out.println(file.saveFileAsEnveloped(xs.getZaldenorSession().getZaldenorConfig().getKeydbDir() + "/server.pem", dir));
else
	out.println(file.saveFileAt(dir));
%>
