package svc.amfs.product.model;

/** Stand-in for the maker's product entity (svc.amfs.product), read from the stub data. */
public class Product {
	private final String planCode, productName;

	public Product(String planCode, String productName) {
		this.planCode = planCode;
		this.productName = productName;
	}

	public String getProductName() { return productName; }
}
