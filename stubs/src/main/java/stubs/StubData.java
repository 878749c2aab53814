package stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in storage shared by the stubs of the maker's modules: the seed data (one plain JSON file,
 * stubs/src/main/resources/stub-data.json unless the system property stubs.data names another)
 * and the in-memory tables that the service stand-ins keep their rows in.
 */
public class StubData {

	private static JSONObject data;
	private static final Map<Class<?>, Map<Long, Object>> tables = new ConcurrentHashMap<>();
	private static final Map<String, List<Object>> lists = new ConcurrentHashMap<>();

	/** Loads the seed data again and empties every table. */
	public static synchronized void load(String path) {
		try {
			String text;
			if (path != null) {
				text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			} else {
				try (InputStream in = StubData.class.getResourceAsStream("/stub-data.json");
						Scanner s = new Scanner(in, "UTF-8")) {
					text = s.useDelimiter("\\A").next();
				}
			}
			data = new JSONObject(text);
			tables.clear();
			lists.clear();
			svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil.seed(array("drafts"));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stub data " + path, e);
		}
	}

	public static synchronized JSONObject data() {
		if (data == null) {
			load(System.getProperty("stubs.data"));
		}
		return data;
	}

	public static JSONArray array(String name) {
		return data().optJSONArray(name) == null ? new JSONArray() : data().getJSONArray(name);
	}

	/** The first object of the named array whose field equals the value, or null. */
	public static JSONObject find(String name, String field, Object value) {
		for (Object o : array(name)) {
			JSONObject row = (JSONObject) o;
			if (String.valueOf(value).equals(String.valueOf(row.opt(field)))) {
				return row;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> Map<Long, T> table(Class<T> type) {
		return (Map<Long, T>) tables.computeIfAbsent(type, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/** A named list kept for the run, such as the OTP outbox; emptied by load. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> list(String name) {
		return (List<T>) lists.computeIfAbsent(name, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
	}

	public static <T> List<T> where(Class<T> type, Predicate<T> filter) {
		synchronized (table(type)) {
			return new ArrayList<>(table(type).values()).stream().filter(filter).collect(Collectors.toList());
		}
	}
}
