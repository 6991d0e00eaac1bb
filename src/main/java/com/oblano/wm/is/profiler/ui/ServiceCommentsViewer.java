/*
 * Builds the relative URL of the comments page for one service, URL-encoding the name as UTF-8.
 * isAllowed always returns true.
 */
package com.oblano.wm.is.profiler.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The page that shows a service's comments.
 */
public final class ServiceCommentsViewer
{
	private static final String	PAGE = "service-comments.dsp?service=";


	//	--------------------------------------------------------------------------
	private ServiceCommentsViewer() {}


	//	--------------------------------------------------------------------------
	public static boolean isAllowed()
	{
		return true;
	}


	//	--------------------------------------------------------------------------
	public static String getURL(String serviceName)
	{
		try
		{
			// URLEncoder turns spaces into '+' and escapes reserved characters. For example, "a
			// b:c" gives service=a+b%3Ac.
			return PAGE + URLEncoder.encode(serviceName, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(uee.getMessage());
		}
	}
}
