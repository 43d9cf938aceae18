<%@ page trimDirectiveWhitespaces="true" contentType="text/plain" import="zaldenor.servlet.ZaldenorServlet,zaldenor.file.ZaldenorFilePrintWriter" %>
<%-- Sends the file of the decrypted parameter "filename" (an absolute path) through ZaldenorFilePrintWriter,
     as lines encrypted with the session's keys; with the decrypted parameter "name", a line FN=<name> first.
     Nothing may go to the JSP writer: the response's writer is used directly. --%>
<%
ZaldenorServlet xs = new ZaldenorServlet(request, response);
ZaldenorFilePrintWriter file = new ZaldenorFilePrintWriter(xs.getZaldenorSession(), xs.request, xs.response,
	response.getWriter());
String name = xs.request.getParameter("name");
if (name == null)
	file.fileDownload();
else
	file.fileDownload(file.getFileName(), name);
file.flush();
%>
