/*
 * Checks json.fromIData, which reads a pipeline's Document and name and writes a json string: the
 * object is wrapped under the name, or written bare when the name is empty, and no Document gives
 * no json. The document covers escaping, numbers, booleans, nulls, nested and empty documents,
 * arrays and a non-string object, with keys in insertion order.
 */
package wia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import org.junit.Test;

public class jsonTest {
	@Test
	public void aDocumentBecomesJson() throws Exception {
		IData item = IDataFactory.create();
		IDataCursor itemCursor = item.getCursor();
		itemCursor.insertAfter("sku", "A-1");
		itemCursor.insertAfter("qty", new Integer(2));
		itemCursor.destroy();

		IData order = IDataFactory.create();
		IDataCursor cursor = order.getCursor();
		// A quote, a newline and a backslash must come out as \", \n and \\.
		cursor.insertAfter("id", "say \"hi\"\n\\");
		cursor.insertAfter("total", new Double(9.5));
		cursor.insertAfter("paid", Boolean.TRUE);
		// insertAfter keeps a null value under its key, so it must appear as JSON null.
		cursor.insertAfter("note", null);
		cursor.insertAfter("customer", IDataFactory.create());
		cursor.insertAfter("items", new IData[] { item });
		cursor.insertAfter("tags", new String[] { "a", "b" });
		// A StringBuffer must be written as a string of its text.
		cursor.insertAfter("when", new StringBuffer("today"));
		cursor.destroy();

		String body = "{\"id\":\"say \\\"hi\\\"\\n\\\\\",\"total\":9.5,\"paid\":true,\"note\":null,\"customer\":{},"
			+ "\"items\":[{\"sku\":\"A-1\",\"qty\":2}],\"tags\":[\"a\",\"b\"],\"when\":\"today\"}";
		assertEquals("{\"order\":" + body + "}", fromIData(order, "order"));
		// With an empty name the object is written without the wrapping key.
		assertEquals(body, fromIData(order, ""));
	}

	@Test
	public void noDocumentWritesNoJson() throws Exception {
		assertNull(fromIData(null, "order"));
	}

	private static String fromIData(IData document, String name) throws Exception {
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		// Leaving Document out rather than putting null makes the key absent.
		if (document != null) {
			IDataUtil.put(cursor, "Document", document);
		}
		IDataUtil.put(cursor, "name", name);
		json.fromIData(pipeline);
		// The cursor is still valid after fromIData and reads the json string it put into the
		// pipeline.
		String result = IDataUtil.getString(cursor, "json");
		cursor.destroy();
		return result;
	}
}
