<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>
<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<portlet:defineObjects />
<%
for (String errorKey : SessionErrors.keySet(renderRequest)) {
	Object errorValue = SessionErrors.get(renderRequest, errorKey);
%>
	<div class="alert alert-danger">
		<% if (errorValue instanceof String) { %><%= HtmlUtil.escape((String)errorValue) %><% } else { %><liferay-ui:message key="<%= errorKey %>" /><% } %>
	</div>
<% } %>
