/*
 * Holds one draw's result: its date, draw id, type and an ordered list of number strings for each
 * field name, such as main or special. fromJSONObject parses three JSON layouts into it and keeps
 * the source object, which toJSONObject then returns unchanged. For a Result built any other way,
 * toJSONObject writes the date/drawId/numbers layout that the last branch of fromJSONObject reads
 * back. When a field or index is missing, the getters return null or "" instead of throwing.
 */
package com.quabefen.live4dresults.result;

import com.quabefen.live4dresults.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
	private String date;	
	/**
	 * Maps a field name to its numbers in the order they were added; addNumber creates each list
	 * on first use.
	 */
	private Map<String, List<String>> numbers;
	private String type, ver, drawId;
	/**
	 * Because this field is transient, Java serialization does not write it and it is null after
	 * deserialization, so toJSONObject then rebuilds the JSON from the other fields.
	 */
	private transient JSONObject jobj;
	private long unixtime;
	private long endTime;
	/**
	 * 2 means complete and 1 means partial, as isComplete and isPartial test; fromJSONObject uses
	 * -1 when the value is absent, which counts as neither.
	 */
	private int numberCompletion;

	public Result(String type, String ver, long unixtime, long endTime, int numberCompletion) {
		this.type = type;
		this.ver = ver;
		this.numbers = new HashMap<String, List<String>>();
		this.unixtime = unixtime;
		this.endTime = endTime;
		this.numberCompletion = numberCompletion;
	}
	
	/**
	 * Null for a Result built with the constructor or read back from serialization. After
	 * fromJSONObject it is the source object.
	 */
	public JSONObject getJSONObject() {
		return jobj;
	}
	
	/**
	 * Appends values in call order and creates the list on the first value for a field; duplicate
	 * values are kept.
	 */
	public void addNumber(String type, String val) {
		List<String> l = numbers.get(type);
		if (l == null) {			
			l = new ArrayList<String>();			
			numbers.put(type, l);
		}
		l.add(val);
	}

	public String getType() {
		return type;
	}

	public List<String> getNumbers(String type) {
		if (numbers == null || type == null) return null;
		return numbers.get(type);
	}

	// a version that will search for type2 if the list from type1 cannot be found
	public List<String> getNumbers(String type1, String type2) {
		if (numbers == null || type1 == null) return null;
		List<String> l = numbers.get(type1);
		if (l == null) l = numbers.get(type2);
		return l;
	}
	
	/**
	 * Returns "" when the field has no list or i is past its end, so callers can fill fixed slots.
	 * A negative i still reaches list.get and throws.
	 */
	public String getNumber(String type, int i) {
		List<String> list = numbers.get(type);
		if (list == null) return "";
		if (i >= list.size()) return "";
		return list.get(i);
	}
	
	/**
	 * type2 is read only when type1 has no list at all; an empty list under type1 is used as is
	 * and gives "" for every index.
	 */
	public String getNumber(String type1, String type2, int i) {
		List<String> list = numbers.get(type1);
		if (list == null) list = numbers.get(type2);
		if (list == null) return "";
		if (i >= list.size()) return "";
		return list.get(i);
	}
	
	public String getDate() {
		return date;
	}
	
	public long getUnixTime() {
		return unixtime;
	}
	
	public String getDrawId() {
		return drawId;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isComplete() {
		return numberCompletion == 2;
	}

	public boolean isPartial() {
		return numberCompletion == 1;
	}
		
	/**
	 * When a source object exists it is returned, so its original keys, such as _d or n, come
	 * back. Otherwise a new object is built on each call with type, date, drawId and numbers, but
	 * not ver, unixtime, endTime or completion.
	 */
	public JSONObject toJSONObject() {
		if (jobj != null) return jobj;
		
		JSONObject o = new JSONObject();
		try {
			o.put("type", type);			
			o.put("date", date);
			o.put("drawId", drawId);
			JSONObject numbersObj = new JSONObject();
			for (String t : numbers.keySet()) {
				List<String> list = numbers.get(t);
				JSONArray jarray = new JSONArray();
				for (String num : list) {
					jarray.put(num);
				}
				numbersObj.put(t, jarray);
			}
			o.put("numbers", numbersObj);
			return o;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every JSONException is caught, so a missing or wrongly typed required key for the layout
	 * yields null. The type argument is kept, except in the _d layout, where a null type is taken
	 * from _g.
	 */
	public static Result fromJSONObject(String type, JSONObject json) {
		String ver;
		Result result;		
		try {
			// In the _d layout, metadata keys start with an underscore and every other key is a
			// number field.
			if (json.has("_d")) {
				if (type == null) type = json.optString("_g", null);
				ver = json.optString("_v", null);
				
				long unixtime = json.optLong("_t", 0);
				long endTime = json.optLong("_e", -1);
				int numberCompletion = json.optInt("_c", -1);
				 
				result = new Result(type, ver, unixtime, endTime, numberCompletion);
				result.jobj = json;
				result.date = json.getString("_d");
				// optString gives "" rather than null when _i is absent.
				result.drawId = json.optString("_i");
				for (Iterator<String> i = json.keys(); i.hasNext(); ) {
					String key = i.next();
					if (key.charAt(0) == '_') continue;
					String fixedKey;
					// Short keys are expanded to the long names the getters use; any other key,
					// such as b, is kept unchanged.
					if ("m".equals(key)) fixedKey = "main";
					else if ("m3".equals(key)) fixedKey = "main3d";
					else if ("s".equals(key)) fixedKey = "special";
					else if ("c".equals(key)) fixedKey = "consolation";
					else if ("n".equals(key)) fixedKey = "numbers";
					else if ("z".equals(key)) fixedKey = "zod";
					else fixedKey = key;
					
					Object result1 = json.opt(key);
					if (result1 == null || result1 == JSONObject.NULL) {
						// A null field still records one "" entry, so the field exists and index 0
						// returns "".
						result.addNumber(fixedKey, "");
					} else if (result1 instanceof JSONArray) {
						JSONArray array = (JSONArray)result1;
						int length = array.length();
						for (int j = 0; j < length; j++) {
							Object object = array.opt(j);
							if (object == null || object == JSONObject.NULL) {
								result.addNumber(fixedKey, "");
							} else if (object instanceof String || object instanceof Number) {
								result.addNumber(fixedKey, object.toString());
							}
						}						
					} else if (result1 instanceof String || result1 instanceof Number) {
						result.addNumber(fixedKey, result1.toString());
					}
				}
				return result;
			} else {
				// Without _d, the compact layout is used when d is present; otherwise the parser
				// reads the layout that toJSONObject writes.
				ver = json.has("v") ? json.getString("v") : null;
				long unixtime = json.has("t") ? json.getLong("t") : 0;
				
				result = new Result(type, ver, unixtime, -1, -1);
				result.jobj = json;
				if (json.has("d")) {
					result.date = json.getString("d");
					// i is required in this layout; without it getString throws and the whole
					// parse returns null.
					result.drawId = json.getString("i");
					// n packs every field into one string: groups are separated by '!', and each
					// group is a type code followed by its values separated by '|'. For example,
					// "m|1234|5678!s|1111" gives main [1234, 5678] and special [1111].
					for (String data : Util.split('!', json.getString("n"))) {
						if (data.length() == 0) continue;
						List<String> l = Util.split('|', data);
						int size = l.size();
						String type1 = l.get(0);
						// Here the 3D code is "3m" rather than the "m3" of the _d layout, and z is
						// not expanded.
						if ("m".equals(type1)) type1 = "main";
						else if ("3m".equals(type1)) type1 = "main3d";
						else if ("s".equals(type1)) type1 = "special";
						else if ("c".equals(type1)) type1 = "consolation";
						else if ("n".equals(type1)) type1 = "numbers";
							
						for (int i = 1; i < size; i++) {
							String value = l.get(i);
							// Only an empty last value, such as a trailing '|' leaves, is dropped;
							// empty values earlier in the group are kept as "".
							if (i == size - 1 && value.length() == 0) continue;
							result.addNumber(type1, value);
						}
					}
				} else {
					result.date = json.getString("date");
					result.drawId = json.getString("drawId");
					
					JSONObject numbersObj = json.getJSONObject("numbers");
					for (Iterator<String> i = numbersObj.keys(); i.hasNext(); ) {
						String key = i.next();
						Object obj = numbersObj.get(key);
						// Values that are not arrays are skipped, and keys are used unchanged,
						// matching what toJSONObject writes.
						if (obj instanceof JSONArray) {
							JSONArray array = (JSONArray)obj;
							int len = array.length();
							for (int j = 0; j < len; j++) {
								String n = array.getString(j);
								if (n != null) {
									result.addNumber(key, n);
								}
							}
						}
					}
				}
				return result;
			}
		} catch (JSONException e) {
			return null;
		}		
	}
}
