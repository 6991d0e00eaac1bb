/*
 * Stand-in for the integration server's API (not the real one): makes documents that keep their
 * keys in the order they were added.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class IDataFactory
{
    public static IData create()
    {
        return new Document();
    }

    static final class Document implements IData
    {
        final List keys = new ArrayList();
        final List values = new ArrayList();

        public IDataCursor getCursor()
        {
            return new Cursor(this);
        }
    }

    static final class Cursor implements IDataCursor
    {
        final Document document;
        private int position = -1;

        Cursor(Document document)
        {
            this.document = document;
        }

        public boolean first()
        {
            position = 0;
            return position < document.keys.size();
        }

        public boolean next()
        {
            position++;
            return position < document.keys.size();
        }

        public String getKey()
        {
            return (String)document.keys.get(position);
        }

        public Object getValue()
        {
            return document.values.get(position);
        }

        public void insertAfter(String key, Object value)
        {
            position++;
            document.keys.add(position, key);
            document.values.add(position, value);
        }

        /**
         * destroy does nothing in this stub, so a cursor stays usable after it, unlike the
         * integration server, where destroy releases the cursor.
         */
        public void destroy()
        {
        }
    }
}
