package api.impl.amfscp.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the maker's claim submission constants: the policy statuses a customer may act on. */
public class ClaimSubmissionConstants {

	public static final Set<String> STATUS_POLICY = new HashSet<>(Arrays.asList("In_Force", "Premium_Holiday"));
}
