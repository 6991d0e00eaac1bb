/*
 * Takes the IData stored under "Document" and the "name" string from a webMethods pipeline,
 * encodes the document as JSON with IDataToJSON, and writes the result back into the same pipeline
 * under "json".
 */
package wia.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.wm.is.json.IDataToJSON;

public final class json {
	static final json _instance = new json();

	static json _newInstance() {
		return new json();
	}

	static json _cast(Object o) {
		return (json)o;
	}

	public static final void fromIData(IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		IData document = IDataUtil.getIData(cursor, "Document");
		String name = IDataUtil.getString(cursor, "name");

		try {
			// With no Document in the pipeline, nothing is written and no "json" key appears.
			if (document != null) {
				IDataToJSON converter = new IDataToJSON(document, name);
				IDataUtil.put(cursor, "json", converter.getEncoded());
			}
		} catch (Throwable t) {
			// Any other error is rewrapped with only its message, so callers only ever see
			// ServiceException.
			if (t instanceof ServiceException) {
				throw (ServiceException)t;
			} else {
				throw new ServiceException(t.getMessage());
			}
		} finally {
			cursor.destroy();
		}
	}
}
