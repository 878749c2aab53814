/*
 * Completes the top-up by checking the one-time password and submitting the request, answering
 * with JSON. serveResource joins the six posted OTP digits, stamps the submission date and ticket
 * number on the session form DTO, generates and saves the dipcad PDF, stores the DTO in the
 * session again and then runs verification and submission on a worker thread through
 * callVerifyOtpAndSubmitTopup. That method waits up to RESPONSE_TIMEOUT minutes, waits on a latch
 * until the worker has ended, re-reads the DTO from the session and turns its verified and success
 * flags and the worker's recorded exception into a return or an exception. On success the response
 * carries the next URL; any failure becomes a status-500 object with a localized message.
 */
package web.amfscp.pos.topuplumpsum.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(	
		immediate = true,
	    property = {
	        "javax.portlet.name=amfscp_topuplumpsum_web_portlet",
	        "mvc.command.name=/verifyOtp"
	    }, 
	    service = MVCResourceCommand.class
	)
public class VerifyOtpResource implements MVCResourceCommand{

	private static Log log = LogFactoryUtil.getLog(VerifyOtpResource.class);
	
	// Read in minutes by future.get, so the caller waits at most one minute before cancelling the
	// worker; the later latch wait has no limit.
	private static final long RESPONSE_TIMEOUT = 1L;
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			
			// Fails with SecurityCheckException before the OTP or the session form is touched;
			// that case is answered with the session-lost code.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			// -- check session
			PortletSession psession = resourceRequest.getPortletSession();
			TopupDto dto = TopupFormUtil.checkSession(psession);
			
			// -- combine otp code
			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");
			
			// Fields are joined in order 1 to 6; an unposted field adds an empty string, so the
			// code just gets shorter instead of failing here.
			String otpCode = otpCode1
					.concat(otpCode2)
					.concat(otpCode3)
					.concat(otpCode4)
					.concat(otpCode5)
					.concat(otpCode6);
			dto.setOtpCode(otpCode);
			
			// -- set submitted date and ticket no
			dto.setSubmitedDate(new Date());
			
			// Produces a 17-digit timestamp (four digits of year, two each for month, day, hour,
			// minute and second, three for milliseconds), which is appended to the TOPUP work type
			// to form the ticket number.
			String submitedNo = TopupUtil.formatDate(dto.getSubmitedDate(), "yyyyMMddHHmmssSSS", null);
			dto.setTicketNo(POSTransactionEnum.TOPUP.getWorkType().concat(submitedNo));
			
			
			// -- generate & save dipcad pdf file
			TopupFormUtil.generateAndSaveDipcad(resourceRequest, psession, dto);
			
			
			// Written before the worker starts, because callVerifyOtpAndSubmitTopup decides the
			// outcome by reading the form from the session again afterwards.
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			
			
			// -- call service verify otp & submit topup with timeout handling
			this.callVerifyOtpAndSubmitTopup(resourceRequest, psession, dto, locale);
			
			
			// Only a DTO tied to a saved draft, with a top-up id above zero, that reports success
			// updates the draft status.
			if(dto.getTopupId() > 0 && dto.getIsSuccess()) {
				TopupFormUtil.updateDraftStatus(resourceRequest, dto, dto.getTopupId());
			}
			
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			
			String nextURL = TopupUtil.getSuccessUrl(resourceRequest);
			
			jsonResponse.put("url", nextURL);
			
