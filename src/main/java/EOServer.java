/*
 * Runs a file-polling server that turns EOF models into schema SQL. runLoop waits for request XML
 * files in the workspace, reads each request's command and id, loads the models named by its
 * EOModel url attributes and has each model's schema synchronization factory generate statements
 * for the entity lists in that model's options plist. Per-model adaptor objects and option lists
 * are cached in m_managedEOFStacks, and generated statements pile up in m_cachedSQLStatements;
 * both are keyed by model.toString(). "Preview" writes the SQL text into the response, and
 * "Execute" evaluates the cached or freshly generated statements on the model's adaptor channel.
 * Each request ends with a response file, and the request is moved to the processed or the bad
 * directory.
 */
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAdaptorContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.synchronization.EOSchemaSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EOServer {

	/**
	 * Per-model dictionaries built by getEOFStackForModel and kept for the server's lifetime,
	 * keyed by model.toString(), so adaptors and channels are reused across requests.
	 */
	protected NSMutableDictionary m_managedEOFStacks;
	/**
	 * Statements generated per model, keyed by model.toString(); _cacheStatementsForModel only
	 * appends, so callers must remove the entry before regenerating.
	 */
	protected NSMutableDictionary m_cachedSQLStatements;
	protected String m_EOServerWorkspacePath;
	private String m_EOServerRequestsPath;
	private String m_EOServerBadRequestsPath;
	private String m_EOServerProcessedRequestsPath;
	private String m_EOServerResponsesPath;
	/**
	 * Models of the current request, replaced on every _loadEOModels call and at the start of each
	 * runLoop iteration.
	 */
	protected NSMutableArray m_EOModels;
	/**
	 * Per-request exception buffer; refreshExceptionWriters replaces both writers, and any text in
	 * the buffer marks the request as failed.
	 */
	private StringWriter m_exceptionStringWriter;
	private PrintWriter m_exceptionPrintWriter;
	/**
	 * Receives errors that happen outside a single request, such as polling or parser setup
	 * failures.
	 */
	private PrintWriter m_EOServerExceptionsGlobalWriter;
	
	/**
	 * These keys name entries in each model's EOSchemaGenerationOptions.plist and are copied into
	 * that model's EOF stack under the same names.
	 */
	public static final String CreateTablesKey = "createTables";
	public static final String DropTablesKey = "dropTables";
	public static final String CreatePrimaryKeySupportKey = "createPrimaryKeySupport";
	public static final String DropPrimaryKeySupportKey = "dropPrimaryKeySupport";
	public static final String PrimaryKeyConstraintsKey = "primaryKeyConstraints";
	public static final String ForeignKeyConstraintsKey = "foreignKeyConstraints";
	public static final String CreateDatabaseKey = "createDatabase";
	public static final String DropDatabaseKey = "dropDatabase";

    public EOServer () throws IOException
	{
		// The workspace path must be set first because the log file below is opened inside it;
		// FileWriter throws IOException if the directory does not exist.
		setEOServerWorkspacePath("/tmp/EOServerWorkspace");
		//setup the global PrintWriter
		m_EOServerExceptionsGlobalWriter = new PrintWriter(new FileWriter(new File(m_EOServerWorkspacePath+"/EOServerSystemLog.txt")), true);
	
		m_managedEOFStacks = new NSMutableDictionary();
		m_cachedSQLStatements = new NSMutableDictionary();
		// Creates the per-request writers so getExceptionString has a buffer even before the first
		// request.
		refreshExceptionWriters();
	}
	
	public void setEOServerExceptionsGlobalWriter (PrintWriter aPrintWriter)
	{
		m_EOServerExceptionsGlobalWriter = aPrintWriter;
	}
	/**
	 * Derives the four working directories from the workspace, e.g. "/tmp/EOServerWorkspace" gives
	 * "/tmp/EOServerWorkspace/EOServerRequests"; the already open global log is not moved.
	 */
	public void setEOServerWorkspacePath (String path)
	{
		m_EOServerWorkspacePath = path;
		m_EOServerRequestsPath = m_EOServerWorkspacePath+ "/EOServerRequests";
		m_EOServerBadRequestsPath = m_EOServerWorkspacePath+ "/EOServerBadRequests";
		m_EOServerProcessedRequestsPath = m_EOServerWorkspacePath+"/EOServerProcessedRequests";
		m_EOServerResponsesPath = m_EOServerWorkspacePath+"/EOServerResponses";
		
	}
	
	private EOEntity entityNamed(String entityName, EOModel model)
	{
		return model.entityNamed(entityName);
	}

	/**
	 * Regenerates every model's statements in a fixed order: drop database, drop tables, drop
	 * primary key support, create database, create tables, primary key support, primary key
	 * constraints, foreign key constraints. Each generator also caches what it returns, so this
	 * call both returns the SQL text and refills m_cachedSQLStatements.
	 */
	public String getSQLService(Document requestXML) 
	{
		String sqlString = "";
		_loadEOModels(requestXML);
		for (int i=0;i<m_EOModels.count();i++)
		{
			EOModel model = (EOModel)m_EOModels.objectAtIndex(i);
			// Clears the previous entry first, because caching appends and the statements would
			// otherwise be listed twice.
			m_cachedSQLStatements.removeObjectForKey(model.toString());
			sqlString+= getSQLForDropDatabaseService(model,_entityGroupsForSchemaGenerationOptionKey(DropDatabaseKey, model));
			sqlString+= getSQLForDropTableService(model,_entityGroupsForSchemaGenerationOptionKey(DropTablesKey, model));
			sqlString+= getSQLForDropPrimaryKeySupportService(model,_entityGroupsForSchemaGenerationOptionKey(DropPrimaryKeySupportKey, model));
			sqlString+= getSQLForCreateDatabaseService(model,_entityGroupsForSchemaGenerationOptionKey(CreateDatabaseKey, model));
			sqlString+= getSQLForCreateTableService(model,_entityGroupsForSchemaGenerationOptionKey(CreateTablesKey, model));
			sqlString+= getSQLForPrimaryKeySupportService(model,_entityGroupsForSchemaGenerationOptionKey(CreatePrimaryKeySupportKey, model));
			sqlString+= getSQLForPrimaryKeyConstraintService(model,_entityGroupsForSchemaGenerationOptionKey(PrimaryKeyConstraintsKey, model));
			sqlString+= getSQLForForeignKeyConstraintService(model,_entityGroupsForSchemaGenerationOptionKey(ForeignKeyConstraintsKey, model));
		}
		return sqlString;
	}

    /**
     * Uses statements already cached for a model, for example left by an earlier Preview with the
     * same key. Otherwise it regenerates SQL for all models through getSQLService. The cache entry
     * is removed after evaluation, so a second Execute regenerates.
     */
    public void executeSQLService(Document requestXML) 
	{
		_loadEOModels(requestXML);
		for (int i=0;i<m_EOModels.count();i++)
		{
			EOModel model = (EOModel)m_EOModels.objectAtIndex(i);
			NSArray statements = (NSArray)m_cachedSQLStatements.objectForKey(model.toString());
			if (statements==null)
			{
				// getSQLService reloads the models and regenerates statements for every model, so
				// later iterations of this loop find their entries cached.
				getSQLService(requestXML);
				statements = (NSArray)m_cachedSQLStatements.objectForKey(model.toString());
				if (statements==null)
					return;
			}
			_processStatementsForModel(statements, model);
			m_cachedSQLStatements.removeObjectForKey(model.toString());
		}
	}
	
	/**
	 * The entity list only decides whether anything is produced; the statements come from the
	 * adaptor's connection and administrative connection dictionaries. An empty or null list
	 * yields an empty array and caches nothing.
	 */
	protected NSArray dropDatabaseStatements (EOModel model, NSArray entities) 
	{
		if (entities==null || entities.count()<1)
			return new NSArray();
		NSDictionary anEOFStack = getEOFStackForModel(model);
		EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");
		NSArray statements = factory.dropDatabaseStatementsForConnectionDictionary (adaptor.connectionDictionary(), adaptor.administrativeConnectionDictionaryForAdaptor(adaptor));
		_cacheStatementsForModel(statements, model);
		return statements;
	}
	  
	public String getSQLForDropDatabaseService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(dropDatabaseStatements(model, entities));
	}
	
	public void dropDatabaseService (EOModel model, NSArray entities) 
	{
		NSArray statements = dropDatabaseStatements(model, entities);
		_processStatementsForModel(statements, model);
	}

	/**
	 * Returns and caches drop statements for the given entity groups; a null or empty list returns
	 * an empty array without touching the factory or the cache.
	 */
	protected NSArray dropTableStatements (EOModel model, NSArray entities) 
	{
		if (entities!=null && entities.count()>=1)
		{
			NSDictionary anEOFStack = getEOFStackForModel(model);
			EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
			NSArray statements = factory.dropTableStatementsForEntityGroups(entities);
			_cacheStatementsForModel(statements, model);
			return statements;
		}
		else
			return new NSMutableArray();
	}
	  
	public String getSQLForDropTableService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(dropTableStatements(model, entities));
	}
	
	public void dropTableService (EOModel model, NSArray entities) 
	{
		NSArray statements = dropTableStatements(model, entities);
		_processStatementsForModel(statements, model);
	}

	/**
	 * Same guard as dropTableStatements: with no entity groups, nothing is generated or cached.
	 */
	protected NSArray dropPrimaryKeySupportStatements (EOModel model, NSArray entities) 
	{
		if (entities!=null && entities.count()>=1)
		{
			NSDictionary anEOFStack = getEOFStackForModel(model);
			EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
			NSArray statements = factory.dropPrimaryKeySupportStatementsForEntityGroups(entities);
			_cacheStatementsForModel(statements, model);
			return statements;
		}
		return new NSArray();
	}
	
	public String getSQLForDropPrimaryKeySupportService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(dropPrimaryKeySupportStatements(model, entities));
	}

	public void dropPrimaryKeySupportService (EOModel model, NSArray entities) 
	{
		NSArray statements = dropPrimaryKeySupportStatements(model, entities);
		_processStatementsForModel(statements, model);
	}
	
	/**
	 * Like dropDatabaseStatements, this is built from the adaptor's connection dictionaries; the
	 * entity list only gates it.
	 */
	protected NSArray createDatabaseStatements (EOModel model, NSArray entities) 
	{
		if (entities==null || entities.count()<1)
			return new NSArray();
		NSDictionary anEOFStack = getEOFStackForModel(model);
		EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");
		NSArray statements = factory.createDatabaseStatementsForConnectionDictionary (adaptor.connectionDictionary(), adaptor.administrativeConnectionDictionaryForAdaptor(adaptor));
		_cacheStatementsForModel(statements,model);
		return statements;
	}
	  
	public String getSQLForCreateDatabaseService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(createDatabaseStatements(model, entities));
	}
	
	public void createDatabaseService (EOModel model, NSArray entities) 
	{
		NSArray statements = createDatabaseStatements(model, entities);
		_processStatementsForModel(statements,model);
	}
	
	
	/**
	 * Unlike the guarded generators, this passes the groups straight to the factory even when the
	 * list is empty, and always caches the result.
	 */
	protected NSArray createTableStatements (EOModel model, NSArray entities) 
	{
		NSDictionary anEOFStack = getEOFStackForModel(model);
		EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		NSArray statements = factory.createTableStatementsForEntityGroups(entities);
		_cacheStatementsForModel(statements,model);
		return statements;
	}
	  
	public String getSQLForCreateTableService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(createTableStatements(model, entities));
	}
	
	public void createTableService (EOModel model, NSArray entities) 
	{
		_processStatementsForModel(createTableStatements(model,entities),model);
	}
	
	
	/**
	 * Produces primary key support statements only for a non-empty group list; otherwise returns
	 * an empty array and caches nothing.
	 */
	protected NSArray primaryKeySupportStatements (EOModel model, NSArray entities) 
	{
		if (entities!=null && entities.count()>=1)
		{
			NSDictionary anEOFStack = getEOFStackForModel(model);
			EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
			NSArray statements = factory.primaryKeySupportStatementsForEntityGroups(entities);
			_cacheStatementsForModel(statements,model);
			return statements;
		}
		return new NSArray();
	}
	  
	public String getSQLForPrimaryKeySupportService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(primaryKeySupportStatements(model, entities));
	}
	
	public void primaryKeySupportService (EOModel model, NSArray entities) 
	{ 
		_processStatementsForModel(primaryKeySupportStatements(model,entities),model);
	}
	
	
	/**
	 * Also has no empty-list guard; the factory receives whatever list
	 * _entityGroupsForSchemaGenerationOptionKey built.
	 */
	protected NSArray primaryKeyConstraintStatements (EOModel model, NSArray entities) 
	{
		NSDictionary anEOFStack = getEOFStackForModel(model);
		EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
		NSArray statements = factory.primaryKeyConstraintStatementsForEntityGroups(entities);
		_cacheStatementsForModel(statements,model);
		return statements;
	}
	  
	public String getSQLForPrimaryKeyConstraintService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(primaryKeyConstraintStatements(model, entities));
	}
	
	public void primaryKeyConstraintService (EOModel model, NSArray entities) 
	{
		_processStatementsForModel(primaryKeyConstraintStatements(model,entities),model);
	}
	
	
	/**
	 * Builds foreign key constraints from relationships rather than entity groups. It collects the
	 * relationships of the first entity in each group into a set, so a relationship object reached
	 * through two groups is handled once. Then it asks the factory for each relationship's
	 * statements and caches the combined list.
	 */
	protected NSArray foreignKeyConstraintStatements (EOModel model, NSArray entities) 
	{
		if (entities!=null && entities.count()>=1)
		{
			NSMutableArray results = new NSMutableArray();
			NSMutableSet relationships = new NSMutableSet();
			//get a set of all possible relationships
			for (int i=0;i<entities.count();i++)
			{
				NSArray entityGroup = (NSArray)entities.objectAtIndex(i);
				EOEntity entity = (EOEntity)entityGroup.objectAtIndex(0);
				// A null entity is skipped so one unknown name does not stop the rest of the
				// groups.
				if (entity!=null)
				{
					NSArray entityRelationships = entity.relationships();
					if (entityRelationships!=null)
						relationships.addObjectsFromArray(entityRelationships);
				}
			}
			// The order of the resulting statements follows the set's allObjects order, not the
			// order of the entity names.
			NSArray relationshipsAsArray = relationships.allObjects();
			NSDictionary anEOFStack = getEOFStackForModel(model);
			EOSchemaSynchronizationFactory factory = (EOSchemaSynchronizationFactory) anEOFStack.valueForKey("EOSynchronizationFactoryKey");
			for (int i=0;i<relationshipsAsArray.count();i++)
			{
				NSArray statements = factory.foreignKeyConstraintStatementsForRelationship((EORelationship)relationshipsAsArray.objectAtIndex(i));
				results.addObjectsFromArray(statements);
			}
			_cacheStatementsForModel(results,model);
			return results;
		}
		else
			return new NSMutableArray();
	}
	
	public String getSQLForForeignKeyConstraintService (EOModel model, NSArray entities) 
	{
		return sqlStringFromStatements(foreignKeyConstraintStatements(model, entities));
	}
	
	public void foreignKeyConstraintService (EOModel model, NSArray entities) 
	{
		_processStatementsForModel(foreignKeyConstraintStatements(model,entities),model);
	}

	/**
	 * Processes requests one at a time forever. The loop only ends when an exception escapes the
	 * inner handling, for example while fetching a request or writing the response files; that
	 * exception goes to the global log.
	 */
	public void runLoop()
	{
		try
		{
			for (;;)
			{
				File requestFile = _fetchRequest();
				Document requestXML = null;
				Document responseXML = null;
				String anID = null;
				try
				{
					//setup exception logging
					refreshExceptionWriters();
					// Resets per-request state so stack traces and models from the previous
					// request do not leak into this one.
					m_EOModels = new NSMutableArray();
					// On a parse failure this returns null and the next calls throw; both traces
					// land in the request buffer, so the request is answered as Failed.
					requestXML = _documentFromFile(requestFile);
					anID = _getIDFromRequest(requestXML);
					String command = _getCommandFromRequest(requestXML);
					// For a well-formed request the response elements are appended to the request
					// document itself, so requestXML and responseXML are the same object.
					responseXML = _appendResponseStructureToRequest(requestXML);
					if (command.equals("Preview"))
					{
						String sqlString = getSQLService(requestXML);
						//retrieve a handle to the SQLStatement node
						NodeList elts = responseXML.getElementsByTagName("SQLStatement");
						Element sqlElt = (Element)elts.item(0);
						sqlElt.appendChild(responseXML.createTextNode(sqlString));
					}
					else if(command.equals("Execute"))
					{
						executeSQLService(requestXML);
					}
					else
					{
						// A missing or unrecognised command ends up in the trace buffer, which
						// makes the response status Failed.
						throw new Exception("Warning: encountered unknown command: " + command);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(m_exceptionPrintWriter);
					e.printStackTrace();
				}
				finally
				{
					String exceptionString = getExceptionString();
					// If parsing or structure building failed, a bare EOServer document provides
					// the response elements so a response file is still written.
					if (responseXML==null)
						responseXML = _appendResponseStructureToRequest(_standardRequestXMLDocument());
					if (requestXML==null)
						requestXML = responseXML;
					//retrieve a handle on the ExecutionLog node
					NodeList elts = responseXML.getElementsByTagName("ExecutionLog");
					Element exeLogElt = (Element)elts.item(0);
					// The status depends only on whether anything was written to the per-request
					// buffer, including exceptions that earlier code caught and logged.
					if (exceptionString!=null && !exceptionString.equals(""))
					{
						//dump the stack trace in the response EOServerResponse element
						elts = responseXML.getElementsByTagName("EOServerExceptionTrackTrace");
						Element exceptionElt = (Element)elts.item(0);
						if (exceptionElt!=null)
						{
							exceptionElt.appendChild(responseXML.createTextNode(exceptionString));
						}
						//status:failed
						if (exeLogElt!=null)
						{
							exeLogElt.appendChild(responseXML.createTextNode("Failed"));
						}
					}
					else
					{
						//status:OK
						if (exeLogElt!=null)
						{
							exeLogElt.appendChild(responseXML.createTextNode("OK"));
						}
					}
					
					//store the response
					File responseFile = new File(m_EOServerResponsesPath+"/EOServerResponse-"+anID+".xml");
					FileWriter writer = new FileWriter(responseFile);
					XMLSerializer xmlSerializer = new XMLSerializer(writer, new OutputFormat());
					xmlSerializer.serialize(responseXML);
					writer.close();
					// Deleting the request after saving its copy is what stops _fetchRequest from
					// returning the same file again.
					if (exceptionString.equals(""))
					{
						//store the request in the processed request directory
						xmlSerializer = new XMLSerializer (new FileWriter(new File(m_EOServerProcessedRequestsPath+"/EOServerRequest-"+anID+".xml")), new OutputFormat());
						xmlSerializer.serialize (requestXML);
						//delete the request from the incoming request directory
						requestFile.delete();
					}
					else
					{
						//store the request in the bad request directory
						xmlSerializer = new XMLSerializer(new FileWriter(new File(m_EOServerBadRequestsPath+"/EOServerRequest-"+anID+".xml")), new OutputFormat());
						xmlSerializer.serialize(requestXML);
						//delete the request from the incoming request directory
						requestFile.delete();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(m_EOServerExceptionsGlobalWriter);
			e.printStackTrace();
		}
	}
    
    /**
     * Joins the statement texts with a ";" after each and no other separator, e.g. statements A
     * and B give "A;B;"; null gives "".
     */
    private String sqlStringFromStatements (NSArray statements)
    {
        String sqlString = "";
		if (statements!=null)
		{
			for (int i=0;i<statements.count();i++)
			{
				sqlString+= ((EOSQLExpression)statements.objectAtIndex(i)).statement() + ";";
			}
		}
        return sqlString;
    }
	
	/**
	 * Appends to the model's cached list, creating it on first use, so repeated calls for one
	 * model build up a single ordered list; the cast holds because only this method stores
	 * entries.
	 */
	protected void _cacheStatementsForModel (NSArray statements, EOModel model)
	{
		NSMutableArray cachedStatements = (NSMutableArray)m_cachedSQLStatements.objectForKey(model.toString());
		
		if (cachedStatements==null)
		{
			cachedStatements = new NSMutableArray();
			m_cachedSQLStatements.setObjectForKey(cachedStatements,model.toString());
		}		
		cachedStatements.addObjectsFromArray(statements);
	}
	
	/**
	 * Evaluates statements in list order on the model's cached channel; if one evaluation throws,
	 * the later statements are not evaluated.
	 */
	protected void _processStatementsForModel (NSArray statements, EOModel model)
	{
		if (statements==null || model==null)
			return;
		NSDictionary anEOFStack = getEOFStackForModel(model);

		EOAdaptorChannel channel = (EOAdaptorChannel) anEOFStack.objectForKey("EOAdaptorChannelKey");
		//open the channel if need be
		if (!channel.isOpen())
			channel.openChannel();
		//evaluate the statement
		for (int i=0;i<statements.count();i++)
			channel.evaluateExpression((EOSQLExpression)statements.objectAtIndex(i));
	}
	
	/**
	 * Builds the stack once per model key: model, JDBC adaptor, its plug-in, the plug-in's
	 * synchronization factory, an adaptor context and a channel from that context. Option entity
	 * lists are later stored in the same dictionary under the option keys.
	 */
	private NSDictionary getEOFStackForModel(EOModel model)
	{
		NSDictionary anEOFStack = (NSDictionary)m_managedEOFStacks.objectForKey(model.toString());
		if (anEOFStack==null)
		{
			anEOFStack = new NSMutableDictionary();
			anEOFStack.takeValueForKey(model,"EOModelKey");
			EOAdaptor eoadaptor = EOAdaptor.adaptorWithModel(model);
			anEOFStack.takeValueForKey(eoadaptor,"EOAdaptorKey");
			// Only JDBC adaptors are handled; any other adaptor class makes this cast throw
			// ClassCastException.
			JDBCPlugIn plugin = ((JDBCAdaptor) eoadaptor).plugIn();
			anEOFStack.takeValueForKey(plugin,"EOPluginKey");
			anEOFStack.takeValueForKey(plugin.createSynchronizationFactory(),"EOSynchronizationFactoryKey");
			EOAdaptorContext eoadaptorContext = eoadaptor.createAdaptorContext();
			anEOFStack.takeValueForKey(eoadaptorContext,"EOAdaptorContextKey");
			EOAdaptorChannel eoadaptorChannel = eoadaptorContext.createAdaptorChannel();
			anEOFStack.takeValueForKey(eoadaptorChannel,"EOAdaptorChannelKey");
			m_managedEOFStacks.takeValueForKey(anEOFStack,model.toString());
		}
		return anEOFStack;
	}

	/**
	 * Blocks until a file named EOServerRequest*.xml exists in the requests directory and returns
	 * the first match in listFiles order, which the platform does not define. listFiles returns
	 * null when the directory is missing, and the resulting exception ends runLoop.
	 */
	protected File _fetchRequest()
	{
		File requestDirectory = new File(m_EOServerRequestsPath);
		File[] files;
		while (true)
		{
			if ((files=requestDirectory.listFiles()).length>0)
			{
				for (int i=0;i<files.length;i++)
				{
					File requestFile = files[i];
					String filename = requestFile.getName();
					if (filename.startsWith("EOServerRequest") && filename.endsWith(".xml"))
						return requestFile;
				}
			}
			//no request found, poll every 2 seconds
			try
			{
				Thread.sleep(2000L);
			}
			catch (Exception e)
			{
				e.printStackTrace(m_EOServerExceptionsGlobalWriter);
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Loads one EOModel per EOModel element's url attribute and then its schema options. A
	 * malformed URL is recorded in the request buffer, which makes the request fail, and the
	 * remaining models still load.
	 */
	protected void _loadEOModels(Document requestXML)
	{
		m_EOModels = new NSMutableArray();
		NodeList modelNodes = requestXML.getElementsByTagName("EOModel");
		for (int i=0;i<modelNodes.getLength();i++)
		{
			Element modelNode = (Element)modelNodes.item(i);
			String urlString = modelNode.getAttribute("url");
			try
			{
				URL modelURL = new URL(urlString);
				EOModel model = new EOModel(modelURL);
				//cache the model
				m_EOModels.addObject(model);
				//retrieve an plist file in the model directory with the options
				_loadSQLSchemaGenerationOptionsForModel(model);
			}
			catch(MalformedURLException mue)
			{ 
				mue.printStackTrace(m_exceptionPrintWriter);
				mue.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies each plist key into the model's EOF stack. For example, {createTables = (Person,
	 * Address);} stores that two-name array under "createTables". The stack is cached, so a key
	 * left out of a later plist keeps its earlier value. A missing file gives an empty dictionary
	 * and a logged trace.
	 */
	protected void _loadSQLSchemaGenerationOptionsForModel(EOModel model)
	{
        String optionsPath = model.path() + "/EOSchemaGenerationOptions.plist";
        NSDictionary options = _dictionaryFromFile(optionsPath);
        NSMutableDictionary anEOFStack = (NSMutableDictionary)getEOFStackForModel(model);
        NSArray optionKeys = options.allKeys();
		for (int i=0;i<optionKeys.count();i++)
        {
            String key = (String)optionKeys.objectAtIndex(i);
            NSArray entityNameArray = (NSArray)options.objectForKey(key);
            anEOFStack.takeValueForKey(entityNameArray,key);
        }
    }
    
    /**
     * Wraps each entity name into a one-element group, e.g. (Person, Address) becomes ((Person),
     * (Address)). The result is never null, only empty when the option is absent.
     */
    protected NSArray _entityGroupsForSchemaGenerationOptionKey (String optionKey, EOModel model)
    {        
        NSDictionary anEOFStack = getEOFStackForModel(model);
        NSArray entityNameArray = (NSArray)anEOFStack.valueForKey(optionKey);
        NSMutableArray entityGroups = new NSMutableArray();
        if (entityNameArray!=null)
        {
            for (int i=0;i<entityNameArray.count();i++)
            {
                NSMutableArray entityGroup = new NSMutableArray();
                entityGroup.addObject(entityNamed((String)entityNameArray.objectAtIndex(i),model));
                entityGroups.addObject(entityGroup);
            }
        }
        return entityGroups;
    }
    
	/**
	 * Appends an EOServerResponse element holding SQLStatement, ExecutionLog and
	 * EOServerExceptionTrackTrace under the first EOServer element. When there is no EOServer
	 * element, it builds the structure on a fresh bare document and then throws, so the caller
	 * never receives that document.
	 */
	private Document _appendResponseStructureToRequest(Document requestXML) throws Exception
	{
		//determine what is coming in
		boolean isValidRequestXML = true;
		NodeList elts = requestXML.getElementsByTagName("EOServer");
		Element serverElt = (Element)elts.item(0);
		if (serverElt==null)
		{
			//create a bare XML
			requestXML = _standardRequestXMLDocument();
			serverElt = requestXML.getDocumentElement();
			isValidRequestXML = false;
		}
		Element responseElt = requestXML.createElement("EOServerResponse");
		serverElt.appendChild(responseElt);
		Element sqlElt = requestXML.createElement("SQLStatement");//placeholder for the SQL generation service to write the SQL statements
		responseElt.appendChild(sqlElt);
		Element exeLogElt = requestXML.createElement("ExecutionLog");//contains the word 'Failed' or 'OK'
		responseElt.appendChild(exeLogElt);
		Element stackTraceElt = requestXML.createElement("EOServerExceptionTrackTrace");//contains the exception stack trace from failed requests
		responseElt.appendChild(stackTraceElt);
		if (!isValidRequestXML)
			throw new Exception("Encountered a malformed XML in the EOServerRequest!");
		return requestXML;
	}
	
	private void moveFileToLocation(File aFile, String aPath)
	{
		File dir = new File(aPath);
		aFile.renameTo(dir);
	}
	
	/**
	 * Reads the command attribute of the first EOServerRequest element; without that element the
	 * result is "", and under DOM an absent attribute also gives "".
	 */
	protected String _getCommandFromRequest(Document requestXML)
	{
		String command = "";
		NodeList elts = requestXML.getElementsByTagName("EOServerRequest");
		Element requestElt = (Element)elts.item(0);
		if (requestElt!=null)
		{
			command = requestElt.getAttribute("command");
		}
		return command;
	}
	
	/**
	 * Same lookup as the command, for the id attribute used in response and archive file names.
	 */
	protected String _getIDFromRequest(Document requestXML)
	{
		String ID = "";
		NodeList elts = requestXML.getElementsByTagName("EOServerRequest");
		Element requestElt = (Element)elts.item(0);
		if (requestElt!=null)
		{
			ID = requestElt.getAttribute("id");
		}
		return ID;
	}
	
	/**
	 * Creates a document whose only node is an EOServer root; it returns null if the parser cannot
	 * be configured.
	 */
	protected Document _standardRequestXMLDocument()
	{
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();	
			doc = builder.newDocument();
			Element servElt = doc.createElement("EOServer");
			doc.appendChild(servElt);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace(m_EOServerExceptionsGlobalWriter);
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Parses a request with external general and parameter entities turned off; any failure is
	 * recorded in the per-request buffer and null is returned.
	 */
	protected Document _documentFromFile (File requestFile)
	{
		Document doc = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//do not resolve external entities in request files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(requestFile);
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace(m_exceptionPrintWriter);
			pce.printStackTrace();
		}
		catch (SAXException se)
		{
			se.printStackTrace(m_exceptionPrintWriter);
			se.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace(m_exceptionPrintWriter);
			ioe.printStackTrace();
		}
		
		return doc;
	}
	
	/**
	 * Reads the file line by line and joins the lines without separators before parsing them as a
	 * property list. Read failures are recorded in the request buffer and give an empty
	 * dictionary.
	 */
	protected NSDictionary _dictionaryFromFile(String filePath)
	{
		try
		{
			BufferedReader plistReader = new BufferedReader(new FileReader(filePath));
			StringBuffer content = new StringBuffer();
			String buffer;
			while ((buffer=plistReader.readLine())!=null)
				content.append(buffer);
			plistReader.close();
			return NSPropertyListSerialization.dictionaryForString(content.toString());
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace(m_exceptionPrintWriter);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace(m_exceptionPrintWriter);
			e.printStackTrace();
		}
		return new NSDictionary();
	}
	
	/**
	 * Returns everything logged since the last refreshExceptionWriters call; "" means no exception
	 * was recorded.
	 */
	protected String getExceptionString()
	{
		if (m_exceptionPrintWriter!=null && m_exceptionStringWriter!=null)
		{
			m_exceptionPrintWriter.flush();
			m_exceptionStringWriter.flush();
			return m_exceptionStringWriter.toString();
		}
		else
			return "";
	}
	
	protected void refreshExceptionWriters()
	{
		m_exceptionStringWriter = new StringWriter();
		m_exceptionPrintWriter = new PrintWriter(m_exceptionStringWriter, true);
	}
	
	/**
	 * Starts a server on the default workspace; runLoop only returns after an exception ends its
	 * loop.
	 */
	public static void main (String[] args)
	{
		try
		{
			EOServer serv = new EOServer();
			serv.runLoop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the connection dictionary of the model's cached adaptor, building the stack if
	 * needed; a JDBCAdaptorException is recorded in the request buffer and gives false.
	 */
	public boolean validateConnectionForModel (EOModel model)
	{
		try
		{
			NSDictionary anEOFStack = getEOFStackForModel(model);
			EOAdaptor adaptor = (EOAdaptor) anEOFStack.valueForKey("EOAdaptorKey");
			adaptor.assertConnectionDictionaryIsValid();
			return true;
		}
		catch (JDBCAdaptorException e)
		{
			e.printStackTrace(m_exceptionPrintWriter);
			e.printStackTrace();
		}
		return false;
	}
}
