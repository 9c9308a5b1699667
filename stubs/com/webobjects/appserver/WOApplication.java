// Stands in for WebObjects' WOApplication. The WebObjects application server is a host and is not rebuilt here:
// this plain stand-in only gives the application's name.
package com.webobjects.appserver;

public class WOApplication
{
	public String name()
	{
		return getClass().getSimpleName();
	}
}
