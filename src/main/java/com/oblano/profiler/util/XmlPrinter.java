/*
 * Emits XML piece by piece through one character writer: a header, then openTag/closeTag pairs or
 * self-closing putElement calls, then flush or close. No nesting state is kept, so callers must
 * pair and order tags themselves. Output built on the OutputStreamWriter may stay buffered until
 * flush or close.
 */
package com.oblano.profiler.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes XML to a stream in the given encoding. Attribute values are written as given, so callers
 * pass them through encodedText; element text is escaped here. A null attribute list, and an
 * attribute whose value is null, write no attribute.
 */
public class XmlPrinter
{
    private final Writer m_writer;
    private final String m_encoding;

    public XmlPrinter(OutputStream i_target, String i_encoding) throws IOException
    {
        // The one encoding name both encodes the characters and appears in the header, so the two
        // always agree. An unsupported name makes this constructor throw.
        m_writer   = new OutputStreamWriter(i_target, i_encoding);
        m_encoding = i_encoding;
    }

    public void putHeader() throws IOException
    {
        m_writer.write("<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>");
        newLine();
    }

    public void openTag(String i_name) throws IOException
    {
        openTag(i_name, null);
    }

    public void openTag(String i_name, String[][] i_attributes) throws IOException
    {
        writeStartTag(i_name, i_attributes);
        m_writer.write('>');
    }

    public void closeTag(String i_name) throws IOException
    {
        m_writer.write("</" + i_name + ">");
    }

    public void putElement(String i_name, String[][] i_attributes) throws IOException
    {
        writeStartTag(i_name, i_attributes);
        m_writer.write("/>");
    }

    public void putElement(String i_name, String[][] i_attributes, String i_text) throws IOException
    {
        openTag(i_name, i_attributes);
        // Only the text is escaped here. The element name and attribute values are written as
        // given.
        m_writer.write(encodedText(i_text));
        closeTag(i_name);
    }

    public void newLine() throws IOException
    {
        m_writer.write('\n');
    }

    public void flush() throws IOException
    {
        m_writer.flush();
    }

    public void close() throws IOException
    {
        m_writer.close();
    }

    /**
     * Escapes the five characters that XML reserves. Null stays null.
     */
    public static String encodedText(String i_text)
    {
        if (i_text == null)
            return null;

        // Reserves 16 spare characters because escapes lengthen the text; the buffer still grows
        // past that if needed. For example, a<b"c becomes a&lt;b&quot;c.
        final StringBuffer xResult = new StringBuffer(i_text.length() + 16);
        for (int i = 0; i < i_text.length(); i++)
        {
            final char xChar = i_text.charAt(i);
            switch (xChar)
            {
                case '&':  xResult.append("&amp;"); break;
                case '<':  xResult.append("&lt;"); break;
                case '>':  xResult.append("&gt;"); break;
                case '"':  xResult.append("&quot;"); break;
                case '\'': xResult.append("&apos;"); break;
                default:   xResult.append(xChar);
            }
        }
        return xResult.toString();
    }

    private void writeStartTag(String i_name, String[][] i_attributes) throws IOException
    {
        m_writer.write('<');
        m_writer.write(i_name);
        // The null check sits in the loop condition, so a null attribute array skips the loop.
        // Each entry is read as a {name, value} pair.
        for (int i = 0; i_attributes != null && i < i_attributes.length; i++)
        {
            // Only the value is checked, so a pair with a null value is dropped from the tag.
            if (i_attributes[i][1] != null)
                m_writer.write(" " + i_attributes[i][0] + "=\"" + i_attributes[i][1] + "\"");
        }
    }
}
