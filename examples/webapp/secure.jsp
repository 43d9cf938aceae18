<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPage" contentType="text/html; charset=UTF-8" %>
<html><body>
<!---BEGIN_ENC--->
a=<%= request.getParameter("a") %>
b=<%= request.getParameter("b") %>
<!---END_ENC--->
<!---BEGIN_EX_ENC--->Only the plug-in shows this.<!---END_EX_ENC--->
<!---BEGIN_XML_ENC---><note>XML for the plug-in</note><!---END_XML_ENC--->
</body></html>
