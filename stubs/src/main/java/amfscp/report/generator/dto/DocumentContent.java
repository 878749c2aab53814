package amfscp.report.generator.dto;

/** Stand-in for the maker's report document line: the document name and whether it was given. */
public class DocumentContent {
	private final String name, answer;

	public DocumentContent(String name, String answer) {
		this.name = name;
		this.answer = answer;
	}

	public String getName() { return name; }
	public String getAnswer() { return answer; }
}
