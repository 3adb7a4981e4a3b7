/*
 * Keeps a static catalog of database descriptions keyed by pool alias and pages through table rows
 * over pooled JDBC connections. The static block registers the BIO_FULLTEXT and WORLD databases
 * and then gives every table that has no columns a "*" column. Each instance reads
 * build.properties to find a configuration path and builds a pool manager from sqldb.xml there.
 * Callers set a pool alias and a table name, then call browseTable, which borrows a connection,
 * finds the table and hands the work to Table.browse.
 */
package edu.aldavex.jdbc;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DataBrowser {
	/**
	 * A TreeMap keyed by pool alias, so iteration runs in alias order; it is shared by all
	 * instances and handed out directly by getDatabases.
	 */
	private static Map s_databases;

	static
	{
		s_databases = new TreeMap();
		// MYSQL_TYPE and DB2_TYPE are compile-time constants, so the builders can use them here
		// even though they are declared further down.
		createBioFullTextDatabases();
		createWorldDatabase();	
		// make sure that all the tables have at least one field (*)
		Iterator databaseItr = s_databases.entrySet().iterator();
		while (databaseItr.hasNext()) 
		{
            Map.Entry dbEntry = (Map.Entry)databaseItr.next();
            Database dbTemp = (Database)dbEntry.getValue();
            
            Map tables = dbTemp.getTables();
            Iterator tableItr = tables.entrySet().iterator();
    		while (tableItr.hasNext()) 
    		{
                Map.Entry tableEntry = (Map.Entry)tableItr.next();
                Table tableTemp = (Table)tableEntry.getValue();
                
                int numCols = tableTemp.getColumnCount();
                // A table with no columns gets "*", so its select list is never empty.
                if (numCols == 0)
                {
                	tableTemp.addColumn(new Column("*",null));
                }
    		}
		}
	}
	
	private static void createBioFullTextDatabases()
	{
		Database db = createBioFullTextDatabase("BIO_FULLTEXT", "bio fulltext database");
		// Keyed by pool alias; putting a second database with the same alias replaces the first.
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createBioFullTextDatabase(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table fulltext = new Table("medline_fulltext","Medline Fulltext");
		Table sections = new Table("medline_sections","Medline Sections");
		Table keyphrases = new Table("medline_keyphrases","Medline Keyphrases");
		Table citation = new Table("medline_citation","Medline Citation");
		Table author = new Table("medline_author","Medline Author");
		Table refs = new Table("medline_references","Medline Reference");
		
		db.addTable(fulltext);
		db.addTable(sections);
		db.addTable(keyphrases);
		db.addTable(citation);
		db.addTable(author);
		db.addTable(refs);
		
		return db;
	}
	
	private static void createWebbaseDatabases()
	{
		Database db = createWebbase("WEBBASE", "Webbase database");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createWebbase(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table sites = new Table("Sites","Sites");
		db.addTable(sites);
		
		return db;
	}
	
	private static void createWorldDatabase()
	{
		Database db = createWorld("WORLD", "World database");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createWorld(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table city = new Table("City","City");
		Table country = new Table("Country","Country");
		Table language = new Table("CountryLanguage","Language");
		
		db.addTable(city);
		db.addTable(country);
		db.addTable(language);
		
		return db;
	}

	private static void createMedlineDatabases()
	{
		Database db = createMedline("medline", "Medline database");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createMedline(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table multiMap = new Table("MULTIMAP","MULTIMAP");
		Table uniMap = new Table("UNIMAP","UNIMAP");
		db.addTable(multiMap);
		db.addTable(uniMap);
		
		return db;
	}

	private static void createSHSDatabases()
	{
		Database db = createSHS("SHS_PRIMARY", "Web Citation Index database in PRIMARY");
		s_databases.put(db.getPoolAlias(),db);
		// Each call builds a separate Database, so the two aliases get identical but independent
		// table sets.
		db = createSHS("SHS_INT", "SHS database in INTEGRATION");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createSHS(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table searches = new Table("searches","Searches");
		Table sets = new Table("sets","Sets");
		db.addTable(searches);
		db.addTable(sets);
		
		return db;
	}

	private static void createWCIDatabases()
	{
		Database db = createWCI("WCI_PRIMARY", "Web Citation Index database in PRIMARY");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createWCI(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, DB2_TYPE);
		
		Table document = new Table("ISIKM.document","Document");
		Table author = new Table("ISIKM.author","Author");
		Table citation = new Table("ISIKM.citation","Citation");
		Table discipline = new Table("ISIKM.discipline","Discipline");
		Table document_abstract = new Table("ISIKM.document_abstract","Document Abstract");
		Table document_author_xref = new Table("ISIKM.document_author_xref","Document Author XREF");
		Table document_site_xref = new Table("ISIKM.document_site_xref","Document Site XREF");
		Table document_discipline_xref = new Table("ISIKM.document_discipline_xref","Document Disclipline XREF");
		Table document_citation_xref = new Table("ISIKM.document_citation_xref","Document Citation XREF");
		Table locking_table = new Table("ISIKM.locking_table","Locking Table");
		Table rule_doc_map = new Table("ISIKM.rule_doc_map","Rule Doc Map");
		Table site = new Table("ISIKM.Site","Site");
		Table site_discipline_xref = new Table("ISIKM.site_discipline_xref","Site Disclipine XREF");
		Table site_oai_url = new Table("ISIKM.site_oai_url","Site OAI URL");
		Table site_parserule = new Table("ISIKM.site_parserule","Site Parse Rule");
		Table site_discipline_xref_labelled = new Table("ISIKM.site_discipline_xref","Site Discipline XREF");
		db.addTable(document);
		db.addTable(author);
		db.addTable(citation);
		db.addTable(discipline);
		db.addTable(document_abstract);
		db.addTable(document_author_xref);
		db.addTable(document_site_xref);
		db.addTable(document_discipline_xref);
		db.addTable(document_citation_xref);
		db.addTable(locking_table);
		db.addTable(rule_doc_map);
		db.addTable(site);
		db.addTable(site_discipline_xref);
		db.addTable(site_oai_url);
		db.addTable(site_parserule);
		db.addTable(site_discipline_xref_labelled);

		// The leading and trailing spaces let these fragments be joined to a column list without
		// further spacing.
		String WCI_Site_Doc_Map_view_from = " FROM ISIKM.site s, ISIKM.document_site_xref x, ISIKM.document d ";
		String WCI_Site_Doc_Map_view_where = " WHERE s.site_id = x.site_id AND x.did = d.did ";
		Column[] columns = new Column[12];
		columns[0] = new Column("s.SITE_ID",null);
		columns[1] = new Column("s.WEBBASE_ID",null);
		columns[2] = new Column("s.SITE_URL",null);
		columns[3] = new Column("s.REPOSITORY",null);
		// The alias names the result column "Site_Last_Mod_Date" instead of LAST_MOD_DATE.
		columns[4] = new Column("s.LAST_MOD_DATE","Site_Last_Mod_Date");
		columns[5] = new Column("d.DID",null);
		columns[6] = new Column("d.DOC_URL",null);
		columns[7] = new Column("d.SOURCE",null);
		columns[8] = new Column("d.EXPORTED",null);
		columns[9] = new Column("d.FROM_METADATA",null);
		columns[10] = new Column("d.HIDE",null);
		columns[11] = new Column("d.MOD_DATE","Doc_Mod_Date");
		try
		{
			View view = new View("VIEW - Site Document", "VIEW - Site Document", columns, WCI_Site_Doc_Map_view_from, WCI_Site_Doc_Map_view_where);
			db.addTable(view);
		}
		catch (Exception e)
		{}
			
		return db;
	}

	private static void createJCRDatabases()
	{
		Database db = createJCR("JCR_PRIMARY", "JCR database in PRIMARY");
		s_databases.put(db.getPoolAlias(),db);
		db = createJCR("JCR_INT", "JCR database in INTEGRATION");
		s_databases.put(db.getPoolAlias(),db);
		db = createJCR("JCR_TEST", "JCR database in TEST");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createJCR(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table master = new Table("journal_master_social_2002","Journal Master Social 2002");
		Table counts = new Table("journal_counts_social_2002","Journal Counts Social 2002");
		Table publishers = new Table("publishers_social_2002","Publishers Social 2002");
		db.addTable(master);
		db.addTable(counts);
		db.addTable(publishers);
			
		return db;
	}

	private static void createJURDatabases()
	{
		Database db = createJUR("JUR_PRIMARY", "Journal Use Reporting database in PRIMARY");
		s_databases.put(db.getPoolAlias(),db);
		db = createJUR("JUR_INT", "Journal Use Reporting database in INTEGRATION");
		s_databases.put(db.getPoolAlias(),db);
		// The third entry is registered under the alias "JUR".
		db = createJUR("JUR", "Journal Use Reporting database in TEST");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createJUR(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table profile = new Table("profile_journal_results","Profile Journal Results");
		Table master = new Table("master_journal_current","Master Journal Current");
		Table configuration = new Table("configuration","Configuration");
		Table counts = new Table("data_update_dates","Data Update Dates");
		Table provider_journal = new Table("provider_journals","Provider Journals");
		Table provider_date = new Table("provider_dates","Provider Dates");
		Table profile_article = new Table("profile_journal_articles","Profile Journal Articles");
		Table profile_age = new Table("profile_cited_age_results","Profile Cited Age Results");
		Table customer = new Table("customer_journals","Customer Journals");
		db.addTable(configuration);
		db.addTable(customer);
		db.addTable(counts);
		db.addTable(master);
		db.addTable(profile_age);
		db.addTable(profile_article);
		db.addTable(profile);
		db.addTable(provider_date);
		db.addTable(provider_journal);
			
		return db;
	}
	
	private static void createJUUDatabases()
	{
		Database db = createJUU("JUU_PRIMARY", "Journal Upload database in PRIMARY");
		s_databases.put(db.getPoolAlias(),db);
		db = createJUU("JUU_INT", "Journal Upload database in INTEGRATION");
		s_databases.put(db.getPoolAlias(),db);
	}
	private static Database createJUU(String poolAlias, String description)
	{
		Database db = new Database(poolAlias,description, MYSQL_TYPE);
		Table customer = new Table("Customer","Customer");
		Table include = new Table("Include","Include");
		Table subscribe = new Table("Subscribe","Subscribe");
		Table provider = new Table("Provider","Provider");
		Table journal = new Table("Journal","Journal");
		Table usage_datum = new Table("Usage_datum","Usage Datum");
		Table upload_file = new Table("Upload_file","Upload Events");

		String Subscribe_view_from = " FROM Subscribe s, Customer c, Provider p ";
		String Subscribe_view_where = " WHERE s.cust_id = c.cust_id AND s.provider_id = p.provider_id ";
		Column[] columns = new Column[8];
		columns[0] = new Column("s.cust_id",null);
		columns[1] = new Column("c.cust_name",null);
		columns[2] = new Column("s.provider_id",null);
		columns[3] = new Column("p.provider_name",null);
		columns[4] = new Column("s.journal_id",null);
		columns[5] = new Column("s.holdings_status",null);
		columns[6] = new Column("s.isi_flag",null);
		columns[7] = new Column("s.jtitle_display",null);
		// As with the other views, a failure here only leaves the view out, and the remaining
		// tables are still added.
		try
		{
			View view = new View("VIEW - Subscribe", "VIEW - Subscribe", columns, Subscribe_view_from, Subscribe_view_where);
			db.addTable(view);
		}
		catch (Exception e)
		{}
			
		String Usage_Datum_view_from = " FROM Usage_datum u, Customer c, Provider p ";
		String Usage_Datum_view_where = " WHERE u.cust_id = c.cust_id AND u.provider_id = p.provider_id ";
		Column[] columns2 = new Column[8];
		columns2[0] = new Column("u.cust_id",null);
		columns2[1] = new Column("c.cust_name",null);
		columns2[2] = new Column("u.provider_id",null);
		columns2[3] = new Column("p.provider_name",null);
		columns2[4] = new Column("u.journal_id",null);
		columns2[5] = new Column("u.date",null);
		columns2[6] = new Column("u.count",null);
		columns2[7] = new Column("u.ex_state",null);
		try
		{
			View view2 = new View("VIEW - Usage_Datum", "VIEW - Usage_Datum", columns2, Usage_Datum_view_from, Usage_Datum_view_where);
			db.addTable(view2);
		}
		catch (Exception e)
		{}
		
		db.addTable(customer);
		db.addTable(include);
		db.addTable(journal);
		db.addTable(provider);
		db.addTable(subscribe);
		db.addTable(upload_file);
		db.addTable(usage_datum);
			
		return db;
	}
	
	/**
	 * Instance fields, so each new DataBrowser starts uninitialized and builds its own pool
	 * manager.
	 */
	private boolean m_initialized;
	private String m_tableName;
	private String m_poolAlias;
	private ESTI_JDBC_PoolManagerImpl m_poolManager;
	
	public static final String MYSQL_TYPE = "MySQL";
	public static final String DB2_TYPE = "DB2";
	
	/**
	 * Throws if the properties resource or the pool configuration cannot be loaded.
	 */
	public DataBrowser() throws Exception
	{
		if (!m_initialized)
		{
			initialize();
		}
	}
	
	
	private void initialize() throws Exception
	{
		if (m_initialized)
		{
			return;
		}
		
		Properties props = new Properties();
		// When build.properties is not on the classpath, getResourceAsStream returns null and load
		// throws a NullPointerException; try-with-resources closes the stream otherwise.
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("build.properties"))
		{
			props.load(in);
		}
		String configFile = props.getProperty("config_file");
		String configPath = props.getProperty("config_path");
		if (m_poolManager == null)
		{
			m_poolManager = new ESTI_JDBC_PoolManagerImpl();
			// A missing config_path property concatenates as the text "null", giving the path
			// "null/sqldb.xml".
			File file = new File(configPath + "/sqldb.xml");
			m_poolManager.updateConfig(file);
		}
		
		m_initialized = true;
	}
	
	public void setTableName(String tableName)
	{
		m_tableName = tableName;
	}
	
	public Map getDatabases()
	{
		return s_databases;
	}
	
	public Map getTables(String poolAlias) throws Exception
	{
		Database db = getDatabase(poolAlias);
		return db.getTables();
	}
	
	/**
	 * Checks the alias against the catalog so that later browse calls fail early on unknown names;
	 * this must be called before browseTable or getFieldList.
	 */
	public void setPoolAlias(String poolAlias) throws Exception
	{
		if (!s_databases.containsKey(poolAlias))
		{
			throw new Exception("Unknown database - " + poolAlias);
		}
		m_poolAlias = poolAlias;
	}
	
	public String getPoolAlias()
	{
		return m_poolAlias;
	}
	
	public List browseTable(int page, int rowsPerPage) throws Exception
	{
		// Uses empty condition and field-type maps and no user field list.
		return browseTable(page,rowsPerPage,new HashMap(), null, new HashMap());
	}
	
	public List browseTable(int page, int rowsPerPage, Map conditionMap, String userFields, Map fieldTypes) throws Exception
	{
		List result = null;
		Connection conn = null;
		
		// Negative pages are clamped, e.g. -3 becomes 0; rowsPerPage is passed through unchecked.
		if (page < 0)
		{
			page = 0;
		}
		
		try 
		{
			// The alias and table name must already be set, since both are read here and only
			// here.
			conn = m_poolManager.getConnection(m_poolAlias);
			Database db = getDatabase(m_poolAlias);
			Table table = db.getTable(m_tableName);
			result = table.browse(conn, page, rowsPerPage, conditionMap, userFields, fieldTypes);
		} 
		finally 
		{
			// The connection is closed whether browse returns or throws, and close errors are
			// ignored so they cannot replace browse's result or exception.
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}
		
		return result;
	}
	
	
	public String[] getFieldList(String tableName) throws Exception
	{
		// Looks up the table in the currently selected database, not in one named by the caller.
		Database db = getDatabase(m_poolAlias);
		return db.getTable(tableName).getFieldList();
	}
	
	public Database getDatabase(String poolAlias) throws Exception
	{
	    // A linear scan by alias; because the catalog is keyed by alias, this matches a direct
	    // lookup.
	    Iterator mapEntries = s_databases.entrySet().iterator();
	    while( mapEntries.hasNext() ) 
	    {
	      Map.Entry mapEntry = (Map.Entry)mapEntries.next();
	      Database db = (Database)mapEntry.getValue();
	      if (db.getPoolAlias().equals(poolAlias))
	      {
	    	  return db;
	      }
	    }
	    // Reached for unknown aliases, including null, which gives "Unknown database - null".
	    throw new Exception("Unknown database - " + poolAlias);
	}
	

	/**
	 * Demonstration run that prints the first five rows of WORLD's Country table twice, using one
	 * browser for both calls.
	 */
	public static void main(String[] args)
	throws Exception
	{
		DataBrowser browser = new DataBrowser();
		browser.setPoolAlias("WORLD");
		browser.setTableName("Country");
		List list = browser.browseTable(0,5);
		System.out.println(list);
		
		list = browser.browseTable(0,5);
		System.out.println(list);
	}
}
