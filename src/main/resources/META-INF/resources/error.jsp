<%@ include file="/init.jsp" %>
<div class="alert alert-danger">Your request was refused. Please sign in and try again.</div>
