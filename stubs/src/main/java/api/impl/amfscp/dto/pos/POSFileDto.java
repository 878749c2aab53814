package api.impl.amfscp.dto.pos;

import java.io.Serializable;

/** Stand-in for the maker's document sent to the top-up API: the file as bare Base64. */
public class POSFileDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String code, documentTitle, fileName, extension, base64;

	public POSFileDto(String code, String documentTitle, String fileName, String extension, String base64) {
		this.code = code;
		this.documentTitle = documentTitle;
		this.fileName = fileName;
		this.extension = extension;
		this.base64 = base64;
	}

	public String getCode() { return code; }
	public String getDocumentTitle() { return documentTitle; }
	public String getFileName() { return fileName; }
	public String getExtension() { return extension; }
	public String getBase64() { return base64; }
}
