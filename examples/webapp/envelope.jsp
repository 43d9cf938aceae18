<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPageEnv" contentType="text/html; charset=UTF-8" import="java.util.Enumeration" %>
<html><body>
<% for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
	String name = (String) names.nextElement(); %>
<%= name %>=<%= request.getParameter(name) %>
<% } %>
</body></html>
