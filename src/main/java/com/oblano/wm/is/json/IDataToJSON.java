/*
 * Serializes a document into one JSON string by recursive descent. getEncoded decides whether to
 * wrap the document under a name. appendDocument walks the cursor's key/value pairs, appendValue
 * dispatches on each value's type, and appendString quotes and escapes keys and text. The only
 * state is the StringBuffer passed down the calls.
 */
package com.oblano.wm.is.json;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A document as JSON text: nested documents become objects, document and string arrays become
 * arrays, numbers and booleans are written bare, null as null and any other value as a string.
 */
public final class IDataToJSON {
	private final IData document;
	private final String name;

	/**
	 * A non-empty name wraps the document as the only member of an outer object.
	 */
	public IDataToJSON(IData document, String name) {
		this.document = document;
		this.name = name;
	}

	public String getEncoded() {
		StringBuffer json = new StringBuffer();
		// A null or empty name writes the document alone, without a wrapper object.
		if (name != null && name.length() > 0) {
			json.append('{');
			appendString(json, name);
			json.append(':');
			appendDocument(json, document);
			json.append('}');
		} else {
			appendDocument(json, document);
		}
		return json.toString();
	}

	private static void appendDocument(StringBuffer json, IData document) {
		json.append('{');
		IDataCursor cursor = document.getCursor();
		try {
			for (boolean hasKey = cursor.first(); hasKey; hasKey = cursor.next()) {
				// The last character is still the opening brace only before the first pair, so
				// every later pair gets a leading comma. Keys a and b give {"a":…,"b":…}; a nested
				// empty document ends in '}', so it does not disturb this test.
				if (json.charAt(json.length() - 1) != '{') {
					json.append(',');
				}
				appendString(json, cursor.getKey());
				json.append(':');
				appendValue(json, cursor.getValue());
			}
		} finally {
			cursor.destroy();
		}
		json.append('}');
	}

	private static void appendValue(StringBuffer json, Object value) {
		if (value == null) {
			json.append("null");
		} else if (value instanceof IData) {
			appendDocument(json, (IData)value);
		} else if (value instanceof IData[] || value instanceof String[]) {
			// Only these two array types become JSON arrays. Any other array, such as int[] or
			// Object[], falls through to toString below.
			Object[] items = (Object[])value;
			json.append('[');
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					json.append(',');
				}
				appendValue(json, items[i]);
			}
			json.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			// Numbers and booleans use their toString form with no quotes. For example, a Long 42
			// is written as 42 and a Boolean as true.
			json.append(value);
		} else {
			appendString(json, value.toString());
		}
	}

	private static void appendString(StringBuffer json, String text) {
		json.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': json.append("\\\""); break;
				case '\\': json.append("\\\\"); break;
				case '\n': json.append("\\n"); break;
				case '\r': json.append("\\r"); break;
				case '\t': json.append("\\t"); break;
				default:
					if (c < 0x20) {
						String hex = Integer.toHexString(c);
						json.append("\\u");
						for (int pad = hex.length(); pad < 4; pad++) {
							json.append('0');
						}
						json.append(hex);
					} else {
						json.append(c);
					}
			}
		}
		json.append('"');
	}
}
