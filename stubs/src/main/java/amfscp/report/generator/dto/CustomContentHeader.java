package amfscp.report.generator.dto;

/** Stand-in for the maker's report table column: its label and width in points. */
public class CustomContentHeader {
	private final int width;
	private final String label;

	public CustomContentHeader(int position, String label, int width) {
		this(position, label, width, false);
	}

	public CustomContentHeader(int position, String label, int width, boolean first) {
		this.label = label;
		this.width = width;
	}

	public String getLabel() { return label; }
	public int getWidth() { return width; }
}
