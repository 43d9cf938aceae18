<%@ page trimDirectiveWhitespaces="true" contentType="text/plain" import="zaldenor.servlet.ZaldenorServlet,zaldenor.file.ZaldenorFileOutputStream" %>
<%-- Sends the file of the decrypted parameter "filename" (an absolute path) through ZaldenorFileOutputStream,
     as lines encrypted with the session's keys; with the decrypted parameter "name", a line FN=<name> first.
     Nothing may go to the page's own writer once the response's output stream is taken. --%>
<%
ZaldenorServlet xs = new ZaldenorServlet(request, response);
ZaldenorFileOutputStream file = new ZaldenorFileOutputStream(xs.getZaldenorSession(), xs.request, xs.response,
	response.getOutputStream());
String name = xs.request.getParameter("name");
if (name == null)
	file.fileDownload();
else
	file.fileDownload(file.getFileName(), name);
file.flush();
%>
