// Stands in for WebObjects' EOEntity: an entity of an EOModel, read from its Name.plist. Its attributes stay
// the property list's dictionaries (name, columnName, externalType, width, precision, scale, allowsNull).
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class EOEntity
{
	protected NSDictionary m_plist;
	protected EOModel m_model;
	protected NSMutableArray m_relationships = new NSMutableArray();

	public EOEntity(NSDictionary plist, EOModel model)
	{
		m_plist = plist;
		m_model = model;
		NSArray relationships = _array("relationships");
		for (int i=0;i<relationships.count();i++)
			m_relationships.addObject(new EORelationship((NSDictionary)relationships.objectAtIndex(i), this));
	}

	private NSArray _array(String key)
	{
		NSArray array = (NSArray)m_plist.objectForKey(key);
		return array!=null ? array : new NSArray();
	}

	public EOModel model()
	{
		return m_model;
	}

	public String externalName()
	{
		return (String)m_plist.objectForKey("externalName");
	}

	public NSArray attributes()
	{
		return _array("attributes");
	}

	public NSArray primaryKeyAttributeNames()
	{
		return _array("primaryKeyAttributes");
	}

	public String columnNameForAttributeNamed(String name)
	{
		NSArray attributes = attributes();
		for (int i=0;i<attributes.count();i++)
		{
			NSDictionary attribute = (NSDictionary)attributes.objectAtIndex(i);
			if (name.equals(attribute.objectForKey("name")))
				return (String)attribute.objectForKey("columnName");
		}
		return null;
	}

	public NSArray relationships()
	{
		return m_relationships;
	}
}
