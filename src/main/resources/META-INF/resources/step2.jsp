<%@ include file="/init.jsp" %>

<portlet:resourceURL id="/submit_step2" var="submitStep2URL" />
<portlet:resourceURL id="/captcha" var="captchaURL" />
<portlet:resourceURL id="/otpChannel" var="otpChannelURL" />
<portlet:resourceURL id="/resendOtp" var="resendOtpURL" />
<portlet:resourceURL id="/verifyOtp" var="verifyOtpURL" />
<portlet:actionURL name="/cancel" var="cancelURL" />
<portlet:renderURL var="viewURL" />

<c:if test="${not empty successArgs}"><div class="alert alert-success">
	<liferay-ui:message key="success-save-draft" arguments="${successArgs}" /></div></c:if>
<div class="alert alert-danger" id="<portlet:namespace />error" style="display:none"></div>

<h2>Step 2: declaration and documents</h2>
<p>${dto.customerName} &middot; policy ${dto.policyNo} &middot; ${dto.currency} ${dto.nominalTxt}</p>

<form id="<portlet:namespace />step2Form" enctype="multipart/form-data">
	<input type="hidden" name="<portlet:namespace />pk" value="${dto.topupId}" />
	<input type="hidden" name="<portlet:namespace />isDraft" id="<portlet:namespace />isDraft" value="false" />
	<input type="hidden" name="<portlet:namespace />isCancel" id="<portlet:namespace />isCancel" value="false" />

	<h3>Foreign tax declaration</h3>
	<label><input type="checkbox" name="<portlet:namespace />foreignTaxReport" value="true" ${dto.foreignTaxReport ? 'checked' : ''} /> I am a tax resident of another country</label>
	<label>Country
		<select name="<portlet:namespace />taxCountry">
			<c:forEach var="p" items="${taxCountries}">
				<option value="${p.paramCode}" ${p.paramCode == dto.taxCountry ? 'selected' : ''}>${p.getParamName(renderRequest.locale)}</option>
			</c:forEach>
		</select></label>
	<label>Tax identification number <input name="<portlet:namespace />tin" value="${dto.tin}" /></label>
	<p>Templates:
		<c:if test="${not empty taxAgreementFormUrl}"><a href="${taxAgreementFormUrl}">individual consent</a></c:if>
		<c:if test="${not empty taxAgreementForm1Url}"><a href="${taxAgreementForm1Url}">company consent</a></c:if>
		<c:if test="${not empty w9FormUrl}"><a href="${w9FormUrl}">W-9</a></c:if>
		<c:if test="${not empty w8benFormUrl}"><a href="${w8benFormUrl}">W-8BEN</a></c:if>
		(${usaCountry}: W-9)</p>

	<h3>Documents (at most ${fileSizeLimit} bytes, file names up to ${maxFNameLen} characters)</h3>
	<c:forEach var="group" items="${['pmf', 'truf', 'trnuf']}" varStatus="g">
		<c:set var="files" value="${g.index == 0 ? paymentMethodFiles : g.index == 1 ? taxReportUSAFiles : taxReportNonUSAFiles}" />
		<c:set var="countName" value="${g.index == 0 ? 'paymentMethodFiles_' : g.index == 1 ? 'taxReportUSAFiles_' : 'taxReportNonUSAFiles_'}" />
		<input type="hidden" name="<portlet:namespace />${countName}" value="${files.size()}" />
		<c:forEach var="file" items="${files}" varStatus="row">
			<div>
				<input type="hidden" name="<portlet:namespace />${group}TopupFileId${row.index}" value="${file.topupFileId}" />
				<input type="hidden" name="<portlet:namespace />${group}FileEntryId${row.index}" value="${file.fileEntryId}" />
				<input type="hidden" name="<portlet:namespace />${group}ParamId${row.index}" value="${file.paramId}" />
				<input type="hidden" name="<portlet:namespace />${group}Code${row.index}" value="${file.code}" />
				<input type="hidden" name="<portlet:namespace />${group}ParamName${row.index}" value="${file.paramName}" />
				<input type="hidden" name="<portlet:namespace />${group}FileName${row.index}" value="${file.fileName}" />
				<label>${file.paramName} <input type="file" name="<portlet:namespace />${group}${row.index}"
					onchange="this.form['<portlet:namespace />${group}FileName${row.index}'].value = this.files[0].name" /></label>
				<c:if test="${not empty file.url}"><a href="${file.url}">${file.fileName}</a></c:if>
			</div>
		</c:forEach>
	</c:forEach>

	<h3>Statement</h3>
	<div>${termsCondsJa}</div>
	<label><input type="checkbox" name="<portlet:namespace />agreeTermAndCondition" value="true" /> I agree</label>
	<p><img src="${captchaURL}" alt="captcha" /> <input name="<portlet:namespace />captchaText" /></p>

	<button type="button" onclick="<portlet:namespace />submit(false, false)">Submit</button>
	<button type="button" onclick="<portlet:namespace />submit(true, false)">Save draft</button>
	<button type="button" onclick="<portlet:namespace />submit(true, true)">Save draft and leave</button>
	<a href="${backUrl}">Back</a>
