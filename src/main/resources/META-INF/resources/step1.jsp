<%@ include file="/init.jsp" %>

<portlet:actionURL name="/submit_step1" var="submitStep1URL" />
<portlet:actionURL name="/cancel" var="cancelURL" />
<portlet:renderURL var="viewURL" />
<portlet:renderURL var="step1URL"><portlet:param name="mvcRenderCommandName" value="/step1" /></portlet:renderURL>

<c:if test="${not empty successArgs}"><div class="alert alert-success">
	<liferay-ui:message key="success-save-draft" arguments="${successArgs}" /></div></c:if>

<h2>Step 1: top-up details</h2>
<p>${dto.customerName} &middot; policy ${dto.policyNo} &middot; ${dto.currency} &middot; ${dto.pocket}</p>
<p>${dto.address} &middot; ${dto.email} &middot; ${dto.mobilePhoneNo}</p>

<h3>Current funds</h3>
<table>
	<tr><th>Fund</th><th>Allocation</th><th>Units</th><th>Amount</th></tr>
	<c:forEach var="fund" items="${currentFunds}">
		<tr><td>${fund.fundCode} ${fund.fundName}</td><td>${fund.allocation}%</td><td>${fund.totalUnit}</td><td>${fund.fundAmount}</td></tr>
	</c:forEach>
</table>

<form id="<portlet:namespace />step1Form" method="post" action="${submitStep1URL}">
	<input type="hidden" name="<portlet:namespace />authToken" value="${authToken}" />
	<input type="hidden" name="<portlet:namespace />redirectUrl" value="${step1URL}" />
	<input type="hidden" name="<portlet:namespace />pk" value="${dto.topupId}" />
	<input type="hidden" name="<portlet:namespace />isDraft" id="<portlet:namespace />isDraft" value="false" />
	<input type="hidden" name="<portlet:namespace />isCancel" id="<portlet:namespace />isCancel" value="false" />

	<label>Top-up amount (${dto.currency}, minimum ${errTrxMin})
		<input name="<portlet:namespace />nominal" value="${dto.nominal > 0 ? dto.nominalTxt : ''}" /></label>
	<label>Source of funds
		<select name="<portlet:namespace />incomeSource">
			<c:forEach var="p" items="${incomeSources}">
				<option value="${p.paramCode}" ${p.paramCode == dto.incomeSource ? 'selected' : ''}>${p.getParamName(renderRequest.locale)}</option>
			</c:forEach>
		</select></label>
	<label>Other source <input name="<portlet:namespace />incomeNote" value="${dto.incomeNote}" /></label>
	<label>Occupation <input name="<portlet:namespace />job" value="${dto.job}" /></label>
	<label>Monthly income (IDR) <input name="<portlet:namespace />sallary" value="${dto.sallary > 0 ? dto.sallaryTxt : ''}" /></label>
	<label>Reason
		<select name="<portlet:namespace />reason">
			<c:forEach var="p" items="${reasons}">
				<option value="${p.paramCode}" ${p.paramCode == dto.reason ? 'selected' : ''}>${p.getParamName(renderRequest.locale)}</option>
			</c:forEach>
		</select></label>
	<label>Other reason <input name="<portlet:namespace />reasonNote" value="${dto.reasonNote}" /></label>
	<label>Payment method
		<c:forEach var="pg" items="${paymentOptions}">
			<input type="radio" name="<portlet:namespace />paymentMethod" value="${pg.groupCode}" ${pg.groupCode == dto.paymentMethod ? 'checked' : ''} /> ${pg.groupName}
			<div>${paymentNotes['note_'.concat(pg.groupCode.toLowerCase())]}</div>
		</c:forEach></label>
	<label>Transfer date (dd/MM/yyyy) <input name="<portlet:namespace />overbookingDateTxt" value="${dto.overbookingDateTxt}" /></label>

	<h3>Fund allocation (at most ${maxFunds} funds, ${allocPercentage}% steps, ${totalAlloc}% in all)</h3>
	<div>${fundImportantNote}</div>
	<label><input type="checkbox" name="<portlet:namespace />fundSelectAll" value="true" ${dto.fundSelectAll ? 'checked' : ''} /> Keep my current funds</label>
	<table>
		<c:forEach var="fund" items="${dto.funds}" varStatus="row">
			<tr>
				<td><input type="hidden" name="<portlet:namespace />topupFundId${row.index}" value="${fund.topupFundId}" />
					<input type="hidden" name="<portlet:namespace />fundCode${row.index}" value="${fund.fundCode}" />
					<input type="checkbox" name="<portlet:namespace />fundSelect${row.index}" value="true" ${fund.isSelected ? 'checked' : ''} ${dto.dualPocket ? 'disabled' : ''} /></td>
				<td>${fund.fundCode} ${fund.getFundName(renderRequest.locale)}</td>
				<td><input name="<portlet:namespace />allocation${row.index}" value="${fund.allocation}" size="4" />%</td>
			</tr>
		</c:forEach>
	</table>

	<button type="submit">Next</button>
	<button type="button" onclick="<portlet:namespace />draft(false)">Save draft</button>
	<button type="button" onclick="<portlet:namespace />draft(true)">Save draft and leave</button>
	<a href="${backUrl}">Back</a>
</form>

<form id="<portlet:namespace />cancelForm" method="post" action="${cancelURL}">
	<input type="hidden" name="<portlet:namespace />authToken" value="${authToken}" />
	<input type="hidden" name="<portlet:namespace />redirectUrl" value="${viewURL}" />
	<button type="submit">Cancel top-up</button>
</form>

<script>
function <portlet:namespace />draft(leave) {
	document.getElementById('<portlet:namespace />isDraft').value = 'true';
	document.getElementById('<portlet:namespace />isCancel').value = leave ? 'true' : 'false';
	document.getElementById('<portlet:namespace />step1Form').submit();
}
</script>
