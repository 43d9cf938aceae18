<%@ page trimDirectiveWhitespaces="true" contentType="text/plain" import="java.io.File,zaldenor.servlet.ZaldenorServlet,zaldenor.file.ZaldenorFilePrintWriter" %>
<%-- Sends the file of target/downloads/ named by the decrypted parameter "filename" (only its file-name part counts)
     through ZaldenorFilePrintWriter, as lines encrypted with the session's keys; with the decrypted parameter "name",
     a line FN=<name> first.
     Nothing may go to the JSP writer: the response's writer is used directly. --%>
<%
ZaldenorServlet xs = new ZaldenorServlet(request, response);
ZaldenorFilePrintWriter file = new ZaldenorFilePrintWriter(xs.getZaldenorSession(), xs.request, xs.response,
	response.getWriter());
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
