package svc.amfs.product.model;

/** Stand-in for the maker's plan-to-form mapping entity (svc.amfs.product), read from the stub data. */
public class FormMapping {
	private final String planCode, form;

	public FormMapping(String planCode, String form) {
		this.planCode = planCode;
		this.form = form;
	}
}
