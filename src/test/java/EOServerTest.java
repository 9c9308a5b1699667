/*
 * Tests EOServer end to end against an H2 database kept in a per-test temporary workspace. Most
 * tests copy examples/Library.eomodeld into that workspace, pointing its connection URL at the
 * workspace's database. They then start runLoop on a daemon thread, drop request files into
 * EOServerRequests, and poll EOServerResponses for the answer, checking the database through JDBC.
 * Other tests call EOServer's schema methods, validateConnectionForModel or the web service that
 * Application registers directly. The system log always goes to the fixed /tmp/EOServerWorkspace
 * folder, which is made once before all tests.
 */
import com.webobjects.appserver.WOWebServiceRegistrar;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.foundation.NSArray;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EOServerTest
{
	/**
	 * The SQL that Preview should give for the example model: tables, then sequences, primary keys
	 * and the foreign key, with no separator between statements; a Preview test checks it
	 * verbatim.
	 */
	static final String LibrarySQL = "CREATE TABLE AUTHOR (AUTHOR_ID INTEGER NOT NULL, NAME VARCHAR(100) NOT NULL, BORN DATE);"
		+ "CREATE TABLE BOOK (BOOK_ID INTEGER NOT NULL, TITLE VARCHAR(200) NOT NULL, PRICE DECIMAL(10,2), AUTHOR_ID INTEGER NOT NULL);"
		+ "CREATE SEQUENCE AUTHOR_SEQ;CREATE SEQUENCE BOOK_SEQ;"
		+ "ALTER TABLE AUTHOR ADD PRIMARY KEY (AUTHOR_ID);ALTER TABLE BOOK ADD PRIMARY KEY (BOOK_ID);"
		+ "ALTER TABLE BOOK ADD CONSTRAINT BOOK_author_FK FOREIGN KEY (AUTHOR_ID) REFERENCES AUTHOR (AUTHOR_ID);";

	/**
	 * A new folder for each test, holding model copies, the H2 files and the four request folders.
	 */
	@TempDir
	Path m_workspace;

	@BeforeAll
	static void makeDefaultWorkspace() throws IOException
	{
		//the constructor opens its system log there
		Files.createDirectories(Path.of("/tmp/EOServerWorkspace"));
	}

	//a copy of the example model, pointed at the database url
	Path copyModel(String folder, String url) throws IOException
	{
		Path model = Files.createDirectories(m_workspace.resolve(folder));
		// Files.list is not recursive, so only the top-level entries of the model folder are
		// copied.
		try (Stream<Path> files = Files.list(Path.of("examples/Library.eomodeld")))
		{
			for (Path file : files.toList())
				Files.copy(file, model.resolve(file.getFileName()));
		}
		Path index = model.resolve("index.eomodeld");
		// If the example's index.eomodeld holds another URL, replace changes nothing and the copy
		// keeps its original database.
		Files.writeString(index, Files.readString(index).replace("jdbc:h2:/tmp/EOServerWorkspace/Library", url));
		return model;
	}

	String databaseURL()
	{
		// The same URL is given to the copied model, so query reads what the server wrote.
		return "jdbc:h2:" + m_workspace.resolve("Library");
	}

	List<String> query(String sql) throws SQLException
	{
		List<String> rows = new ArrayList<String>();
		// A new connection for each call, closed along with its result set by the try block.
		try (Connection connection = DriverManager.getConnection(databaseURL(), "sa", ""); ResultSet result = connection.createStatement().executeQuery(sql))
		{
			// Only the first column of each row is kept, as text.
			while (result.next())
				rows.add(result.getString(1));
		}
		return rows;
	}

	static String modelRequest(String command, String id, String url)
	{
		// The arguments are put in without XML escaping, so they must hold no quote, ampersand or
		// less-than sign.
		return "<EOServer><EOServerRequest command=\"" + command + "\" id=\"" + id + "\"><EOModel url=\"" + url + "\"/></EOServerRequest></EOServer>";
	}

	static Document document(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	//runLoop on a daemon thread over the temporary workspace
	void startServer() throws IOException
	{
		// runLoop works in these four subfolders, so they must exist before it starts.
		for (String folder : new String[] {"EOServerRequests", "EOServerBadRequests", "EOServerProcessedRequests", "EOServerResponses"})
			Files.createDirectories(m_workspace.resolve(folder));
		EOServer server = new EOServer();
		server.setEOServerWorkspacePath(m_workspace.toString());
		Thread loop = new Thread(server::runLoop);
		// A daemon thread, so a loop that never returns does not keep the JVM alive after the
		// tests.
		loop.setDaemon(true);
		loop.start();
	}

	void request(String name, String xml) throws IOException
	{
		// Writing outside the folder and then moving the file in means the server sees the request
		// only once it is fully written.
		Path file = Files.writeString(m_workspace.resolve(name), xml);
		Files.move(file, m_workspace.resolve("EOServerRequests").resolve(name));
	}

	//the response, once every request has left EOServerRequests
	String response(String id) throws Exception
	{
		Path file = m_workspace.resolve("EOServerResponses/EOServerResponse-" + id + ".xml");
		// Up to 300 polls 100 ms apart, about 30 seconds in all.
		for (int i=0;i<300;i++)
		{
			String xml = Files.exists(file) ? Files.readString(file) : "";
			// A file without the closing tag is still being written; an empty requests folder
			// means every request has been moved to EOServerProcessedRequests or
			// EOServerBadRequests.
			if (xml.endsWith("</EOServer>") && m_workspace.resolve("EOServerRequests").toFile().list().length==0)
				return xml;
			Thread.sleep(100);
		}
		throw new AssertionError("no response " + id);
	}

	@Test
	void previewAnswersTheSchemaSQL() throws Exception
	{
		copyModel("Library.eomodeld", databaseURL());
		startServer();
		// toUri gives an absolute file: URL.
		request("EOServerRequest-1.xml", modelRequest("Preview", "1", m_workspace.resolve("Library.eomodeld").toUri().toString()));
		assertTrue(response("1").contains("<SQLStatement>" + LibrarySQL + "</SQLStatement><ExecutionLog>OK</ExecutionLog>"));
		assertTrue(Files.exists(m_workspace.resolve("EOServerProcessedRequests/EOServerRequest-1.xml")));
	}

	@Test
	void executeWithoutPreviewCreatesTheSchemaOnce() throws Exception
	{
		copyModel("Library.eomodeld", databaseURL());
		startServer();
		request("EOServerRequest-2.xml", modelRequest("Execute", "2", m_workspace.resolve("Library.eomodeld").toUri().toString()));
		assertTrue(response("2").contains("<ExecutionLog>OK</ExecutionLog>"));
		// ORDER BY 1 sorts "BOOK FOREIGN KEY" before "BOOK PRIMARY KEY"; exactly one of each
		// constraint shows the schema was built once.
		assertEquals(List.of("AUTHOR PRIMARY KEY", "BOOK FOREIGN KEY", "BOOK PRIMARY KEY"), query("SELECT TABLE_NAME || ' ' || CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS ORDER BY 1"));
		assertEquals(List.of("AUTHOR_SEQ", "BOOK_SEQ"), query("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES ORDER BY 1"));
	}

	@Test
	void aSchemaStepRunsOnItsOwnAndSkipsNamesTheModelLacks() throws Exception
	{
		Path model = copyModel("Library.eomodeld", databaseURL());
		// Publisher is not an entity of the model, so only Author should be built.
		Files.writeString(model.resolve("EOSchemaGenerationOptions.plist"), "{\n\tcreateTables = (Publisher, Author);\n}\n");
		EOServer server = new EOServer();
		// Loads the request's model without the loop; m_EOModels then holds it at index 0.
		server._loadEOModels(document(modelRequest("Preview", "3", model.toUri().toString())));
		EOModel eomodel = (EOModel)server.m_EOModels.objectAtIndex(0);
		NSArray entityGroups = server._entityGroupsForSchemaGenerationOptionKey(EOServer.CreateTablesKey, eomodel);
		assertEquals("CREATE TABLE AUTHOR (AUTHOR_ID INTEGER NOT NULL, NAME VARCHAR(100) NOT NULL, BORN DATE);", server.getSQLForCreateTableService(eomodel, entityGroups));
		server.createTableService(eomodel, entityGroups);
		// Only AUTHOR exists in the PUBLIC schema, so createTableService built that one table and
		// nothing for Publisher.
		assertEquals(List.of("AUTHOR"), query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"));
	}

	@Test
	void validateConnectionForModelAnswersWhetherTheDatabaseIsReached() throws Exception
	{
		EOServer server = new EOServer();
		Path reached = copyModel("Library.eomodeld", databaseURL());
		// IFEXISTS=TRUE makes H2 refuse to create the missing database, so this model cannot
		// connect.
		Path unreached = copyModel("Unreached.eomodeld", "jdbc:h2:" + m_workspace.resolve("missing") + ";IFEXISTS=TRUE");
		assertTrue(server.validateConnectionForModel(new EOModel(reached.toUri().toURL())));
		assertFalse(server.validateConnectionForModel(new EOModel(unreached.toUri().toURL())));
	}

	@Test
	void badRequestsAreAnsweredFailedAndMovedAsideAndTheServerGoesOn() throws Exception
	{
		String url = copyModel("Library.eomodeld", databaseURL()).toUri().toString();
		// A second model without its options plist, to answer the nooptions request.
		Files.delete(copyModel("NoOptions.eomodeld", databaseURL()).resolve("EOSchemaGenerationOptions.plist"));
		startServer();
		request("EOServerRequest-a.xml", modelRequest("Drop", "drop", url));
		// The root element is not EOServer.
		request("EOServerRequest-b.xml", "<Other><EOServerRequest command=\"Preview\" id=\"noserver\"/></Other>");
		// No id can be read from this file, so its response and its moved file are named with
		// "null".
		request("EOServerRequest-c.xml", "not XML");
		// A relative path with no scheme, which fails as a URL.
		request("EOServerRequest-d.xml", modelRequest("Preview", "nourl", "Library.eomodeld"));
		request("EOServerRequest-e.xml", modelRequest("Preview", "nomodel", m_workspace.resolve("Missing.eomodeld").toUri().toString()));
		request("EOServerRequest-f.xml", modelRequest("Preview", "nooptions", m_workspace.resolve("NoOptions.eomodeld").toUri().toString()));
		request("EOServerRequest-g.xml", modelRequest("Preview", "good", url));
		// Each pair is a response id and a text that its failed response must contain.
		String[][] failures = {{"drop", "encountered unknown command: Drop"}, {"noserver", "Encountered a malformed XML in the EOServerRequest!"},
			{"null", "SAXParseException"}, {"nourl", "MalformedURLException"}, {"nomodel", "Missing.eomodeld"}, {"nooptions", "NoOptions.eomodeld/EOSchemaGenerationOptions.plist"}};
		for (String[] failure : failures)
		{
			String response = response(failure[0]);
			assertTrue(response.contains("<ExecutionLog>Failed</ExecutionLog>") && response.contains(failure[1]), response);
		}
		// The good request, sent after every bad one, is still answered, so the server kept going.
		assertTrue(response("good").contains("<ExecutionLog>OK</ExecutionLog>"));
		for (String[] failure : failures)
			assertTrue(Files.exists(m_workspace.resolve("EOServerBadRequests/EOServerRequest-" + failure[0] + ".xml")));
	}

	@Test
	void aServerThatStopsWritesWhyInItsSystemLog() throws Exception
	{
		EOServer server = new EOServer();
		// The workspace lacks the request folders, so runLoop stops; join waits for that, and the
		// test would hang if it never returned.
		server.setEOServerWorkspacePath(m_workspace.resolve("NoWorkspace").toString());
		Thread loop = new Thread(server::runLoop);
		loop.start();
		loop.join();
		// The system log is at the fixed /tmp path made by makeDefaultWorkspace, not in the
		// temporary workspace.
		assertTrue(Files.readString(Path.of("/tmp/EOServerWorkspace/EOServerSystemLog.txt")).contains("NullPointerException"));
	}

	@Test
	void theRegisteredWebServiceAnswersGetSQLService() throws Exception
	{
		// Constructing Application registers EOServerWebServices, which the next line reads back
		// from the registrar.
		new Application();
		Class service = WOWebServiceRegistrar.registeredWebService("EOServerWebServices");
		// The relative file: URL resolves against the working directory; the method is called by
		// reflection on a new instance of the service.
		Object sql = service.getMethod("getSQLService", Document.class).invoke(service.getConstructor().newInstance(), document(modelRequest("Preview", "5", "file:examples/Library.eomodeld")));
		assertTrue(((String)sql).startsWith("CREATE TABLE AUTHOR (AUTHOR_ID INTEGER NOT NULL, NAME VARCHAR(100) NOT NULL, BORN DATE);CREATE TABLE BOOK ("), (String)sql);
	}
}
