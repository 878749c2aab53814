<%@ include file="/init.jsp" %>
<script>window.location.href = '${redirectUrl}';</script>
<a href="${redirectUrl}">Continue</a>