</form>

<form id="<portlet:namespace />cancelForm" method="post" action="${cancelURL}">
	<input type="hidden" name="<portlet:namespace />authToken" value="${authToken}" />
	<input type="hidden" name="<portlet:namespace />redirectUrl" value="${viewURL}" />
	<button type="submit">Cancel top-up</button>
</form>

<div id="<portlet:namespace />otp" style="display:none">
	<h3>Confirm with the OTP (valid ${fstExpTimeout} minutes, resent codes ${expTimeout} minutes)</h3>
	<button type="button" onclick="<portlet:namespace />call('${otpChannelURL}', {channel: 'SMS'})">Send by SMS</button>
	<button type="button" onclick="<portlet:namespace />call('${otpChannelURL}', {channel: 'EMAIL'})">Send by email</button>
	<button type="button" onclick="<portlet:namespace />call('${resendOtpURL}', {})">Send again</button>
	<form id="<portlet:namespace />otpForm">
		<c:forEach begin="1" end="6" var="i"><input name="<portlet:namespace />otpCode${i}" maxlength="1" size="1" /></c:forEach>
		<button type="button" onclick="<portlet:namespace />verify()">Confirm</button>
	</form>
</div>

<script>
function <portlet:namespace />answer(response) {
	return response.json().then(function (data) {
		var error = document.getElementById('<portlet:namespace />error');
		error.style.display = data.status == 200 ? 'none' : 'block';
		error.textContent = data.errorMessage || '';
		if (data.code == 421) { window.location.href = '${backUrl}'; }
		return data;
	});
}
function <portlet:namespace />submit(isDraft, isCancel) {
	var form = document.getElementById('<portlet:namespace />step2Form');
	form['<portlet:namespace />isDraft'].value = isDraft;
	form['<portlet:namespace />isCancel'].value = isCancel;
	fetch('${submitStep2URL}', {method: 'POST', body: new FormData(form), credentials: 'same-origin'})
		.then(<portlet:namespace />answer).then(function (data) {
			if (data.status != 200) return;
			if (isCancel) window.location.href = '${backUrl}';
			else if (isDraft) window.location.href = '${currentUrl}';
			else document.getElementById('<portlet:namespace />otp').style.display = 'block';
		});
}
function <portlet:namespace />call(url, params) {
	var body = new FormData();
	Object.keys(params).forEach(function (k) { body.append('<portlet:namespace />' + k, params[k]); });
	return fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(<portlet:namespace />answer);
}
function <portlet:namespace />verify() {
	fetch('${verifyOtpURL}', {method: 'POST', body: new FormData(document.getElementById('<portlet:namespace />otpForm')), credentials: 'same-origin'})
		.then(<portlet:namespace />answer).then(function (data) { if (data.status == 200) window.location.href = data.url; });
}
</script>