			pw.println(jsonResponse.toString());
			
		}
		catch(Exception e) {
			
			log.error("Error while verify otp topup lumpsum: " + e.getMessage(), e);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			
			// Security and top-up failures both use SC_SESSION_LOST; a CommonException only gets a
			// localized message and adds nothing to SessionErrors.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}
			else if(e instanceof TopupException) {
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				
				if(Validator.isNotNull(e.getMessage())) {
					TopupUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			}
			else if(e instanceof CommonException) {
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("errorMessage", errorMessage);
			}
			else {
				
				// Unknown failures, including the plain Exceptions thrown by
				// callVerifyOtpAndSubmitTopup whatever their message, are reported with the
				// failed-verify-otp key.
				String errorMessage = "failed-verify-otp";
				
				jsonResponse.put("errorMessage", TopupUtil.getMessage(errorMessage, null, locale));
				
				SessionErrors.add(resourceRequest, errorMessage);
			}
			
			pw.println(jsonResponse.toString());
			
			return true;
		}
		finally {
			pw.flush();
			pw.close();
		}
		
		// Reached only on success; the error path returns true instead.
		return false;
	}
	
	
	// Runs verification and submission on a separate single-thread executor so the request thread
	// can stop waiting after RESPONSE_TIMEOUT, then judges the outcome from the session DTO and
	// the worker's fields rather than from the future.
	private void callVerifyOtpAndSubmitTopup(PortletRequest request, PortletSession psession, TopupDto dto, Locale locale) throws Exception {
	  
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);
		
		// Refers to the inner FutureTask class below, a plain Runnable, not
		// java.util.concurrent.FutureTask.
		FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
		boolean isTimeout = false;
		
		Future future = executor.submit(ft);
		
		try {
			// The result is ignored; the worker reports through the DTO and its own fields, not
			// through the future.
			future.get(RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		}
		catch(TimeoutException e) {
		    log.info("interrupt verifyOtp & submitTopup service call");
		    // Interrupts the worker; if the flag is still set when verification returns, run skips
		    // submission.
		    future.cancel(true);
		    isTimeout = true;
		}
		finally {
			// Stops the executor thread in every case; a new executor is made for each call.
			executor.shutdownNow();
		}
		
		// the worker counts down when it has ended, so the dto is read only after its last change
		latch.await();
		log.info("calling verifyOtp & submitTopup done");
		
		dto = TopupFormUtil.checkSession(psession);
		
		// Verified and successful returns, unless the worker did not finish, in which case a
		// timeout gives failed-verify-otp and a recorded exception is rethrown; verified but not
		// successful gives a CommonException with the worker's message, or failed-submit-topup if
		// none was recorded. For example, if verification passes and submission throws
		// CommonException "x" before success is set, the caller receives CommonException "x".
		if(dto.getVerified() != null && dto.getVerified()) {
			
			if(dto.getIsSuccess() != null && dto.getIsSuccess()) {
				
				if(!ft.getIsDone()) {
					
					if(isTimeout) throw new Exception("failed-verify-otp");
					
					if(ft.getException() != null) {
						throw ft.getException();
					}
				}
				
				// Also returns when success is set but the worker neither finished, timed out nor
				// recorded an exception.
				return;
			}
			else if(ft.getException() != null) {
				throw new CommonException(ft.getException().getMessage());
			}
			else {
				throw new CommonException("failed-submit-topup");
			}
		}
		else {
			// a code the OTP API refused comes back with the API's own message
			if(ft.getException() instanceof CommonException) throw ft.getException();
			// Any other outcome without a verified flag ends with the generic failed-verify-otp
			// key.
			throw new Exception("failed-verify-otp");
		}
	}
	
	
	// Worker run on the executor thread; it shares the request, session and the same DTO object
	// with the caller and reports back through isDone, exception and the latch.
	class FutureTask implements Runnable{

	    private PortletRequest request;
	    private PortletSession psession;
	    private TopupDto dto;
	    private Locale locale;
	    private CountDownLatch latch;
	    
	    /**
	     * isDone is set only after both service calls return normally, and exception holds the
	     * failure caught in run; both are read only after latch.await, whose release makes writes
	     * made before countDown visible to the waiting thread.
	     */
	    private Boolean isDone = false;
	    private Exception exception = null;

	    public FutureTask(PortletRequest request, PortletSession psession, TopupDto dto, Locale locale, CountDownLatch latch) {
	    	this.request = request;
	    	this.psession = psession;
	    	this.dto = dto;
	    	this.locale = locale;
	    	this.latch = latch;
	    }

	    public Boolean getIsDone() {
			return isDone;
		}



		public Exception getException() {
			return exception;
		}



		@Override
	    public void run(){
	        try {
	        	log.info("calling verifyOtp & submitTopup service start");
	        	// The service context lives in a thread-local, so it is built from the request and
	        	// pushed on this worker thread for the service calls to use.
	        	ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
	        	ServiceContextThreadLocal.pushServiceContext(serviceContext);
	        	
	        	// -- call verify otp
	        	if(dto.getVerified() == null || !dto.getVerified()) {
	        		// Verification runs only while the DTO is not yet marked verified, so a repeat
	        		// call after a passed OTP goes straight to submission.
	        		TopupFormUtil.verifyOtp(request, psession, dto, locale);
	        	}
	        	
	        	// -- call submit topup, unless the timeout has cancelled this call
	        	if(Thread.currentThread().isInterrupted()) throw new Exception("failed-submit-topup");
	        	TopupFormUtil.submitTopup(request, psession, dto, false, locale);
	        	
	        	isDone = true;
	            log.info("calling verifyOtp & submitTopup service end");
	        } catch (Exception e) {
	        	log.error("Error while calling verifyOtp & submitTopup service: " + e.getMessage(), e);
	        	exception = e;
	            // Sets the interrupt flag on this worker thread after any caught failure, not only
	            // after an interruption.
	            Thread.currentThread().interrupt();
	        }
	        // Placed after the try/catch so the latch is released whether the calls succeeded or
	        // an Exception was caught; the caller's unbounded await depends on it.
	        latch.countDown();
	    }
	};
}
