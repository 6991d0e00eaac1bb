package com.oblano.profiler.data.xml;

import com.oblano.profiler.data.IProfilingDataSample;
import com.oblano.profiler.util.XmlPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.commons.lang.NullArgumentException;

public class ProfilerXmlTool {

	private ProfilerXmlTool() {
		// private dummy constructor
	}
	
    /**
     * Same as the two-argument form, using UTF-8.
     */
    public static final InputStream openXmlStream(IProfilingDataSample i_profilingSample) throws IOException {
		if (i_profilingSample == null) {
			throw new NullArgumentException("profilingSample");
		}
    	return openXmlStream(i_profilingSample, "UTF-8");
    }

    /**
	 * <p><b>REMARK:</b> The caller is responsible in closing the stream.</p>
	 * 
	 * @param profilingSample The profiling sample that should be serialized. 
	 * @param encoding Consult {@link XmlPrinter} for the valid encodings.
	 * @return a stream delivering the XML written by a separate printer thread
	 */
    public static final InputStream openXmlStream(IProfilingDataSample profilingSample, String encoding) throws IOException {
		if (profilingSample == null) {
			throw new NullArgumentException("profilingSample");
		}

		// The printer must run on its own thread. Once the pipe buffer is full, writing blocks
		// until the caller reads, so printing on the calling thread could block forever.
		PipedInputStream xIN = new PipedInputStream();
		OutputStream xOUT = new PipedOutputStream(xIN);

    	PrinterThread xPT = new PrinterThread(new XmlPrinter(xOUT, encoding), profilingSample);
    	xPT.start();

    	return xIN;
    }
    
	/**
	 * Writes the header and then the sample. It flushes even when printing fails but never closes
	 * the target.
	 */
	public static final void print(XmlPrinter target, IProfilingDataSample profilingSample) throws IOException {
		if (target == null) {
			throw new NullArgumentException("target");
		}
		if (profilingSample == null) {
			throw new NullArgumentException("profilingSample");
		}
		
		ProfilerXmlPrintHelper pp = new ProfilerXmlPrintHelper(target);
		try {
			target.putHeader();
			pp.print(profilingSample);
		} finally {
			target.flush();
		}
	}
	
    private static class PrinterThread extends Thread {

    	public PrinterThread(XmlPrinter i_target, IProfilingDataSample i_profilingSample) {
    		if (i_target == null) {
    			throw new NullArgumentException("target");
    		}
    		if (i_profilingSample == null) {
    			throw new NullArgumentException("profilingSample");
    		}
			m_target = i_target;
			m_source = i_profilingSample;
    	}
    	
		public void run() {
			boolean xIsPrinted = false;
			try {
		    	ProfilerXmlTool.print(m_target, m_source);
		    	xIsPrinted = true;
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			finally {
				// Closing the printer ends the pipe, which gives the reader its end of stream. After a
				// failure the pipe stays open, so once this thread has ended the reader's next read
				// throws an IOException instead of taking the cut XML as complete.
				if (m_target != null && xIsPrinted) {
					try {
						m_target.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
    	}
    	
    	final IProfilingDataSample m_source;
    	final XmlPrinter m_target;
    }

}
