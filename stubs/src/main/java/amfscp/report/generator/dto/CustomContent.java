package amfscp.report.generator.dto;

import java.util.List;

/** Stand-in for the maker's report table: a title, its column headers and its rows. */
public class CustomContent {
	private final String title;
	private final List<CustomContentHeader> headers;
	private final List<List<String>> rows;

	public CustomContent(String title, List<CustomContentHeader> headers, List<List<String>> rows) {
		this.title = title;
		this.headers = headers;
		this.rows = rows;
	}

	public String getTitle() { return title; }
	public List<CustomContentHeader> getHeaders() { return headers; }
	public List<List<String>> getRows() { return rows; }
}
