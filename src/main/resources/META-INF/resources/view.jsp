<%@ include file="/init.jsp" %>

<portlet:actionURL name="/submit_policy" var="submitPolicyURL" />
<portlet:actionURL name="/cancel" var="cancelURL" />
<portlet:resourceURL id="/policyChecking" var="policyCheckingURL" />
<portlet:resourceURL id="/draft" var="draftURL" />
<portlet:renderURL var="viewURL" />

<h2><liferay-ui:message key="javax.portlet.title.amfscp_topuplumpsum_web_portlet" /></h2>

<form id="<portlet:namespace />policyForm" method="post" action="${submitPolicyURL}">
	<input type="hidden" name="<portlet:namespace />authToken" value="${authToken}" />
	<input type="hidden" name="<portlet:namespace />redirectUrl" value="${viewURL}" />
	<select name="<portlet:namespace />policyNo" id="<portlet:namespace />policyNo">
		<c:forEach var="policy" items="${listPolicy}">
			<option value="${policy.policyNumber}">${policy.policyNumber}</option>
		</c:forEach>
	</select>
	<button type="button" onclick="<portlet:namespace />choose(document.getElementById('<portlet:namespace />policyNo').value)">Top up</button>
</form>

<h3>Drafts</h3>
<table id="<portlet:namespace />drafts">
	<tr><th>Policy</th><th>Created</th><th>Amount</th><th></th></tr>
</table>

<form id="<portlet:namespace />cancelForm" method="post" action="${cancelURL}">
	<input type="hidden" name="<portlet:namespace />authToken" value="${authToken}" />
	<input type="hidden" name="<portlet:namespace />redirectUrl" value="${viewURL}" />
	<input type="hidden" name="<portlet:namespace />newPolicyNo" id="<portlet:namespace />newPolicyNo" />
</form>

<script>
function <portlet:namespace />choose(policyNo) {
	fetch('${policyCheckingURL}&<portlet:namespace />policyNo=' + encodeURIComponent(policyNo), {credentials: 'same-origin'})
		.then(function (r) { return r.json(); })
		.then(function (data) {
			if (data.status == 200) {
				document.getElementById('<portlet:namespace />policyNo').value = policyNo;
				document.getElementById('<portlet:namespace />policyForm').submit();
			} else if (confirm(data.errorMessage)) {
				document.getElementById('<portlet:namespace />newPolicyNo').value = policyNo;
				document.getElementById('<portlet:namespace />cancelForm').submit();
			}
		});
}
fetch('${draftURL}', {credentials: 'same-origin'})
	.then(function (r) { return r.json(); })
	.then(function (data) {
		var table = document.getElementById('<portlet:namespace />drafts');
		(data.list || []).forEach(function (d) {
			var row = table.insertRow();
			row.insertCell().textContent = d.policyNo;
			row.insertCell().textContent = d.createDate;
			row.insertCell().textContent = d.nominal;
			var resume = document.createElement('button');
			resume.textContent = 'Resume';
			resume.onclick = function () { <portlet:namespace />choose(d.policyNo); };
			row.insertCell().appendChild(resume);
		});
	});
</script>
