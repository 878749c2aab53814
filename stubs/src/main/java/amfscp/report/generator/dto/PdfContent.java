package amfscp.report.generator.dto;

import java.util.List;

/** Stand-in for the maker's report row: a numbered label and value, a title, a table or a document list. */
public class PdfContent {

	public static final int TYPE_TITLE = 1;
	public static final int TYPE_ALIGN_HORIZONTAL = 2;

	private final int number, type;
	private final String label, value;
	private final CustomContent custom;
	private final List<DocumentContent> documents;

	public PdfContent(int number, String label, String value, int type) {
		this(number, label, value, type, null, null);
	}

	public PdfContent(int number, CustomContent custom) {
		this(number, null, null, 0, custom, null);
	}

	public PdfContent(int number, List<DocumentContent> documents) {
		this(number, null, null, 0, null, documents);
	}

	private PdfContent(int number, String label, String value, int type, CustomContent custom,
			List<DocumentContent> documents) {
		this.number = number;
		this.label = label;
		this.value = value;
		this.type = type;
		this.custom = custom;
		this.documents = documents;
	}

	public int getNumber() { return number; }
	public int getType() { return type; }
	public String getLabel() { return label; }
	public String getValue() { return value; }
	public CustomContent getCustom() { return custom; }
	public List<DocumentContent> getDocuments() { return documents; }
}
