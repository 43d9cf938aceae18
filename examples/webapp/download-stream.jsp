<%@ page trimDirectiveWhitespaces="true" contentType="text/plain" import="java.io.File,zaldenor.servlet.ZaldenorServlet,zaldenor.file.ZaldenorFileOutputStream" %>
<%-- Sends the file of target/downloads/ named by the decrypted parameter "filename" (only its file-name part counts)
     through ZaldenorFileOutputStream, as lines encrypted with the session's keys; with the decrypted parameter "name",
     a line FN=<name> first.
     Nothing may go to the page's own writer once the response's output stream is taken. --%>
<%
ZaldenorServlet xs = new ZaldenorServlet(request, response);
ZaldenorFileOutputStream file = new ZaldenorFileOutputStream(xs.getZaldenorSession(), xs.request, xs.response,
	response.getOutputStream());
String dir = new File("target/downloads").getAbsolutePath() + File.separator;
String name = xs.request.getParameter("name");
if (file.getFileName() == null)
	file.fileDownload();
else if (name == null)
	file.fileDownload(dir + file.getFileName());
else
	file.fileDownload(dir + file.getFileName(), name);
file.flush();
%>
