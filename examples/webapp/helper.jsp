<%@ page contentType="text/html; charset=UTF-8" import="zaldenor.servlet.ZaldenorServlet" %>
<%@ taglib uri="urn:zaldenor" prefix="z" %>
<% ZaldenorServlet xs = new ZaldenorServlet(request, response); %>
<html><body>
<p id="encrypt"><%= xs.encrypt("a=" + xs.request.getParameter("a")) %></p>
<p id="encryptEx"><%= xs.encryptEx("b=" + xs.request.getParameter("b")) %></p>
<p id="csEncrypt"><%= xs.csEncrypt("for a script") %></p>
<p id="xmlEncrypt"><%= xs.xmlEncrypt("<note>XML</note>") %></p>
<p id="xjsp"><z:xjsp xecobj="<%= xs %>">tag body a=<%= xs.request.getParameter("a") %></z:xjsp></p>
<p id="xjspajax"><z:xjspajax xecobj="<%= xs %>">ajax body</z:xjspajax></p>
</body></html>
