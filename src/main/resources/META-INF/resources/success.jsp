<%@ include file="/init.jsp" %>
<portlet:renderURL var="viewURL" />
<h2>Your top-up was submitted</h2>
<p>Ticket number: ${dto.ticketNo}</p>
<p>Submitted on: ${dto.submitedDate}</p>
<a href="${viewURL}">Back to my policies</a>
