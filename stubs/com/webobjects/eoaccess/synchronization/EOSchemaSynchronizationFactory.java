// Stands in for WebObjects' EOSchemaSynchronizationFactory: writes the SQL that creates or drops a model's schema,
// one EOSQLExpression a statement, for the first entity of each entity group (a null entity gives nothing).
// The database is H2's, named by the connection dictionary's URL, and H2 makes it when it is first opened:
// creating the database gives no statement, and dropping it drops all that it holds.
package com.webobjects.eoaccess.synchronization;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.function.Function;

/**
 * Unlike WebObjects' abstract factory, which each database plugin subclasses, this stub is
 * concrete and writes H2's SQL itself, and both database methods ignore the connection
 * dictionaries they are given.
 */
public class EOSchemaSynchronizationFactory
{
	public NSArray createDatabaseStatementsForConnectionDictionary(NSDictionary connectionDictionary, NSDictionary administrativeConnectionDictionary)
	{
		return new NSArray();
	}

	public NSArray dropDatabaseStatementsForConnectionDictionary(NSDictionary connectionDictionary, NSDictionary administrativeConnectionDictionary)
	{
		NSMutableArray statements = new NSMutableArray();
		statements.addObject(new EOSQLExpression("DROP ALL OBJECTS"));
		return statements;
	}

	public NSArray createTableStatementsForEntityGroups(NSArray entityGroups)
	{
		return _statementsForEntityGroups(entityGroups, this::_createTableStatement);
	}

	public NSArray dropTableStatementsForEntityGroups(NSArray entityGroups)
	{
		return _statementsForEntityGroups(entityGroups, entity -> "DROP TABLE " + entity.externalName());
	}

	public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups)
	{
		return _statementsForEntityGroups(entityGroups, entity -> "CREATE SEQUENCE " + entity.externalName() + "_SEQ");
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups)
	{
		return _statementsForEntityGroups(entityGroups, entity -> "DROP SEQUENCE " + entity.externalName() + "_SEQ");
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroups(NSArray entityGroups)
	{
		return _statementsForEntityGroups(entityGroups, entity -> "ALTER TABLE " + entity.externalName() + " ADD PRIMARY KEY (" + _columns(entity, entity.primaryKeyAttributeNames(), null) + ")");
	}

	public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship)
	{
		NSMutableArray statements = new NSMutableArray();
		if (!relationship.isToMany())
		{
			EOEntity source = relationship.entity();
			EOEntity destination = relationship.destinationEntity();
			statements.addObject(new EOSQLExpression("ALTER TABLE " + source.externalName() + " ADD CONSTRAINT " + source.externalName() + "_" + relationship.name() + "_FK FOREIGN KEY (" + _columns(source, relationship.joins(), "sourceAttribute") + ") REFERENCES " + destination.externalName() + " (" + _columns(destination, relationship.joins(), "destinationAttribute") + ")"));
		}
		return statements;
	}

	private String _createTableStatement(EOEntity entity)
	{
		NSArray attributes = entity.attributes();
		String columns = "";
		for (int i=0;i<attributes.count();i++)
		{
			NSDictionary attribute = (NSDictionary)attributes.objectAtIndex(i);
			String type = (String)attribute.objectForKey("externalType");
			if (attribute.objectForKey("width")!=null)
				type+= "(" + attribute.objectForKey("width") + ")";
			else if (attribute.objectForKey("precision")!=null)
				type+= "(" + attribute.objectForKey("precision") + (attribute.objectForKey("scale")!=null ? "," + attribute.objectForKey("scale") : "") + ")";
			if (!"Y".equals(attribute.objectForKey("allowsNull")))
				type+= " NOT NULL";
			columns+= (i>0 ? ", " : "") + attribute.objectForKey("columnName") + " " + type;
		}
		return "CREATE TABLE " + entity.externalName() + " (" + columns + ")";
	}

	private NSArray _statementsForEntityGroups(NSArray entityGroups, Function<EOEntity, String> statementForEntity)
	{
		NSMutableArray statements = new NSMutableArray();
		for (int i=0;i<entityGroups.count();i++)
		{
			EOEntity entity = (EOEntity)((NSArray)entityGroups.objectAtIndex(i)).objectAtIndex(0);
			if (entity!=null)
				statements.addObject(new EOSQLExpression(statementForEntity.apply(entity)));
		}
		return statements;
	}

	// the column names of attribute names, or of the attribute names that a join names under joinKey
	private String _columns(EOEntity entity, NSArray names, String joinKey)
	{
		String columns = "";
		for (int i=0;i<names.count();i++)
		{
			String name = (String)(joinKey==null ? names.objectAtIndex(i) : ((NSDictionary)names.objectAtIndex(i)).objectForKey(joinKey));
			columns+= (i>0 ? ", " : "") + entity.columnNameForAttributeNamed(name);
		}
		return columns;
	}
}
