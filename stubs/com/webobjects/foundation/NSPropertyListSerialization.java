// Stands in for WebObjects' NSPropertyListSerialization: parses an OpenStep (ASCII) property list with dd-plist
// into NSDictionary, NSArray and String.
package com.webobjects.foundation;

import com.dd.plist.ASCIIPropertyListParser;

import java.text.ParseException;

public class NSPropertyListSerialization
{
	public static NSDictionary dictionaryForString(String string)
	{
		try
		{
			return (NSDictionary)_convert(ASCIIPropertyListParser.parse(string));
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Not a property list: " + e.getMessage(), e);
		}
	}

	private static Object _convert(com.dd.plist.NSObject object)
	{
		if (object instanceof com.dd.plist.NSDictionary)
		{
			NSMutableDictionary dictionary = new NSMutableDictionary();
			for (java.util.Map.Entry<String, com.dd.plist.NSObject> entry : ((com.dd.plist.NSDictionary)object).entrySet())
				dictionary.setObjectForKey(_convert(entry.getValue()), entry.getKey());
			return dictionary;
		}
		if (object instanceof com.dd.plist.NSArray)
		{
			NSMutableArray array = new NSMutableArray();
			for (com.dd.plist.NSObject element : ((com.dd.plist.NSArray)object).getArray())
				array.addObject(_convert(element));
			return array;
		}
		// Every leaf value becomes a String in this stub, so a data value does not come back as
		// NSData, as it does in WebObjects.
		return object.toString();
	}
}
