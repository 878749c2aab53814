package svc.amfs.product.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import stubs.StubData;

import svc.amfs.product.model.Product;

/** Stand-in for the maker's product service, over the products of the stub data. */
public class ProductLocalServiceUtil {

	public static List<Product> getProductByPlanCode(String planCode) {
		List<Product> list = new ArrayList<>();
		for (Object o : StubData.array("products")) {
			JSONObject p = (JSONObject) o;
			if (p.getString("planCd").equals(planCode)) {
				list.add(new Product(planCode, p.getString("name")));
			}
		}
		return list;
	}
}
