/*
 * Checked exception carrying only a message; Step1Render shows that message on the default page.
 */
package web.amfscp.pos.topuplumpsum.exception;

public class TopupException extends Exception {

	private static final long serialVersionUID = 1L;

	public TopupException(String message) {
		super(message);
	}
}
