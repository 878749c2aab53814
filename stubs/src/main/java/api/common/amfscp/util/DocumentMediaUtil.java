package api.common.amfscp.util;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;

/** Stand-in for the maker's document library helper, over DLAppLocalServiceUtil. */
public class DocumentMediaUtil {

	/** The named folder under the parent, made when it is missing. */
	public static Folder checkFolder(long parentFolderId, String name, long groupId, long userId,
			ServiceContext serviceContext) throws Exception {
		try {
			return DLAppLocalServiceUtil.getFolder(groupId, parentFolderId, name);
		} catch (Exception e) {
			return DLAppLocalServiceUtil.addFolder(userId, groupId, parentFolderId, name, "", serviceContext);
		}
	}

	public static FileEntry addFileToNewFolder(File file, String fileName, Folder folder, boolean unused,
			ServiceContext serviceContext) throws Exception {
		return DLAppLocalServiceUtil.addFileEntry(serviceContext.getUserId(), folder.getRepositoryId(),
				folder.getFolderId(), fileName, mimeType(fileName), fileName, "", "", file, serviceContext);
	}

	public static void deleteFiles(long fileEntryId) throws Exception {
		DLAppLocalServiceUtil.deleteFileEntry(fileEntryId);
	}

	/** Deletes the folder at the path ("a/b") from the site's root folder. */
	public static void deleteFolder(String path, String unused, long groupId, long userId,
			ServiceContext serviceContext) throws Exception {
		long folderId = 0;
		for (String name : path.split("/")) {
			folderId = DLAppLocalServiceUtil.getFolder(groupId, folderId, name).getFolderId();
		}
		DLAppLocalServiceUtil.deleteFolder(folderId);
	}

	public static FileEntry getFileById(long fileEntryId) {
		try {
			return DLAppLocalServiceUtil.getFileEntry(fileEntryId);
		} catch (Exception e) {
			return null;
		}
	}

	public static String generateURL(long fileEntryId, boolean download) throws Exception {
		FileEntry fe = DLAppLocalServiceUtil.getFileEntry(fileEntryId);
		return "/documents/" + fe.getGroupId() + "/" + fe.getFolderId() + "/" + fe.getTitle().replace(" ", "+")
				+ (download ? "?download=true" : "");
	}

	public static String getBase64ByFileEntryId(long fileEntryId) throws Exception {
		FileEntry fe = DLAppLocalServiceUtil.getFileEntry(fileEntryId);
		try (InputStream in = fe.getContentStream()) {
			return dataUri(fe.getFileName(), readAll(in));
		}
	}

	/** A data URI a page can preview. */
	public static String convertToBase64(File file) {
		try {
			return dataUri(file.getName(), Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	public static String convertToBase64Raw(File file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	private static String dataUri(String fileName, byte[] bytes) {
		return "data:" + mimeType(fileName) + ";base64," + Base64.getEncoder().encodeToString(bytes);
	}

	private static String mimeType(String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		if (type == null && fileName.toLowerCase().endsWith(".pdf")) {
			type = "application/pdf";
		}
		return type == null ? "application/octet-stream" : type;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
