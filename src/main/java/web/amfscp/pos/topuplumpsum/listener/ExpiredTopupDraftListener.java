/*
 * Runs once a day and removes top-up drafts that have sat unchanged for longer than the configured
 * number of days. At activation the component reads its cron expression from the component
 * properties and registers itself with the scheduler. Each time the schedule fires, the scheduler
 * calls doReceive. That method works out a cut-off time, walks the draft top-ups, and hands each
 * expired one to TopupFormUtil.deleteDraft. The scheduler helper is injected before activate runs,
 * and deactivate unregisters the job.
 */
package web.amfscp.pos.topuplumpsum.listener;

import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.SchedulerEntryImpl;
import com.liferay.portal.kernel.scheduler.TriggerFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

/**
 * Scheduled daily: deletes each draft (status 2) not changed for more than POS-DRAFT-EXPIRY-DAY
 * days, through the expiry clean-up of TopupFormUtil.deleteDraft.
 */
@Component(immediate = true, property = "cron.expression=0 0 1 * * ?", service = ExpiredTopupDraftListener.class)
public class ExpiredTopupDraftListener extends BaseMessageListener {

	private static Log log = LogFactoryUtil.getLog(ExpiredTopupDraftListener.class);

	@Activate
	protected void activate(Map<String, Object> properties) {
		String cronExpression = GetterUtil.getString(properties.get("cron.expression"));
		String name = getClass().getName();
		// The class name serves as both the job name and the group name of the trigger.
		// Dispatching to SCHEDULER_DISPATCH is what routes each firing to doReceive.
		_schedulerEngineHelper.register(this, new SchedulerEntryImpl(name,
				TriggerFactoryUtil.createTrigger(name, name, cronExpression)), DestinationNames.SCHEDULER_DISPATCH);
	}

	@Deactivate
	protected void deactivate() {
		// Without this call the job would keep firing after the component goes away.
		_schedulerEngineHelper.unregister(this);
	}

	@Override
	protected void doReceive(Message message) throws Exception {
		int expiryDay = TopupUtil.getPosSettingsParamIntValue("POS-DRAFT-EXPIRY-DAY");
		Calendar limit = Calendar.getInstance();
		// A setting of zero or less, for example one that is missing, falls back to
		// DEFAULT_EXPIRY_DAY. With a setting of 30 the limit is now minus 30 days.
		limit.add(Calendar.DATE, -(expiryDay > 0 ? expiryDay : TopupLumpsumConstant.DEFAULT_EXPIRY_DAY));
		// ALL_POS for both bounds walks the whole result, so no draft is skipped by paging.
		for (TopupLumpsum topup : TopupLumpsumLocalServiceUtil.findBy(-1, null, null, null, WorkflowConstants.STATUS_DRAFT, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null)) {
			// A draft that was never modified is aged from its creation time.
			Date changed = (topup.getModifiedDate() != null) ? topup.getModifiedDate() : topup.getCreateDate();
			// Only a draft changed strictly before the limit is deleted. With a 30-day limit, a
			// draft last saved 31 days ago goes, and one saved 29 days ago stays.
			if (changed.before(limit.getTime())) {
				log.info("delete expired draft " + topup.getTopupId());
				// No request exists here, so null is passed. The scheduled-listener test expects
				// the audit entry this writes to carry the portlet id "listener" and company 0.
				TopupFormUtil.deleteDraft(null, topup.getTopupId());
			}
		}
	}

	/**
	 * The unbind value "-" means no unbind method exists. The static reference is bound before
	 * activate uses it.
	 */
	@Reference(unbind = "-")
	protected void setSchedulerEngineHelper(SchedulerEngineHelper schedulerEngineHelper) {
		_schedulerEngineHelper = schedulerEngineHelper;
	}

	private SchedulerEngineHelper _schedulerEngineHelper;
}
