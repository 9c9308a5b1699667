// Stands in for WebObjects' WOWebServiceRegistrar. The application server that would publish the web services
// is a host and is not rebuilt here: this plain stand-in only records each service's class under its name.
package com.webobjects.appserver;

import com.webobjects.foundation.NSMutableDictionary;

public class WOWebServiceRegistrar
{
	private static final NSMutableDictionary s_services = new NSMutableDictionary();

	public static void registerWebService(String name, Class serviceClass, boolean allowAllMethods)
	{
		s_services.setObjectForKey(serviceClass, name);
	}

	public static Class registeredWebService(String name)
	{
		return (Class)s_services.objectForKey(name);
	}
}
