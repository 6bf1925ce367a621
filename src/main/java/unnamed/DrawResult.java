/*
 * Holds one lottery draw: its game type, date, draw id, timing and status, plus a map from
 * category name to an ordered list of number strings. parse accepts three JSON shapes and fills
 * the map through addNumber. The shapes are a compact one keyed "_d", a legacy one where "d"
 * carries a '!' and '|' delimited string, and a verbose one with "date", "drawId" and "numbers".
 * The lookup methods return "" or null instead of throwing when a category or index is missing.
 * toJson gives back the parsed JSON when it is still held and otherwise rebuilds the verbose
 * shape.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawResult implements Serializable
{
	private static final long serialVersionUID = 1;
	private String type;
	private String version;
	private String drawId;
	private String date;
	private Map<String, List<String>> numbers;
	/**
	 * Transient, so after Java deserialization it is null and toJson falls back to rebuilding from
	 * the fields.
	 */
	private transient JSONObject raw;
	private long startTime;
	private long endTime;
	/**
	 * Compared by isOpen (1) and isSettled (2); parse stores -1 when no status is supplied.
	 */
	private int status;

	public DrawResult(String type, String version, long startTime, long endTime, int status)
	{
		this.type = type;
		this.version = version;
		numbers = new HashMap<>();
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
	}

	public static DrawResult parse(String type, JSONObject json)
	{
		try
		{
			DrawResult draw;

			if (json.has("_d"))
			{
				// A caller-supplied type wins; the "_g" field is used only when type is null.
				type = type == null ? json.optString("_g", null) : type;
				String version = json.optString("_v", null);
				long startTime = json.optLong("_t", 0);
				long endTime = json.optLong("_e", -1);
				int status = json.optInt("_c", -1);

				draw = new DrawResult(type, version, startTime, endTime, status);
				draw.raw = json;
				draw.date = json.getString("_d");
				draw.drawId = json.optString("_i");

				Iterator<String> keysIt = json.keys();
				while (keysIt.hasNext())
				{
					String key = keysIt.next();
					// Keys starting with '_' are metadata read above, never number categories.
					if (key.charAt(0) == '_') {
						continue;
					}

					String category;

					// Short keys map to the category names that readers such as getNumbers("main")
					// expect, and unknown keys are kept verbatim; note "m3" here versus "3m" in
					// the legacy format below.
					if ("m".equals(key)) {
						category = "main";
					}
					else if ("m3".equals(key)) {
						category = "main3d";
					}
					else if ("s".equals(key)) {
						category = "special";
					}
					else if ("c".equals(key)) {
						category = "consolation";
					}
					else if ("n".equals(key)) {
						category = "numbers";
					}
					else if ("z".equals(key)) {
						category = "zod";
					}
					else {
						category = key;
					}

					Object rawValue = json.opt(key);
					if (rawValue == null || rawValue == JSONObject.NULL)
					{
						// A null category still gets a single "" entry, so the category exists and
						// numberAt returns "" for index 0.
						draw.addNumber(category, "");
						continue;
					}

					if (rawValue instanceof JSONArray)
					{
						JSONArray nums = (JSONArray) rawValue;
						int endk = nums.length();

						for (int k = 0; k < endk; k++)
						{
							Object numberObj = nums.opt(k);
							// Null elements become "" so the later numbers keep their positions;
							// elements that are neither String nor Number (objects, booleans) are
							// skipped and do shift positions.
							if (numberObj == null || numberObj == JSONObject.NULL) {
								draw.addNumber(category, "");
							}
							else if (numberObj instanceof String || numberObj instanceof Number) {
								draw.addNumber(category, numberObj.toString());
							}
						}
					}
					else if (rawValue instanceof String || rawValue instanceof Number) {
						draw.addNumber(category, rawValue.toString());
					}
				}
			}
			else {
				String version = json.has("v") ? json.getString("v") : null;
				long startTime = json.has("t") ? json.getLong("t") : 0;
				draw = new DrawResult(type, version, startTime, -1, -1);
				draw.raw = json;
				if (json.has("d"))
				{
					draw.date = json.getString("d");
					draw.drawId = json.getString("i");

					// Example: for a group that splits into [m, 1234, "", 5678, ""], category
					// "main" gets 1234, "", 5678. Inner empties are kept as placeholders, and only
					// an empty last value is dropped.
					String numbers = json.getString("n");
					for (String number : AppUtils.splitOn('!', numbers))
					{
						if (number.length() == 0) {
							continue;
						}

						List<String> nums = AppUtils.splitOn('|', number);
						int end = nums.size();

						// Unmapped codes are used as the category name as they are.
						String category = nums.get(0);
						if ("m".equals(category)) {
							category = "main";
						}
						else if ("3m".equals(category)) {
							category = "main3d";
						}
						else if ("s".equals(category)) {
							category = "special";
						}
						else if ("c".equals(category)) {
							category = "consolation";
						}
						else if ("n".equals(category)) {
							category = "numbers";
						}

						for (int k = 1; k < end; k++)
						{
							String value = nums.get(k);
							if (k != end - 1 || value.length() != 0) {
								draw.addNumber(category, value);
							}
						}
					}
				}
				else {
					draw.date = json.getString("date");
					draw.drawId = json.getString("drawId");

					// This is the shape toJson writes, so a rebuilt JSON round-trips through this
					// branch; any non-array value under "numbers" is ignored.
					JSONObject root = json.getJSONObject("numbers");

					Iterator<String> keysIt = root.keys();
					while (keysIt.hasNext())
					{
						String key = keysIt.next();
						Object o = root.get(key);
						if (o instanceof JSONArray)
						{
							JSONArray nums = (JSONArray) o;
							int endk = nums.length();

							for (int k = 0; k < endk; k++)
							{
								String value = nums.getString(k);
								if (value != null) {
									draw.addNumber(key, value);
								}
							}
						}
					}
				}
			}

			return draw;
		}
		catch (JSONException e) {
			// Any missing required field ("_d"/"d"/"date", "i", "n", "drawId", "numbers") ends up
			// here, and the caller gets null rather than a partial draw.
			return null;
		}
	}

	/**
	 * Appends in call order and creates the category's list on first use; duplicate values are
	 * kept.
	 */
	public void addNumber(String category, String value)
	{
		List<String> line = numbers.get(category);
		if (line == null)
		{
			line = new ArrayList<String>();
			numbers.put(category, line);
		}

		line.add(value);
	}

	public String numberAt(String category, int idx)
	{
		List<String> nums = numbers.get(category);
		if (nums == null) {
			return "";
		}

		// An index past the end yields "" so fixed view slots can be filled without size checks.
		if (idx >= nums.size()) {
			return "";
		}

		return nums.get(idx);
	}

	public String numberAtOrFallback(String category, String fallbackCategory, int idx)
	{
		// The fallback is consulted only when the category is absent, not when it is present but
		// shorter than idx.
		List<String> nums = numbers.get(category);
		if (nums == null) {
			nums = numbers.get(fallbackCategory);
		}

		if (nums == null) {
			return "";
		}

		if (idx >= nums.size()) {
			return "";
		}

		return nums.get(idx);
	}

	public List<String> getNumbers(String category)
	{
		if (numbers == null || category == null) {
			return null;
		}

		// Returns the map's own list, so changes by the caller alter this draw; null when the
		// category is absent.
		return numbers.get(category);
	}

	public List<String> getNumbersOrFallback(String category, String fallbackCategory)
	{
		if (numbers == null || category == null) {
			return null;
		}

		List<String> nums = numbers.get(category);
		if (nums == null) {
			nums = numbers.get(fallbackCategory);
		}

		return nums;
	}

	public JSONObject toJson()
	{
		// The JSON parse kept is returned as is, in whichever of the three shapes it arrived, not
		// normalised.
		if (raw != null) {
			return raw;
		}

		JSONObject json = new JSONObject();

		try
		{
			// Only type, date, drawId and numbers are written; version, times and status are not
			// kept in the rebuilt JSON.
			json.put("type", type);
			json.put("date", date);
			json.put("drawId", drawId);

			JSONObject categories = new JSONObject();
			for (String category : numbers.keySet())
			{
				List<String> nums = numbers.get(category);
				JSONArray jsonArray = new JSONArray();
				for (String num : nums) {
					jsonArray.put(num);
				}
				categories.put(category, jsonArray);
			}

			json.put("numbers", categories);
		}
		catch (JSONException ex) {
			// put fails only on invalid keys or values, so this is treated as unreachable and
			// rethrown unchecked.
			throw new RuntimeException(ex);
		}

		return json;
	}

	public String getDate() {
		return date;
	}

	public String getDrawId() {
		return drawId;
	}

	public long getEndTime() {
		return endTime;
	}

	public JSONObject getRaw() {
		return raw;
	}

	public String getType() {
		return type;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isSettled() {
		return status == 2;
	}

	public boolean isOpen() {
		return status == 1;
	}
}
