// Stands in for WebObjects' EOModel: reads a Name.eomodeld folder of OpenStep property lists, index.eomodeld
// (adaptorName, connectionDictionary, entities) and one Name.plist for each entity.
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;

public class EOModel
{
	protected String m_path;
	protected NSDictionary m_index;
	protected NSMutableDictionary m_entities = new NSMutableDictionary();

	public EOModel(URL url)
	{
		File folder = new File(url.getPath()).getAbsoluteFile().toPath().normalize().toFile();
		m_path = folder.getPath();
		if (!new File(folder, "index.eomodeld").isFile())
			throw new IllegalArgumentException("No EOModel at " + m_path);
		m_index = _dictionaryFromFile(new File(folder, "index.eomodeld"));
		NSArray entities = (NSArray)m_index.objectForKey("entities");
		for (int i=0;i<entities.count();i++)
		{
			String name = (String)((NSDictionary)entities.objectAtIndex(i)).objectForKey("name");
			m_entities.setObjectForKey(new EOEntity(_dictionaryFromFile(new File(folder, name + ".plist")), this), name);
		}
	}

	private static NSDictionary _dictionaryFromFile(File file)
	{
		try
		{
			return NSPropertyListSerialization.dictionaryForString(Files.readString(file.toPath()));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public String path()
	{
		return m_path;
	}

	public String adaptorName()
	{
		return (String)m_index.objectForKey("adaptorName");
	}

	public NSDictionary connectionDictionary()
	{
		return (NSDictionary)m_index.objectForKey("connectionDictionary");
	}

	public EOEntity entityNamed(String name)
	{
		return (EOEntity)m_entities.objectForKey(name);
	}

	public String toString()
	{
		return m_path;
	}
}
