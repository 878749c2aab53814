package web.amfscp.pos.topuplumpsum.dto;

import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.Serializable;

/**
 * Serializable document row of the top-up form: the stored TopupFile and document entry it stands
 * for, its parameter, and the uploaded file with its preview.
 */
public class TopupFileDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private long topupFileId;
	private long fileEntryId;
	private long paramId;
	private String code;
	private String paramName;
	private File file;
	private String fileName;
	private String extension;
	private long size;
	/**
	 * A data URI ("data:<mime type>;base64,<content>") that a page can preview.
	 */
	private String base64;
	private String url;

	public TopupFileDto() {
	}

	/**
	 * Leaves extension, size, base64 and url unset; getExtension then derives the extension from
	 * fileName.
	 */
	public TopupFileDto(long topupFileId, long fileEntryId, long paramId, String code, String paramName, File file,
		String fileName) {
		this.topupFileId = topupFileId;
		this.fileEntryId = fileEntryId;
		this.paramId = paramId;
		this.code = code;
		this.paramName = paramName;
		this.file = file;
		this.fileName = fileName;
	}

	public long getTopupFileId() {
		return topupFileId;
	}

	public long getFileEntryId() {
		return fileEntryId;
	}

	public long getParamId() {
		return paramId;
	}

	public String getCode() {
		return code;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * A row loaded from a saved draft has no extension set; it then follows from the file name.
	 */
	public String getExtension() {
		// An extension set explicitly always wins; with neither an extension nor a file name the
		// result stays null. For example, "proof.pdf" gives "pdf".
		if (Validator.isNull(extension) && Validator.isNotNull(fileName)) {
			return FileUtil.getExtension(fileName);
		}
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	/**
	 * The bare Base64 content of the data URI, without its "data:…;base64," header.
	 */
	public String getBase64Raw() {
		if (base64 == null) {
			return null;
		}
		// indexOf answers -1 when there is no comma, so a value without a header comes back whole;
		// "data:image/png;base64,iVBO" gives "iVBO".
		return base64.substring(base64.indexOf(',') + 1);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
