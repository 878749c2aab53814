package svc.amfscp.audittrail.service;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Date;
import java.util.List;

import javax.portlet.PortletRequest;

import stubs.StubData;

import svc.amfscp.audittrail.dto.AuditTrailDto;

/** Stand-in for the maker's audit trail service: entries kept in memory, read back by entries(). */
public class AuditTrailLocalServiceUtil {

	public static void saveAuditTrail(PortletRequest request, String className, String primaryKey, Object object,
			String action) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		AuditTrailDto dto = new AuditTrailDto();
		dto.setCompanyId(themeDisplay.getCompanyId());
		dto.setGroupId(themeDisplay.getScopeGroupId());
		dto.setUserId(themeDisplay.getUserId());
		dto.setPortletId(PortalUtil.getPortletId(request));
		saveAuditTrail(dto, className, primaryKey, object, action);
	}

	public static void saveAuditTrail(AuditTrailDto dto, String className, String primaryKey, Object object,
			String action) {
		dto.setClassName(className);
		dto.setPrimaryKey(primaryKey);
		dto.setObject(object);
		dto.setAction(action);
		dto.setDate(new Date());
		StubData.table(AuditTrailDto.class).put((long) StubData.table(AuditTrailDto.class).size(), dto);
	}

	public static List<AuditTrailDto> entries() {
		return StubData.where(AuditTrailDto.class, x -> true);
	}
}
