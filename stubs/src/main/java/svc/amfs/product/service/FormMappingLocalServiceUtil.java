package svc.amfs.product.service;

import org.json.JSONObject;

import stubs.StubData;

import svc.amfs.product.model.FormMapping;

/** Stand-in for the maker's form mapping service, over the mappings of the stub data. */
public class FormMappingLocalServiceUtil {

	/** The mapping of that plan to that form, or null when there is none. */
	public static FormMapping findByPlanCodeAndForm(String planCode, String form) {
		for (Object o : StubData.array("formMappings")) {
			JSONObject m = (JSONObject) o;
			if (m.getString("planCd").equals(planCode) && m.getString("form").equals(form)) {
				return new FormMapping(planCode, form);
			}
		}
		return null;
	}
}
