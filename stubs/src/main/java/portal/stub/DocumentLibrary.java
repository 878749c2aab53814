package portal.stub;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import stubs.StubData;

/**
 * Stands in for Liferay Portal's document library (DLAppLocalService): folders and file entries
 * kept in memory, each file's content in a folder on disk.
 */
public class DocumentLibrary {

	static final class Row {
		long id, groupId, parentId;
		String name, mimeType;
		File content;
	}

	private final File root;
	private final Map<Long, Row> folders = new LinkedHashMap<>(), files = new LinkedHashMap<>();
	private long nextId = 30000;
	private DLAppLocalService service;

	DocumentLibrary(File root) throws Exception {
		this.root = root;
		if (root.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		root.mkdirs();
	}

	/** The tax report templates of the stub data, in the site's "Tax Report Template" folder. */
	void seedTemplates(long groupId) throws Exception {
		Row folder = addFolder(groupId, 0, "Tax Report Template");
		for (Object title : StubData.array("taxTemplates")) {
			File tmp = File.createTempFile("template", ".pdf");
			Files.write(tmp.toPath(), title.toString().getBytes(StandardCharsets.UTF_8));
			addFile(groupId, folder.id, title.toString(), "application/pdf", tmp);
		}
	}

	/** The stored file entries, by id. */
	public synchronized Map<Long, FileEntry> fileEntries() {
		Map<Long, FileEntry> map = new LinkedHashMap<>();
		files.values().forEach(r -> map.put(r.id, fileEntry(r)));
		return map;
	}

	/** Where the file entry's content is kept on disk. */
	public synchronized File content(long fileEntryId) {
		return files.get(fileEntryId).content;
	}

	/** The folder's path from the root, such as "Topup Lumpsum/510-000000001_1". */
	public synchronized String path(long folderId) {
		Row f = folders.get(folderId);
		return f == null ? "" : (f.parentId == 0 ? "" : path(f.parentId) + "/") + f.name;
	}

	private synchronized Row addFolder(long groupId, long parentId, String name) {
		Row row = new Row();
		row.id = ++nextId;
		row.groupId = groupId;
		row.parentId = parentId;
		row.name = name;
		folders.put(row.id, row);
		return row;
	}

	private synchronized Row addFile(long groupId, long folderId, String title, String mimeType, File source)
			throws Exception {
		Row row = new Row();
		row.id = ++nextId;
		row.groupId = groupId;
		row.parentId = folderId;
		row.name = title;
		row.mimeType = mimeType;
		row.content = new File(root, row.id + "_" + title);
		Files.copy(source.toPath(), row.content.toPath(), StandardCopyOption.REPLACE_EXISTING);
		files.put(row.id, row);
		return row;
	}

	private synchronized void deleteFolder(long folderId) {
		files.values().removeIf(r -> {
			if (r.parentId != folderId) {
				return false;
			}
			r.content.delete();
			return true;
		});
		for (Long child : folders.values().stream().filter(r -> r.parentId == folderId).map(r -> r.id)
				.toArray(Long[]::new)) {
			deleteFolder(child);
		}
		folders.remove(folderId);
	}

	synchronized DLAppLocalService service() {
		if (service == null) {
			service = newService();
		}
		return service;
	}

	private DLAppLocalService newService() {
		return Stand.in(DLAppLocalService.class, (m, a) -> {
			synchronized (this) {
				switch (m.getName() + a.length) {
				case "getFolder3": {
					for (Row r : folders.values()) {
						if (r.groupId == (long) a[0] && r.parentId == (long) a[1] && r.name.equals(a[2])) {
							return folder(r);
						}
					}
					throw new NoSuchFolderException("No folder " + a[2] + " in folder " + a[1]);
				}
				// Liferay refuses a duplicate folder name under the same parent, but this adds a
				// second folder; the user id, description and ServiceContext are ignored.
				case "addFolder6": return folder(addFolder((long) a[1], (long) a[2], (String) a[3]));
				// Liferay throws NoSuchFolderException for an unknown folder id, but here nothing
				// happens.
				case "deleteFolder1": deleteFolder((long) a[0]); return null;
				// Unlike Liferay, this does not check that the title is unique in the folder; the
				// source file name, description, change log and ServiceContext are ignored.
				case "addFileEntry10": return fileEntry(addFile((long) a[1], (long) a[2], (String) a[5],
						(String) a[4], (File) a[8]));
				case "deleteFileEntry1": {
					Row r = files.remove((long) a[0]);
					if (r == null) {
						throw new NoSuchFileEntryException("No file entry " + a[0]);
					}
					r.content.delete();
					return null;
				}
				case "getFileEntry1": {
					Row r = files.get((long) a[0]);
					if (r == null) {
						throw new NoSuchFileEntryException("No file entry " + a[0]);
					}
					return fileEntry(r);
				}
				case "getFileEntry3": {
					for (Row r : files.values()) {
						if (r.groupId == (long) a[0] && r.parentId == (long) a[1] && r.name.equals(a[2])) {
							return fileEntry(r);
						}
					}
					throw new NoSuchFileEntryException("No file entry " + a[2] + " in folder " + a[1]);
				}
				default: throw new UnsupportedOperationException("DLAppLocalService." + m.getName());
				}
			}
		});
	}

	private Folder folder(Row r) {
		return Stand.in(Folder.class, (m, a) -> {
			switch (m.getName()) {
			case "getFolderId": return r.id;
			case "getName": return r.name;
			case "getGroupId": case "getRepositoryId": return r.groupId;
			case "getParentFolderId": return r.parentId;
			default: throw new UnsupportedOperationException("Folder." + m.getName());
			}
		});
	}

	private FileEntry fileEntry(Row r) {
		return Stand.in(FileEntry.class, (m, a) -> {
			switch (m.getName()) {
			case "getFileEntryId": return r.id;
			case "getFileName": case "getTitle": return r.name;
			case "getFolderId": return r.parentId;
			case "getGroupId": case "getRepositoryId": return r.groupId;
			case "getMimeType": return r.mimeType;
			case "getSize": return r.content.length();
			case "getContentStream": return new FileInputStream(r.content);
			default: throw new UnsupportedOperationException("FileEntry." + m.getName());
			}
		});
	}
}
