/*
 * Holds the engine's process-wide settings and shared services as static fields, most of which
 * InitRessources fills in from an XML runtime configuration file and the files it includes.
 * Startup runs in a set order: the configuration documents are parsed with variable substitution;
 * keystore, events, java, action, engine parameter and security nodes are applied; repositories
 * are registered; the external value resolver is initialized; log definitions are gathered; the
 * debug log is created; the internalResources bundle is read; and finally a RuntimeContext is
 * filled from the fields. Other code then reads the fields and calls the helpers for action path
 * handling, parameter substitution, password ciphering, repository lookup and cached host
 * addresses.
 */
package com.zenriza.engine;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.engine.common.action.ActionConfiguration;
import com.zenriza.engine.common.jvm.JavaConfiguration;
import com.zenriza.engine.common.keystore.KeyStoreConfiguration;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.XPathAPI;
import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.listener.impl.EventManager;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.impl.FileRepository;
import com.zenriza.engine.main.repository.internal.DeliveryRepository;
import com.zenriza.engine.main.repository.internal.RepositoryManager;
import com.zenriza.engine.main.scripting.ScriptManagerI;
import com.zenriza.engine.shared.configuration.VariableHandler;
import com.zenriza.engine.shared.configuration.repository.AbstractRepositoryBean;
import com.zenriza.engine.shared.configuration.repository.DefaultRepositoryPluginConfiguration;
import com.zenriza.engine.userLog.EmptyUserLog;
import com.zenriza.engine.wsdl.InvocationCommon;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;
import com.drarara.xdi.runtime.xdg.HarvesterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This static class is a set of constants and parameters used by the engine<br> 
 * The value of most of these parameters are loaded by the method 
 * InitRessources() from the engine configuration file XML_ENGINE_REPOSITORY :
 * <br>String Global.REPOSITORY_CACHE_FOLDER
 * - Default value = "build/cache/repository", Parameter: "repositoryCacheFolder"<br>
 * <br>String Global.DELIVERY_FOLDER
 * - Default value = "build/deliveries", Parameter: "deliveryFolder"<br>
 * <br>String Global.DELIVERY_EXTENSION
 * - Default value = "deliv", Parameter: "deliveryExtension"<br>
 * <br>String Global.SESSION_FOLDER
 * - Default value = "", Parameter: "sessionFolder"<br>
 * <br>String Global.TEMPORARY_FOLDER 
 * - Default value = "temp", Parameter: "temporaryFolder"<br>
 * <br>String Global.VAR_PREFIXE 
 * - loaded from property file internalResources<br>
 * <br>String Global.SESSION_MAIN_PREFIXE 
 * - loaded from property file internalResources<br>
 * <br>Integer Global.DEFAULT_FETCH_SIZE
 * - Default value = 1000, Parameter: "defaultFetchSize"<br>
 * <br>Integer Global.DEFAULT_BATCH_SIZE
 * - Default value = 1000, Parameter: "defaultBatchSize"<br>
 * <br>int Global.DEFAULT_SESSION_REPORT_NUMBER
 * - Default value = 10, Parameter: "defaultSessionReportNumber"<br>
 * <br>String Global.HTTP_HOST - Parameter: "httpHost"
 * <br>Integer Global.HTTP_PORT - Parameter: "httpServerPort"
 * <br>boolean Global.launchExecutionEngine - Parameter: "launchExecutionEngine"
 * <br>boolean Global.launchSchedulerEngine - Parameter: "launchSchedulerEngine"<br>
 */
public class Global
{
  /**
   * The log category named com.zenriza.engine.console. This is the default
   * console logger and should be put to INFO by default :
   * 
   * {@link Global#comIndyEngineConsoleLogger}
   * 
   */
  public static String comIndyEngineConsoleLogger = "com.zenriza.engine.console";

  /**
   * The log category named com.zenriza.engine.main.console. This is the default
   * main logger and should be put to INFO by default :
   * 
   * {@link Global#comIndyEngineMainConsoleLogger}
   * 
   * @deprecated
   */
  @Deprecated
  public static String comIndyEngineMainConsoleLogger =
      "com.zenriza.engine.main.console";
  
  /**
   * The log category named com.zenriza.engine.user.console.
   * This is the default console used only in case of java actions.
   */
  public static String comIndyEngineUserConsoleLogger =
      "com.zenriza.engine.user.console";

  public static String comIndyEngineMainLogger = "com.zenriza.engine.main";

  public static String comIndyEngineWsdlLogger = "com.zenriza.engine.wsdl";

  public static String comIndyEngineActionCodes = "com.zenriza.engine.actionCodes";
   
  public static String comIndyEngineActions = "com.zenriza.engine.actions";

  /**
   * Category for the scheduler logger; unlike the other categories here it names the Quartz
   * library's own package rather than an engine package.
   */
  public static String comIndyEngineSchedulerLogger = "org.quartz";
  
  public final static String comIndyEngineMemoryLogger = "com.zenriza.engine.memory";
  
  /**
   * Resolved once when the class loads, from the category string as it is at that moment, so
   * reassigning comIndyEngineConsoleLogger later does not change this logger.
   */
  private static final Logger consoleLogger =
      LogManager.getLogger(comIndyEngineConsoleLogger);
  
  static final Logger userConsoleLogger =
      LogManager.getLogger(comIndyEngineUserConsoleLogger);

  /**
   * Command line arguments
   */
  public static String[] args = null;

  /**
   * Created by CreateDebugLog during InitRessources and null before then; getLogger,
   * printParametersToDebugLog and InitInternalRessources all dereference it, so they need that
   * step to have run first.
   */
  public static DebugLogI dLog;

  /**
   * Hands out the logger held by the debug log, so it throws NullPointerException if called before
   * CreateDebugLog has assigned dLog.
   */
  public static Logger getLogger()
  {
    return dLog.logger;
  }

  public static Logger getConsoleLogger()
  {
    return consoleLogger;
  }

  // --------------------------------
  // Parametres des fichiers
  // ----------------------------------
  /**
   * Set the folder that stores the cache repository<br>
   * default is <i>REPOSITORY_CACHE_FOLDER = "build/cache/repository";</i><br>
   */
  public static String REPOSITORY_CACHE_FOLDER = "build/cache/repository";
  /**
   * Set the folder where are stored the deliveries. This folder can be set in
   * the repository configuration file. The default value is : <br>
   * DELIVERY_FOLDER = "build/deliveries";<br>
   * 
   */
  public static String DELIVERY_FOLDER = "build/deliveries";
  /**
   * Default has no leading dot; replaced by the "deliveryExtension" engine parameter and copied
   * into the runtime context by initRuntimeContext.
   */
  public static String DELIVERY_EXTENSION = "deliv";

  /**
   * Set the folder where are stored the sessions (statistics, temporary
   * directory, ...). This folder can be set in the repository configuration
   * file.<br>
   * The default value is :<br>
   * {@link Global#SESSION_FOLDER} = "";
   */
  public static String SESSION_FOLDER = "";

  /**
   * The temporary folder, created at startup.
   */
  public static String TEMPORARY_FOLDER = "temp";

  /**
   * The variable prefix, loaded from the internalResources bundle.
   */
  public static String VAR_PREFIXE;

  /**
   * The session main prefix, loaded from the internalResources bundle.
   */
  public static String SESSION_MAIN_PREFIXE;

  /**
   * Fetch size of the data. Modified by the global properties in the
   * "defaultFetchSize"
   */
  public static Integer DEFAULT_FETCH_SIZE = 1000;

  /**
   * Batch size of the data. Modified by the global properties in the
   * "defaultBatchSize"
   */
  public static Integer DEFAULT_BATCH_SIZE = 1000;

  /**
   * Indicates the number of reports the engine keeps.
   */
  public static int DEFAULT_SESSION_REPORT_NUMBER = 10;

  /**
   * Indicates the LOG level of a session.
   */
  public static int DEFAULT_SESSION_LOG_LEVEL = MainEngineI.noLogLevel;

  /**
   * If true, the subsession will inherit its log level from its parent session.
   * The higher log level of the parent and his current subsession will thus be applied.
   */
  public static boolean DEFAULT_CHILD_SESSION_LOG_LEVEL_INHERITANCE = true;

  /**
   * Indicates the engine LOG level (debug level)
   */
  public static int DEFAULT_SESSION_LOG_LEVEL_VALUE = -2;

  /**
   * Indicates the LOG level behavior for a subsession when it is inherited from its parent session.
   * If it's -3, the subsession will inherit its log level from its parent session.
   * The higher log level of the parent and his current subsession will thus be applied.
   */
  public static int INHERIT_FROM_PARENT_SESSION_LOG_LEVEL_VALUE = -3;

  /**
   * Indicate if the engine will launch the scheduler service
   */
  public static boolean launchSchedulerEngine = false;

  /**
   * Indicate if the engine will launch the execution engine service.
   */
  public static boolean launchExecutionEngine = true;

  /**
   * Number of jdbc retry/reconnexion before the error.
   */
  public static int DEFAULT_JDBC_RETRY_NB = 0;

  /**
   * delay before a reconnexion or a retry in milliseconds.
   */
  public static long DEFAULT_JDBC_RETRY_DELAY = 1000;

  /**
   * Connection timeout to a rdbms.
   */
  public static int DEFAULT_JDBC_CONN_TIMEOUT = 30;
  /**
   * Execution, cancelling and closing query (statement) timeout to a rdbms.
   */
  public static int DEFAULT_JDBC_QUERY_TIMEOUT = 30;

  // Constant for the actionType
  /** Java action type */
  public final static String ACTION_TYPE_CODE = "Code";
  /** Process action type */
  public final static String ACTION_TYPE_PROCESS = "Process";
  public final static int USERLOG_MANAGER_CONNECTED = 1;
  public final static int USERLOG_MANAGER_NOT_CONNECTED = -1;

  public final static int REPORTLOG_NOTLOADED = 0;
  public final static int REPORTLOG_LOADED = 1;
  public final static int REPORTLOG_LOADING = 2;
  public final static int REPORTLOG_ERROR = -1;

  public final static int CONDITION_NEVER_TESTED = 0;
  public final static int CONDITION_TESTED = 1;
  public final static int CONDITION_ERROR = -1;

  // Constant for Delimiting technical identifier of different
  // rdbms
  public final static String TECH_OBJECT_START_DELIMITER = "\"";
  /**
   * Both delimiters are a double quote, so a technical identifier such as a table name is wrapped
   * as "NAME".
   */
  public final static String TECH_OBJECT_END_DELIMITER = "\"";

  /**
   * Separator and suffix are both a slash, the same character getFatherInString splits action
   * names on.
   */
  public final static String VARIABLE_PATH_SEPARATOR = "/";

  public final static String VARIABLE_PATH_SUFFIXE = "/";

  // Separator in the rmi logs filename
  public final static String LOG_FILENAME_SEPARATOR = "_";
  public final static String LOG_SESSIONID_CONCAT_CHAR = "_";

  // Constants for RDBMS types
  public final static String RDBMS_CLOB_TYPE = "CLOB";
  /**
   * Unlike the other RDBMS type names this one is not final, so it can be reassigned while the
   * engine runs.
   */
  public static String RDBMS_BLOB_TYPE = "BLOB";
  public final static String RDBMS_NUMERIC_TYPE = "NUMERIC";
  public final static String RDBMS_VARCHAR_TYPE = "VARCHAR";
  public final static String RDBMS_LOG_TABLE_PREFIX = "STB_LOG_";

  // Locale
  public static Locale locale = Locale.getDefault();

  // Resource bundles
  public static ResourceBundle userParametersBundle;
  /**
   * Loaded by InitInternalRessources with the current locale; it supplies VAR_PREFIXE, XMLNS_SCEN
   * and SESSION_MAIN_PREFIXE.
   */
  public static ResourceBundle internalBundle;

  /**
   * This parameter sets the delay between two verification of memory
   * utilization (multiple or simple).
   */
  public static long MEMORY_LOG_SCAN_DELAY = 10000;
  /**
   * Host name of the http server
   */
  public static String HTTP_HOST = "";
  /**
   * Replaced by the "httpServerPort" parameter through Integer.parseInt; a non-numeric value is
   * reported as a configuration error on the console and the port keeps its previous value.
   */
  public static Integer HTTP_PORT = 42200;
  /**
   * Name of the default log server for history ,traces and configuration of the
   * sessions.
   * <p>
   * The user log (table named USERLOG) and the table used for statistics are
   * taken in the server named USERLOG_DEFAULT_NAME.
   */
  public static String USERLOG_DEFAULT_NAME = "";
  /**
   * Name of the class that will be used to log in the user log database
   * configured in {@link #USERLOG_DEFAULT_NAME}
   */
  public static String USERLOG_CLASS_NAME = "";
  /**
   * Copied into the runtime context by initRuntimeContext together with GLOBAL_MAX_DATE.
   */
  public static String GLOBAL_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
  /**
   * This value gives the unique "last" date when referencing a rolling date in
   * sql sources.
   */
  public static String GLOBAL_MAX_DATE = "9999/99/99 99:99:99";
  /**
   * Constant to find the engine parameters document
   */
  public static String XML_DEFAULT_ENGINE_REPOSITORY =
      "properties/engineParameters.xml";
  /**
   * Define which file is loaded for the engine parameters at startup. If it is
   * left to the default value and "properties/repository.xml" exists, that file
   * is used instead.
   */
  public static String XML_ENGINE_REPOSITORY = XML_DEFAULT_ENGINE_REPOSITORY;
  /**
   * Indicates if a debug log is created. Read from XML_ENGINE_REPOSITORY,
   * parameter "useDebugLogFile".
   * <p>
   * Default value = true.
   */
  static boolean useDebugLogFile = true;
  /**
   * Set from the "debugLogFile" engine parameter.
   */
  static String debugLogFile = "log/com.zenriza.engine.log";

  /**
   * Level, mode and line separator are handed to the debug log by CreateDebugLog; each can be
   * overridden by the engine parameter of the same name.
   */
  static int debugLevel = 0;
  static String debugMode = "INFO & DEBUG & ERROR & WARNING";
  static String debugCarriageReturn = System.getProperty("line.separator");

  /**
   * Groups the XML helpers that read the configuration file tree: parsing with variable
   * substitution, following include elements and collecting log definitions.
   */
  static class Util
  {
    /**
     * Parses a stream into a DOM, then replaces variable expressions in every valued node before
     * normalizing, so the later XPath queries already see substituted text. A failed substitution
     * comes out as EngineExceptionI.
     */
    private static Document getDocument(InputStream logInputStream)
        throws ParserConfigurationException, SAXException, IOException,
        EngineExceptionI
    {
      DocumentBuilderFactory docBuilderFactory =
          DocumentBuilderFactory.newInstance();
      // disable external entities
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(logInputStream);
      // Substitution runs on the tree as parsed; normalize afterwards merges adjacent text nodes
      // and removes empty ones.
      updateNode(doc);
      doc.getDocumentElement().normalize();
      return doc;
    }

    /**
     * Walks the tree depth first: the node's own value, then each attribute, then each child. A
     * comment stops the walk for that node, and nodes whose value is null or empty, such as
     * elements, are still descended into through their attributes and children.
     */
    private static void updateNode(Node node) throws EngineExceptionI
    {
      if (node instanceof Comment)
      {
        return;
      }
      if (null != node.getNodeValue() && !node.getNodeValue().isEmpty())
      {
        // we check only if we don't have an empty string ""
        String nodeString = node.getNodeValue();
        try {
          String matched = VariableHandler.updateString(nodeString);
          // For an attribute node setNodeValue changes the attribute's value, so lookups such as
          // getNamedItem("file") later read the substituted text.
          node.setNodeValue(matched);
        } catch (VariableHandler.VariableResolutionException ex) {
          // Only the message of the resolution exception is kept; it is not chained as a cause.
          throw new EngineExceptionI(ex.getMessage());
        }
      }
      NamedNodeMap nnm = node.getAttributes();
      if (nnm != null)
      {
        for (int i = 0; i < nnm.getLength(); i++)
        {
          updateNode(nnm.item(i));
        }
      }
      NodeList nl = node.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
        updateNode(nl.item(i));
      }
    }

    /**
     * Parses a configuration file and, recursively, every file named by an include element
     * directly under its root, returning each document mapped to the file it came from. Relative
     * include paths are resolved against the including file's folder, e.g. include file="logs.xml"
     * inside properties/repository.xml reads properties/logs.xml. The result is a HashMap keyed by
     * Document, so callers iterate the documents in no fixed file order.
     */
    static Map<Document, File> getAllDocument(File file)
        throws ParserConfigurationException, SAXException, IOException,
        TransformerException, XPathFactoryConfigurationException,
        XPathExpressionException, EngineExceptionI
    {
      Map<Document, File> docs = new HashMap<Document, File>();
      InputStream is = null;
      Document doc = null;
      // The stream is closed in finally before includes are followed, so a chain of includes keeps
      // at most one file open at a time.
      try
      {
        is = new FileInputStream(file);
        doc = getDocument(is);
        docs.put(doc, file);
      } finally
      {
        if (is != null)
          is.close();
      }
      // Only include elements that are direct children of the root element are followed; nested
      // ones are not.
      NodeList nlLogs = XPathAPI.selectNodeList(doc, "/*/include");
      for (int i = 0; i < nlLogs.getLength(); i++)
      {
        Node nodeLog = nlLogs.item(i);
        NamedNodeMap logAtts = nodeLog.getAttributes();
        Node includeFile = logAtts.getNamedItem("file");
        if (file != null)
        {
          File includedFile = new File(includeFile.getNodeValue());
          if (!includedFile.isAbsolute())
          {
            File parent = file.getParentFile();
            includedFile = new File(parent, includeFile.getNodeValue());
          }
          // An include naming a file that does not exist is skipped without a message, while a
          // file that exists but cannot be parsed throws out of the whole load.
          if (includedFile.exists())
            docs.putAll(getAllDocument(includedFile));
        }
      }
      return docs;
    }

    /**
     * Collects every enabled log definition of all documents into one map keyed by log name, with
     * a fallback entry when none is defined. Exceptions are rethrown as EngineExceptionI, an
     * existing EngineExceptionI as is and anything else wrapped.
     */
    static Map<String, Map<String, String>> getLogsParametersInRepository(
        Map<Document, File> docs) throws EngineExceptionI
    {
      // A TreeMap keeps log names sorted; a later definition with the same userLogName replaces an
      // earlier one, so across files the winner depends on the order in which the documents are
      // visited.
      Map<String, Map<String, String>> lstPropertiesAll =
          new TreeMap<String, Map<String, String>>();
      try
      {
        for (Document doc : docs.keySet())
        {
          load(lstPropertiesAll, doc);
        }
      } catch (Exception e)
      {
        if (e instanceof EngineExceptionI)
        {
          throw (EngineExceptionI) e;
        } else
        {
          throw new EngineExceptionI(e);
        }
      }

      // -- Log handling
      // This LOG will be written on the console.
      if (lstPropertiesAll.isEmpty())
      {
        // With no enabled log, a placeholder entry using the EmptyUserLog class and autoUpdate
        // false is stored under USERLOG_DEFAULT_NAME, so a lookup of the default log name still
        // finds a map. This relies on getLstParametersInRepository having already read
        // userLogDefaultName.
        Global.getConsoleLogger().warn(
            "Warning : No log database defined in the runtime configuration.");
        Map<String, String> emptyLogProp = new HashMap<String, String>();
        emptyLogProp.put("autoUpdate", "false");
        emptyLogProp.put("userLogName", Global.USERLOG_DEFAULT_NAME);
        emptyLogProp.put("userLogClass", EmptyUserLog.class.getCanonicalName());
        lstPropertiesAll.put(Global.USERLOG_DEFAULT_NAME, emptyLogProp);
      }
      return lstPropertiesAll;
    }
  }

  /**
   * Looks up one log's parameters in the map built by InitRessources; an unknown name gives null,
   * and before initialization the map itself is null, so the call throws NullPointerException.
   */
  public static Map<String, String> getLstLogParametersInRepository(
      String logName) throws EngineExceptionI
  {
    return allLogParameters.get(logName);
  }

  /**
   * Returns the field itself rather than a copy, so changes made by a caller are seen by every
   * later lookup.
   */
  public static Map<String, Map<String, String>> getAllLogParameters()
  {
    return allLogParameters;
  }

  /**
   * Builds one multi-line message of the main parameters, each line preceded by the debug log's
   * line separator, and writes it as an INFO entry at level 0. Needs dLog, which InitRessources
   * creates before calling this.
   */
  public static void printParametersToDebugLog()
  {
    String str = "";
    str += dLog.carriageReturn + "--> defaultBatchSize :" + DEFAULT_BATCH_SIZE;
    str += dLog.carriageReturn + "--> defaultFetchSize :" + DEFAULT_FETCH_SIZE;
    str += dLog.carriageReturn + "--> deliveryExtension :" + DELIVERY_EXTENSION;
    str += dLog.carriageReturn + "--> deliveryFolder :" + DELIVERY_FOLDER;
    str +=
        dLog.carriageReturn + "--> memoryLogScanDelay :" + MEMORY_LOG_SCAN_DELAY;
    str += dLog.carriageReturn + "--> sessionFolder :" + SESSION_FOLDER;
    str +=
        dLog.carriageReturn + "--> userLogDefaultName :" + USERLOG_DEFAULT_NAME;

    str += dLog.carriageReturn + "Debug informations : " + Global.dLog.logLevel;
    str += dLog.carriageReturn + "--> logLevel :" + Global.dLog.logLevel;
    str += dLog.carriageReturn + "--> logMode :" + Global.dLog.logMode;
    dLog.write("Init", "Global->printParametersToDebugLog", str,
        LOG_LEVEL0, 0, LOG_INFO);
  }

  // --------------------------------------------------------------------------
  // InitRessources
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  /**
   * Loading parameters from the engine configuration file XML_ENGINE_REPOSITORY
   * 
   * @param sessMode
   * @return 0, or -1 if the internal resources could not be loaded
   */
  public static int InitRessources(boolean sessMode) throws EngineExceptionI
  {
    int ret = 0;

    // The fallback file is tried only while XML_ENGINE_REPOSITORY still holds its default; e.g.
    // with the default and an existing properties/repository.xml, that file is read instead of
    // properties/engineParameters.xml. An explicitly set path is used even when the file is
    // missing, which then fails in the parse below.
    if (XML_ENGINE_REPOSITORY.equals(XML_DEFAULT_ENGINE_REPOSITORY))
    {
      File f = new File("properties/repository.xml");
      if (f.exists())
      {
        XML_ENGINE_REPOSITORY = "properties/repository.xml";
      }
    }

    // -- Loading values from the xml parameter file
    try
    {
      // The include tree is parsed once here and the same documents feed both the parameter pass
      // and the log pass below.
      Map<Document, File> docs = Util.getAllDocument(new File(XML_ENGINE_REPOSITORY));
      
      // Order matters: engine parameters such as deliveryFolder and userLogDefaultName must be
      // read before initRepositories builds default repositories from DELIVERY_FOLDER and before
      // the log pass falls back to USERLOG_DEFAULT_NAME.
      getLstParametersInRepository(docs);
      initRepositories();
      // The external value resolver is given the path of the top configuration file, not the
      // documents parsed above.
      ExternalValueResolverManager.instance()
                                  .init(XML_ENGINE_REPOSITORY);

      // Get all log parameters
      allLogParameters = Util.getLogsParametersInRepository(docs);

      // LOG
      ret = CreateDebugLog();
      ret = 0;

      // Until this point is reached, getActionLogger and getActionCodeLogger return null.
      actionCodeLogger = LogManager.getLogger(comIndyEngineActionCodes);
      actionLogger = LogManager.getLogger(comIndyEngineActions);
    } catch (EngineExceptionI e)
    {
      // Errors go to the debug log when it exists and to standard error otherwise, then startup
      // stops: an EngineExceptionI is rethrown unchanged, any other exception is wrapped in one.
      if (dLog == null)
        e.printStackTrace();
      else
        dLog.write("Init", "Global->getLstParametersInRepository", "Exception "
            + " : " + e.getMessage(), LOG_LEVEL0,
            0, LOG_ERROR);
      throw e;
    } catch (Exception e)
    {
      if (dLog == null)
        e.printStackTrace();
      else
        dLog.write("Init", "Global->getLstParametersInRepository", "Exception "
            + " : " + e.getMessage(), LOG_LEVEL0,
            0, LOG_ERROR);
      throw new EngineExceptionI("Exception in getLstParametersInRepository", e);
    }

    // Common resources
    if (ret != -1)
    {
      // A -1 from the bundle load skips the parameter dump below, but the temporary folder and the
      // runtime context are still created.
      ret = InitInternalRessources();
    }

    if (ret != -1)
    {
      printParametersToDebugLog();
    }

    // The folder is created after the parameters are read so a configured temporaryFolder is used;
    // mkdirs reports failure by returning false, which is not checked, and the empty catch absorbs
    // exceptions such as SecurityException.
    File f = new File(TEMPORARY_FOLDER);
    try
    {
      f.mkdirs();
    } catch (Exception e)
    {
    }

    // Runs last because it copies the current field values; fields changed after this call are not
    // seen by the runtime context.
    initRuntimeContext();

    // Gives 0, or -1 when the internalResources bundle could not be read; configuration errors
    // leave as EngineExceptionI instead.
    return ret;
  }

  private static Logger actionCodeLogger;
  public static String comIndyEngineRdbmsLogger = "com.zenriza.engine.rdbmsLog";

  public static String comIndyEngineRdbms = "com.zenriza.engine.jdbc";

  private static Logger actionLogger;
  
  public static Logger getActionLogger()
  {
    return actionLogger;
  }
  
  public static Logger getActionCodeLogger()
  {
    return actionCodeLogger;
  }

  // --------------------------------------------------------------------------
  // InitInternalRessources
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  static int InitInternalRessources()
  {
    // Reads the internalResources bundle for the current locale. A missing VAR_PREFIXE key only
    // writes a warning and leaves the prefix empty, while a missing bundle, XMLNS_SCEN or
    // SESSION_MAIN_PREFIXE makes the method return -1. Every message goes through dLog, which must
    // already exist.
    int ret = 0;

    // Reset first so that a failed lookup below leaves an empty prefix rather than a value from an
    // earlier run.
    VAR_PREFIXE = "";
    try
    {
      internalBundle = ResourceBundle.getBundle("internalResources", locale);

      try
      {
        VAR_PREFIXE = internalBundle.getString("VAR_PREFIXE");
      } catch (NullPointerException e)
      {
        dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
            LOG_LEVEL0, 0,
            LOG_WARNING);
      } catch (MissingResourceException e)
      {
        dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
            LOG_LEVEL0, 0,
            LOG_WARNING);
      } catch (Exception e)
      {
        dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
            LOG_LEVEL0, 0,
            LOG_WARNING);
      }
      // Unlike VAR_PREFIXE these keys are required: a MissingResourceException here reaches the
      // outer handlers and the method returns -1.
      XMLNS_SCEN = internalBundle.getString("XMLNS_SCEN");
      SESSION_MAIN_PREFIXE = internalBundle.getString("SESSION_MAIN_PREFIXE");

      return ret;
    } catch (NullPointerException e)
    {
      // Failures are printed to standard output as well as written to the debug log as errors.
      System.out.println(e.getMessage());
      dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
          LOG_LEVEL0, 0, LOG_ERROR);
      return -1;
    } catch (MissingResourceException e)
    {
      System.out.println(e.getMessage());
      dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
          LOG_LEVEL0, 0, LOG_ERROR);
      return -1;
    } catch (Exception e)
    {
      System.out.println(e.getMessage());
      dLog.write("Init", "Global->InitInternalRessources", e.getMessage(),
          LOG_LEVEL0, 0, LOG_ERROR);
      return -1;
    }

  }

  /**
   * XMLNS_SCEN Given the style of the session file
   */
  public static String XMLNS_SCEN;

  // --------------------------------------------------------------------------
  // CreateDebugLog
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  static int CreateDebugLog()
  {
    // When useDebugLogFile is true, creates dLog and applies the configured mode, level and line
    // separator; otherwise creates a DebugLogI left with its own settings. Returns 0, or -1 when
    // creating it throws NullPointerException or MissingResourceException.
    int ret = 0;
    boolean useLogFile = false;
    try
    {
      useLogFile = useDebugLogFile;

      // If the parameter to create a log file is true then create one;
      if (useLogFile)
      {
        try
        {
          dLog = new DebugLogI();
        } catch (NullPointerException e)
        {
          System.out.println(e.getMessage());
          return -1;
        } catch (MissingResourceException e)
        {
          System.out.println(e.getMessage());
          return -1;
        }

        try
        {
          // When applying a configured value fails, a fixed fallback is used instead: the mode
          // falls back to all four categories, the level to 999 and the separator to the platform
          // line separator.
          dLog.setMode(debugMode);
        } catch (NullPointerException e)
        {
          dLog.setMode("INFO & DEBUG & ERROR & WARNING");
        } catch (MissingResourceException e)
        {
          dLog.setMode("INFO & DEBUG & ERROR & WARNING");
        }

        try
        {
          dLog.setLevel(debugLevel);
        } catch (NullPointerException e)
        {
          dLog.setLevel(999);
        } catch (MissingResourceException e)
        {
          dLog.setLevel(999);
        }

        try
        {
          dLog.setCarriageReturn(debugCarriageReturn);
        } catch (MissingResourceException e)
        {
          dLog.setCarriageReturn(System.getProperty("line.separator"));
        }
      } else
      {
        // Even without a debug log file a DebugLogI is created, so after a 0 return dLog is
        // non-null either way.
        dLog = new DebugLogI();
      }
    } catch (NullPointerException e)
    {
      System.out.println(e.getMessage());
      return -1;
    } catch (MissingResourceException e)
    {
      System.out.println(e.getMessage());
      return -1;
    }

    return ret;
  }

  // --------------------------------------------------------------------------
  // getFatherInString
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  /**
   * Parse the name and return the name of the father of the action.
   * 
   * @param actionName
   *          Name of the action beeing executed.
   * @return The name of the father of the current action;
   */
  public static String getFatherInString(String actionName)
  {
    // Cuts the name at its last slash, e.g. main/exec1/exec11 gives main/exec1. A name without any
    // slash makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
    return actionName.substring(0, actionName.lastIndexOf("/"));
  }

  /**
   * Parse the name and return the name of an ancestor of the action.
   * 
   * @param actionName
   *          Name of the action beeing executed.
   * @param level
   *          Number of levels to go up, as a negative value.
   * @return The name of the ancestor of the current action;
   */
  public static String getFatherInString(String actionName, int level)
  {
    // A level of zero or more returns the name unchanged; only negative values climb up the path.
    if (level >= 0)
      return actionName;
    // Each pass moves up one level by searching for a slash before the previous cut. For
    // main/exec1/exec11 and level -2, the first pass cuts at index 10 giving main/exec1 and the
    // second at index 4 giving main. When the slashes run out first the loop stops and the last
    // cut is kept, so level -5 on the same name also gives main, and a name without a slash comes
    // back whole.
    int i = 0;
    int levelPos = 0;
    int prevLevelPos = actionName.length();
    while ((i != level) && (levelPos != -1))
    {
      i--;
      levelPos = actionName.lastIndexOf("/", prevLevelPos - 1);
      if (levelPos != -1)
      {
        prevLevelPos = levelPos;
      }
    }
    return actionName.substring(0, prevLevelPos);
  }

  // --------------------------------------------------------------------------
  // resolveVariableName
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  /**
   * Internal method
   * 
   * @param ctx
   * @param pToResolveVar
   * @param callingVariable
   *          The variable contains the reference variable to offset the
   *          relative levels ie if calling variable is : main/exec1/exec11 and
   *          we use the variable ../varname we therefore passedexec1/varname
   * 
   * @return A resolved variable name, the ../ being replaced using the calling
   *         variable
   */
  public static String resolveVariableName(ISessionContext ctx,
      String pToResolveVar, String callingVariable)
  {
    // Delegates entirely to the session context; no resolution happens here.
    return ctx.resolveVariableName(pToResolveVar, callingVariable);
  }

  // ******************************************************
  // * transformVariableExpression
  // ******************************************************
  /**
   * Resolves the variable expressions of vCode relative to callingVariable.
   * 
   * @return The value of the given code after resolving its variable
   *         expressions
   */
  public static String transformVariableExpression(
      String callingVariable, ISessionContext ctx, String vCode)
  {
    // The calling variable is the base for relative references; the substitution scripts run by
    // transformStringParameter are not applied here.
    return VariableResolver.resolveVariableExpressions(
        callingVariable, ctx, vCode);
  }

  // ******************************************************
  // * transformStringParameter
  // ******************************************************
  /**
   * Transforms a parameter. <br>
   * In fact the transformation is done in 2 times :
   * <UL>
   * <LI>Evaluation of all the variable expressions - ${...}
   * <LI>Execution of the substitution scripts.
   * </UL>
   * 
   * @return Parameter - The value of the given parameter after substitution
   */
  public static String transformStringParameter(IActionContext callingAction,
      String pValue, ISessionContext engineContext, boolean bindMode)
      throws EngineExceptionI
  {
    // Resolves ${...} expressions against the calling action's name, then runs the substitution
    // scripts in passes tagged "e", then "b" only when bindMode is true, then "s", each pass
    // taking the previous pass's output as input.
    ScriptManagerI sManager;
    String sValue;
    try
    {
      sManager = new ScriptManagerI();
      sValue = null;
      String varExpr =
          transformVariableExpression(callingAction.getActionName(),
              engineContext, pValue);

      try {
        sValue =
            sManager.executeSubstitutionScript(callingAction, varExpr, "e");
        if (bindMode) {
          sValue =
              sManager.executeSubstitutionScript(callingAction, sValue, "b");
        }

        sValue =
            sManager.executeSubstitutionScript(callingAction, sValue, "s");
      } catch (EngineExceptionI e) {
        // 7 is a scripting error, ignored when the action allows it
        if (e.exceptionType != 7 || !callingAction.getAllowsScriptingErrors()) {
          // When a scripting error is tolerated, the later passes are skipped and sValue keeps the
          // output of the last pass that finished, or null when the "e" pass itself failed.
          throw new EngineExceptionI(e);
        }
      }

    } catch (NullPointerException e)
    {
      // Any NullPointerException raised during resolution is reported as a null parameter, with
      // the raw value in the message.
      throw new EngineExceptionI("Parameter '" + pValue + "' is null !", e);
    } catch (EngineExceptionI e)
    {

      // An EngineExceptionI from the inner block is wrapped again here, so a script error thrown
      // at the inner rethrow reaches the caller wrapped twice.
      throw new EngineExceptionI(e);
    } catch (Exception e)
    {

      throw new EngineExceptionI(e);
    }

    sManager = null;
    return sValue;
  }

  private static void load(
      Map<String, Map<String, String>> lstPropertiesAll, Document doc)
      throws ParserConfigurationException, SAXException, IOException,
      TransformerException, XPathFactoryConfigurationException,
      XPathExpressionException
  {
    Map<String, String> lstProperties = null;
    NodeList nlLogs = XPathAPI.selectNodeList(doc, "/*/logs/log");
    NodeList nlParameters = null;
    Node nodeLog = null;
    Node nodeParameters = null;
    NamedNodeMap logAtts = null;
    NamedNodeMap logParameters = null;
    String enable;
    for (int i = 0; i < nlLogs.getLength(); i++)
    {
      nodeLog = nlLogs.item(i);
      logAtts = nodeLog.getAttributes();
      enable =
          (logAtts.getNamedItem("enable") == null) ? null : logAtts.getNamedItem(
              "enable").getNodeValue();
      if ((enable == null) || (!enable.equals("false")))
      {
        // userLogName and userLogClass are required: a log missing either throws
        // NullPointerException, which getLogsParametersInRepository wraps in an EngineExceptionI.
        String logName = logAtts.getNamedItem("userLogName").getNodeValue();
        if (logAtts.getNamedItem("userLogName").getNodeValue().equals(logName))
        {
          lstProperties = new HashMap<String, String>();
          lstPropertiesAll.put(logName, lstProperties);
          lstProperties.put("userLogName",
              logAtts.getNamedItem("userLogName").getNodeValue());
          lstProperties.put("userLogClass",
              logAtts.getNamedItem("userLogClass").getNodeValue());

          if (logAtts.getNamedItem("synchMode") != null)
            lstProperties.put("synchMode",
                logAtts.getNamedItem("synchMode").getNodeValue());
          String autoUpdate = "false";
          try
          {
            // A missing autoUpdate attribute makes getNamedItem return null; the exception this
            // causes is caught and the value falls back to "false".
            autoUpdate = logAtts.getNamedItem("autoUpdate").getNodeValue();
          } catch (Exception e)
          {
            autoUpdate = "false";
          }
          lstProperties.put("autoUpdate", autoUpdate);

          nlParameters = nodeLog.getChildNodes();
          // Only children named parameter are read, using their name and value attributes; text
          // and comment nodes between them fail the name test. A parameter named like a fixed key,
          // such as autoUpdate, overwrites that key because parameters are stored after it.
          for (int j = 0; j < nlParameters.getLength(); j++)
          {
            nodeParameters = nlParameters.item(j);

            if (nodeParameters.getNodeName().equals("parameter"))
            {
              logParameters = nodeParameters.getAttributes();
              lstProperties.put(logParameters.getNamedItem("name").getNodeValue(), logParameters.getNamedItem("value").getNodeValue());
            }
          }
        }
      }
    }
    nlLogs = null;
    nlParameters = null;
    nodeLog = null;
    nodeParameters = null;
    logAtts = null;
    logParameters = null;
  }

  public final static String RDBMS_QUERY_DATE = null;

  /**
   * Loaded from the engineVersions bundle on the first call to either version getter and then
   * shared by both.
   */
  private static ResourceBundle versionsBundle = null;
  private static String apiVersion = null;
  private static String commandVersion = null;

  /**
   * Only NullPointerException is caught, so a missing bundle or a missing rmiApiVersion key
   * propagates as MissingResourceException; the key is read again on every call.
   */
  public static String getRMIApiVersion()
  {
    if (versionsBundle == null)
    {
      versionsBundle = ResourceBundle.getBundle("engineVersions", locale);
    }
    try
    {
      apiVersion = versionsBundle.getString("rmiApiVersion");
    } catch (NullPointerException e)
    {
    }
    return apiVersion;
  }

  /**
   * Uses the same lazily loaded bundle as getRMIApiVersion and reads the commandVersion key again
   * on every call.
   */
  public static String getCommandVersion()
  {

    if (versionsBundle == null)
    {
      versionsBundle = ResourceBundle.getBundle("engineVersions", locale);
    }
    try
    {
      commandVersion = versionsBundle.getString("commandVersion");
    } catch (NullPointerException e)
    {
    }
    return commandVersion;
  }

  public static EngineServerI engineServer;

  /**
   * Last value handed out by getTimestamp, kept so the next call can wait until the clock gives a
   * different one.
   */
  static String preTimeStamp = "";

  /**
   * Copied into the runtime context by initRuntimeContext, so it has to be set before
   * InitRessources runs.
   */
  public static boolean commandLine = false;

  /**
   * flag to allow only log update (create tables, insert metadata and create
   * profiles)
   */
  public static boolean onlylogupdate;

  /**
   * Number of retry to do on the log server.
   */
  public static int logRetryNumber = 5;

  public static boolean startInternalDbOverride = false;

  /**
   * Returns the current time in milliseconds as a decimal string, looping until that string
   * differs from the previous result. Being synchronized, two consecutive calls never return the
   * same value: if the first returns a value ending in 123 within one millisecond, the second
   * loops until the clock gives one ending in 124.
   */
  public static synchronized String getTimestamp()
  {
    String str = preTimeStamp;

    do
    {
      str = Long.valueOf(System.currentTimeMillis()).toString();
    } while (str.equals(preTimeStamp));

    preTimeStamp = str;
    return preTimeStamp;
  }

  public static Logger getUserConsoleLogger()
  {
    return userConsoleLogger;
  }

  private static InetAddress localHost;
  private static InetAddress loopbackAddress;

  /**
   * Give the local host.
   * 
   * @throws UnknownHostException
   */
  public static InetAddress getLocalHost() throws UnknownHostException
  {
    // The first successful lookup is cached for the life of the process, so later host changes are
    // not seen; a failed lookup throws, leaves the cache empty and is retried on the next call.
    if (localHost == null)
    {
      localHost = InetAddress.getLocalHost();
    }
    return localHost;
  }

  /**
   * Give the loopback address.
   * 
   * @throws UnknownHostException
   */
  public static InetAddress getLoopbackAddress() throws UnknownHostException
  {
    // Cached after the first call like getLocalHost; also used to fill HTTP_HOST when no httpHost
    // parameter is given.
    if (loopbackAddress == null)
    {
      loopbackAddress = InetAddress.getLoopbackAddress();
    }
    return loopbackAddress;
  }

  /**
   * Set by the activeSecureRandomForSessionId parameter, whose name is matched in lower case.
   */
  private static boolean isRandomSecure = false;
  /**
   * Set by the activeDeliveryDocumentCloning parameter, whose name is matched in lower case.
   */
  private static boolean activedeliverydocumentcloning = false;

  public static boolean isActivedeliverydocumentcloning()
  {
    return activedeliverydocumentcloning;
  }

  public static boolean isRandomSecure()
  {
    return isRandomSecure;
  }

  /**
   * Filled by getLstParametersInRepository with one loader per events node of every document;
   * entries are only appended and nothing here clears the list, so a second InitRessources run
   * adds its loaders after the earlier ones.
   */
  static List<EventManager.EventManagerLoader> eventsManagers =
      new ArrayList<EventManager.EventManagerLoader>();

  /**
   * Each call asks every loader for its event manager again and builds a new list; a JAXBException
   * from any loader aborts the whole call.
   */
  public static Collection<EventManager> getLoadEventsManager()
      throws JAXBException
  {
    List<EventManager> list = new ArrayList<EventManager>();
    for (EventManager.EventManagerLoader loader : eventsManagers)
    {
      list.add(loader.getEventManager());
    }
    return list;
  }

  /**
   * Set from a security node; getLstParametersInRepository fails when no document defines one, so
   * after a successful start it is non-null.
   */
  static SecurityConfiguration userConfiguration = null;

  static JavaConfiguration javaConfiguration = null;

  /**
   * True only when a security configuration exists and lists at least one user.
   */
  public static boolean hasUser()
  {
    if (userConfiguration != null && userConfiguration.getUsers() != null
        && userConfiguration.getUsers().size() > 0)
    {
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Gives null while no security configuration is loaded; otherwise returns whatever the
   * configuration returns for that name.
   */
  public static SecurityConfiguration.User getUser(String name)
  {
    if (userConfiguration == null)
    {
      return null;
    } else
    {
      return userConfiguration.getUser(name);
    }
  }

  public static SecurityConfiguration.User getAnonymousUser()
  {
    if (userConfiguration == null)
    {
      return null;
    } else
    {
      return userConfiguration.getAnonymousUser();
    }
  }

  public static SecurityConfiguration getUserConfiguration()
  {
    return userConfiguration;
  }

  /**
   * Log name to log parameter map, assigned by InitRessources from the log pass; null until then.
   */
  static Map<String, Map<String, String>> allLogParameters;

  /**
   * Defaults to extension/java when no javaExtensionpath parameter is read.
   */
  public static String javaExtensionpath;

  /**
   * The wsdl file path used to create the delivery calling engine's services
   */
  public static String wsdlFilePath;

  /**
   * Every registered repository by name, including the default and web service ones that
   * initRepositories may create; getRepository and getRepositories read it.
   */
  static Map<String, IDeliveryRepository> repositoryManagers =
      new HashMap<String, IDeliveryRepository>();

  private static IDeliveryRepository defaultRepository = null;
  private static IDeliveryRepository defaultWsdlRepository = null;

  /**
   * Registers each repository the RepositoryManager reports while enforcing these rules: at most
   * one default that is not a web service, unique names, at most one web service repository and it
   * must be flagged default, and the reserved names __default__ and webservices used only by
   * default repositories. Missing defaults are then created as file repositories under
   * DELIVERY_FOLDER.
   */
  private static void initRepositories () throws EngineExceptionI {
    RepositoryManager rm = null;
    try {
      rm = new RepositoryManager();
    } catch (Exception ex) {
      throw new EngineExceptionI("Failed to initialize repositories", ex);
    }

    // Repositories are checked one by one; the first broken rule throws, and those already put
    // into repositoryManagers stay registered.
    Iterator<IDeliveryRepository> it = rm.getRepositories();

    while (it.hasNext()) {
      IDeliveryRepository repo = it.next();
      if (repo.isDefault() && !repo.isWebservice()) {
        // A second default that is not a web service is rejected, naming both repositories in the
        // message.
        if (defaultRepository != null)
          throw new EngineExceptionI("Error, there is already a default repository: " + defaultRepository.getName() + ", impossible to add repo: " + repo.getName());
        defaultRepository = repo;
      } else {
        if (repo.getName().equals("__default__"))
          throw new EngineExceptionI("Error \"__default__\" (reserved word) repository must be the default repository");
      }
      String repositoryName = repo.getName();
      // Names must be unique across all repositories; this is checked before the web service
      // rules.
      if (repositoryManagers.get(repositoryName) != null) {
        // repo already exists!
        throw new EngineExceptionI("Error repository: " + repo.getName() + " already exists");
      } else if (repositoryName.equals("webservices")) {
        // The name webservices is reserved for the single web service repository, which must also
        // be flagged default; the branch below applies the same rules to a repository flagged as a
        // web service under any other name.
        if (defaultWsdlRepository != null) {
          throw new EngineExceptionI("Error : There can't be two webservice repository.");
        }
        if (repo.isDefault()) {
          defaultWsdlRepository = repo;
        } else {
          throw new EngineExceptionI("Error \"" + repositoryName + "\" (reserved word) repository must be the default web service repository");
        }
      } else if (repo.isWebservice()) {
        if (defaultWsdlRepository != null) {
          throw new EngineExceptionI("Error : There can't be two webservice repository.");
        }
        if (repo.isDefault())
          defaultWsdlRepository = repo;
        else
          throw new EngineExceptionI("Error webservice repository must be the default repository");
      }
      repositoryManagers.put(repo.getName(), repo);
    }

    // With no configured default, one is created on DELIVERY_FOLDER named "default", or
    // "__default__" when a configured repository already uses "default".
    if (defaultRepository == null) {
      String name = "default";
      if (repositoryManagers.get(name) != null) {
        // "default" is already used by a configured repository
        name = "__default__";
      }

      // creating the default repository.
      DefaultRepositoryPluginConfiguration conf = new DefaultRepositoryPluginConfiguration(Global.DELIVERY_FOLDER, null, false, 0, AbstractRepositoryBean.ScanMode.direct, false, true, name);
      FileRepository deliveryRepositoryPlugin = new FileRepository(conf, null);
      defaultRepository = new DeliveryRepository(Global.DELIVERY_FOLDER, false, deliveryRepositoryPlugin);
      repositoryManagers.put(name, defaultRepository);
    }

    // Likewise a web service repository is created on the webservices subfolder of
    // DELIVERY_FOLDER, e.g. build/deliveries/webservices with the defaults on a system whose
    // separator is a slash, and registered under the reserved name.
    if (defaultWsdlRepository == null) {
      // creating the default webservice repository.
      DefaultRepositoryPluginConfiguration conf = new DefaultRepositoryPluginConfiguration(Global.DELIVERY_FOLDER + File.separator + "webservices", null, false, 0, AbstractRepositoryBean.ScanMode.direct, false, true, "webservices");
      FileRepository deliveryRepositoryPlugin = new FileRepository(conf, null);
      defaultWsdlRepository = new DeliveryRepository(null, false, deliveryRepositoryPlugin);
      repositoryManagers.put("webservices", defaultWsdlRepository);
    }
  }

  /**
   * Applies the configuration documents in two sweeps: first the keystores of every document, so
   * keys exist before any parameter names them, then for each document its events,
   * javaConfiguration, actionConfiguration, engine parameter and security nodes in that order.
   * Afterwards it requires a security node and a session log level, and fills defaults for
   * sumVariables, HTTP_HOST and javaExtensionpath. Failures leaving the method are logged and
   * rethrown as EngineExceptionI.
   */
  private static int getLstParametersInRepository(Map<Document, File> docs)
      throws EngineExceptionI
  {
    int ret = 0;
    try
    {
      // keystores of every document are loaded before the other nodes
      for (Document doc : docs.keySet())
      {
        NodeList nlLogs = XPathAPI.selectNodeList(doc, "/*/keystores");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          try
          {
            NodeList nlLogsIn = XPathAPI.selectNodeList(doc, "/*/keystores/keystore");
            // A second keystores node in the same document raises an error that the surrounding
            // catch only writes to the console, so startup goes on.
            if (i == 1)
            {
              throw new EngineExceptionI("Error impossible to add more than one keystores node");
            }
            for (int j = 0; j < nlLogsIn.getLength(); j++)
            {
              Node nodeParameters = nlLogsIn.item(j);
              Node fileAttr = nodeParameters.getAttributes().getNamedItem("file");
              try
              {
                KeyStoreConfiguration.KeyStoreDefinition ksd;
                // A non-empty file attribute points to a separate definition file, resolved
                // against the folder of the document that declared it; otherwise the element
                // itself holds the definition. The same file-or-inline rule is used for events,
                // javaConfiguration, actionConfiguration and security nodes.
                if (fileAttr != null && fileAttr.getNodeValue() != null
                    && !fileAttr.getNodeValue().isEmpty())
                {
                  File base = docs.get(doc);
                  File current = new File(base.getParentFile(), fileAttr.getNodeValue());
                  ksd = KeyStoreConfiguration.getKeyStoreDefinition(new File(current.getAbsolutePath()));
                } else
                {
                  ksd = KeyStoreConfiguration.getKeyStoreDefinition(nodeParameters);
                }
                // A failure in one keystore is written to the console as a configuration error,
                // and the keystores after it in the same node are skipped.
                ksd.init();
                ksd.initKeyStore();
              } catch (Exception e)
              {
                throw new EngineExceptionI("Error while initializing keystores: " + e.getMessage());
              }
            }
          } catch (Exception e)
          {
            getConsoleLogger().error("Runtime Configuration Error", e);
          }
        }
      }

      // These nodes are handled one document at a time, so a security node sees only the engine
      // parameters of documents visited before it and of its own document, and the document order
      // comes from the HashMap.
      for (Document doc : docs.keySet())
      {
        NodeList nlLogs = XPathAPI.selectNodeList(doc, "/*/events");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          Node nodeParameters = nlLogs.item(i);
          Node fileAttr = nodeParameters.getAttributes().getNamedItem("file");
          EventManager.EventManagerLoader eml = null;
          if (fileAttr != null && fileAttr.getNodeValue() != null
              && !fileAttr.getNodeValue().isEmpty())
          {
            File base = docs.get(doc);
            File current = new File(base.getParentFile(), fileAttr.getNodeValue());
            eml = new EventManager.EventManagerLoader(new File(current.getAbsolutePath()));
          } else
          {
            eml = new EventManager.EventManagerLoader(nodeParameters);
          }
          // Event loaders accumulate across all documents; any number of events nodes is accepted.
          eventsManagers.add(eml);
        }

        nlLogs = XPathAPI.selectNodeList(doc, "/*/javaConfiguration");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          // A second javaConfiguration node in one document throws out of the method and fails
          // startup, while a later document can still replace the configuration an earlier one
          // set.
          if (i == 1)
          {
            throw new EngineExceptionI("Error impossible to add more than on javaConfiguration node");
          }
          Node nodeParameters = nlLogs.item(i);
          Node fileAttr = nodeParameters.getAttributes().getNamedItem("file");
          if (fileAttr != null && fileAttr.getNodeValue() != null
              && !fileAttr.getNodeValue().isEmpty())
          {
            File base = docs.get(doc);
            File current = new File(base.getParentFile(), fileAttr.getNodeValue());
            javaConfiguration = JavaConfiguration.getJavaConfiguration(new File(current.getAbsolutePath()));
          } else
          {
            javaConfiguration = JavaConfiguration.getJavaConfiguration(nodeParameters);
          }
          javaConfiguration.configure();
        }

        nlLogs = XPathAPI.selectNodeList(doc, "/*/actionConfiguration");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          Node nodeParameters = nlLogs.item(i);
          Node fileAttr = nodeParameters.getAttributes().getNamedItem("file");
          ActionConfiguration actionConfiguration;
          if (fileAttr != null && fileAttr.getNodeValue() != null
              && !fileAttr.getNodeValue().isEmpty())
          {
            File base = docs.get(doc);
            File current = new File(base.getParentFile(), fileAttr.getNodeValue());
            actionConfiguration = ActionConfiguration.getActionConfiguration(new File(current.getAbsolutePath()));
          } else
          {
            actionConfiguration = ActionConfiguration.getActionConfiguration(nodeParameters);
          }
          // Each actionConfiguration node is configured as soon as it is read, with no limit on
          // their number.
          actionConfiguration.configure();
        }

        nlLogs = XPathAPI.selectNodeList(doc, "/*/engineParameters/parameter");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          Node nodeParameters = nlLogs.item(i);
          if (!nodeParameters.getNodeName().equals("parameter"))
          {
            continue;
          }
          NamedNodeMap logParameters = nodeParameters.getAttributes();
          // Each parameter has its own try: a bad value, such as a non-numeric defaultBatchSize,
          // is written to the console and that field keeps its previous value while the remaining
          // parameters are still read. Names are matched exactly, apart from the branches further
          // down that compare the name in lower case.
          try
          {
            // The name and value attributes are both required; a missing one throws
            // NullPointerException, which is reported the same way.
            String parameterName = logParameters.getNamedItem("name").getNodeValue();
            String parameterValue = logParameters.getNamedItem("value").getNodeValue();
            if (parameterName.equals("memoryLogScanDelay"))
            {
              MEMORY_LOG_SCAN_DELAY = Long.valueOf(parameterValue);
            } else if (parameterName.equals("temporaryFolder"))
            {
              TEMPORARY_FOLDER = parameterValue;
            } else if (parameterName.equals("sessionFolder"))
            {
              SESSION_FOLDER = parameterValue;
            } else if (parameterName.equals("deliveryFolder"))
            {
              DELIVERY_FOLDER = parameterValue;
            } else if (parameterName.equals("repositoryCacheFolder"))
            {
              REPOSITORY_CACHE_FOLDER = parameterValue;
            } else if (parameterName.equals("deliveryExtension"))
            {
              DELIVERY_EXTENSION = parameterValue;
            } else if (parameterName.equals("userLogDefaultName"))
            {
              USERLOG_DEFAULT_NAME = parameterValue;
            } else if (parameterName.equals("defaultFetchSize"))
            {
              // Only this parameter swallows a parse failure without any console message.
              try
              {
                DEFAULT_FETCH_SIZE = Integer.valueOf(parameterValue);
              } catch (Exception e1)
              {
              }
            } else if (parameterName.equals("defaultBatchSize"))
            {
              DEFAULT_BATCH_SIZE = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("defaultJdbcConnectionTimeout"))
            {
              DEFAULT_JDBC_CONN_TIMEOUT = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("defaultJdbcQueryTimeout"))
            {
              DEFAULT_JDBC_QUERY_TIMEOUT = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("launchExecutionEngine"))
            {
              launchExecutionEngine = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("launchSchedulerEngine"))
            {
              launchSchedulerEngine = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("useDebugLogFile"))
            {
              useDebugLogFile = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("debugLogFile"))
            {
              debugLogFile = parameterValue;
            } else if (parameterName.equals("debugLevel"))
            {
              debugLevel = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("debugMode"))
            {
              debugMode = parameterValue;
            } else if (parameterName.equals("debugCarriageReturn"))
            {
              debugCarriageReturn = parameterValue;
            } else if (parameterName.equals("defaultSessionReportNumber"))
            {
              DEFAULT_SESSION_REPORT_NUMBER = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("httpHost"))
            {
              HTTP_HOST = parameterValue;
            } else if (parameterName.equals("httpServerPort"))
            {
              HTTP_PORT = Integer.parseInt(parameterValue);
            } else if (parameterName.equals("wsdlFilePath"))
            {
              wsdlFilePath = parameterValue;
            } else if (parameterName.equals("soapServerThreadPoolSize")
                || parameterName.equals("concurrentSessionsLimit"))
            {
              soapServerThreadPoolSize = parameterValue;
            } else if (parameterName.equals("webServiceSecureProtocol"))
            {
              webServiceSecureProtocolType = parameterValue;
            } else if (parameterName.equals("webServiceKeyStoreFile"))
            {
              webServiceHttpsKeyStoreFile = parameterValue;
            } else if (parameterName.equals("webServiceKeyStoreType"))
            {
              webServiceHttpsKeyStoreType = parameterValue;
            } else if (parameterName.equals("webServiceKeyStorePassword"))
            {
              webServiceHttpsKeyStorePassword = parameterValue;
            } else if (parameterName.equals("webServiceKeyPassword"))
            {
              webServiceHttpsKeyPassword = parameterValue;
            } else if (parameterName.equals("webServiceKeyAlias"))
            {
              webServiceHttpsKeyStoreAlias = parameterValue;
            } else if (parameterName.equals("javaExtensionpath"))
            {
              javaExtensionpath = parameterValue;
            } else if (parameterName.equals("stackTraceOnStdOutput"))
            {
              stackTraceOnStdOutput = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("statisticsOnStdOutput"))
            {
              statisticsOnStdOutput = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("sumVariables"))
            {
              // Each occurrence replaces the list rather than extending it. The value is split on
              // newlines and commas and each piece trimmed, e.g. "A, B\nC" gives A, B and C, and
              // "A,,B" gives A, an empty name and B; trailing empty pieces are dropped by split.
              sumVariables = new ArrayList<String>();
              for (String p : parameterValue.split("\n|,"))
              {
                sumVariables.add(p.trim());
              }
            } else if (parameterName.toLowerCase().equals("activesecurerandomforsessionid"))
            {
              isRandomSecure = Boolean.valueOf(parameterValue);
            } else if (parameterName.toLowerCase().equals("activedeliverydocumentcloning"))
            {
              activedeliverydocumentcloning = Boolean.valueOf(parameterValue);
            } else if (parameterName.toLowerCase().equals("webserviceinputmessagekeep"))
            {
              // The value must match a KeepMessageStrategy constant exactly, since Enum.valueOf is
              // case-sensitive; otherwise the error is logged and the previous strategy stays.
              webServiceKeepInputMessage = InvocationCommon.KeepMessageStrategy.valueOf(parameterValue);
            } else if (parameterName.toLowerCase().equals("webserviceoutputmessagekeep"))
            {
              webServiceKeepOutputMessage = InvocationCommon.KeepMessageStrategy.valueOf(parameterValue);
            } else if (parameterName.toLowerCase().equals("webservicefaultmessagekeep"))
            {
              webServiceKeepFaultMessage = InvocationCommon.KeepMessageStrategy.valueOf(parameterValue);
            } else if (parameterName.toLowerCase().equals("passwordcipheringkeyname")
                || parameterName.toLowerCase().equals("globalpasswordcipheringkeyname"))
            {
              // The key name is looked up across all loaded keystores, which is why keystores are
              // loaded in the first sweep. An unknown name, or a key that cannot be loaded, ends
              // in the per-parameter catch, which only logs it, and the current password managers
              // stay in place.
              KeyStoreConfiguration.KeyStoreDefinition pwdKsd = KeyStoreConfiguration.getKeyStore(parameterValue);
              if (pwdKsd == null)
              {
                throw new Exception("Runtime Configuration Error: error while initializing security: key name cannot be found in any keystore node (please check your configuration)");
              }
              try
              {
                // Both passwordCipheringKeyName and globalPasswordCipheringKeyName reach this
                // branch; with both set, the one read last wins.
                KeyStore ks = pwdKsd.initKeyStore();
                KeyStoreConfiguration.KeyStoreDefinition.Key ksKey = pwdKsd.getKey(parameterValue);
                PasswordManagerI newPasswordManager = new PasswordManagerI(ks,
                    ksKey.getAlias(), ksKey.getPassword(),
                    ksKey.getBlockCipherModeOperation());
                // the delivery key follows the global key unless it was set on its own
                if (PasswordManagerI.c.equals(PasswordManagerI.a))
                {
                  PasswordManagerI.c = newPasswordManager;
                }
                PasswordManagerI.a = newPasswordManager;
              } catch (Exception e1)
              {
                throw new Exception("Runtime Configuration Error: error while initializing keystores: could not load key");
              }
              getConsoleLogger().info("Security: Keystore and keys loaded successfully - Specified key will be used");
            } else if (parameterName.toLowerCase().equals("deliverypasswordcipheringkeyname"))
            {
              // Same lookup and error handling as the branch above, but only PasswordManagerI.c is
              // replaced; PasswordManagerI.a is left as it is.
              KeyStoreConfiguration.KeyStoreDefinition pwdKsd = KeyStoreConfiguration.getKeyStore(parameterValue);
              if (pwdKsd == null)
              {
                throw new Exception("Runtime Configuration Error: error while initializing security: key name cannot be found in any keystore node (please check your configuration)");
              }
              try
              {
                KeyStore ks = pwdKsd.initKeyStore();
                KeyStoreConfiguration.KeyStoreDefinition.Key ksKey = pwdKsd.getKey(parameterValue);
                PasswordManagerI.c = new PasswordManagerI(ks, ksKey.getAlias(),
                    ksKey.getPassword(), ksKey.getBlockCipherModeOperation());
              } catch (Exception e1)
              {
                throw new Exception("Runtime Configuration Error: error while initializing keystores: could not load key");
              }
              getConsoleLogger().info("Security: Keystore and keys loaded successfully - Specified key will be used for deliveries");
            } else if (parameterName.toLowerCase().equals("enablehttpclientconnections"))
            {
              // Matched in lower case as enableHttpClientConnections.
              internalActivateHttpRuntime = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("defaultSessionLogLevel"))
            {
              // Must be an integer; a bad value is logged and the field keeps
              // MainEngineI.noLogLevel, which the check after the sweep turns into a startup
              // error.
              DEFAULT_SESSION_LOG_LEVEL = Integer.valueOf(parameterValue);
            } else if (parameterName.equals("defaultChildSessionLogLevelInheritance"))
            {
              DEFAULT_CHILD_SESSION_LOG_LEVEL_INHERITANCE = Boolean.valueOf(parameterValue);
            } else if (parameterName.equals("enableAccessRestrictionOverHTTP"))
            {
              enableAccessRestrictionOverHTTP = Boolean.valueOf(parameterValue);
            }
          } catch (Exception e1)
          {
            getConsoleLogger().error("Runtime Configuration Error", e1);
          }
        }

        nlLogs = XPathAPI.selectNodeList(doc, "/*/security");
        for (int i = 0; i < nlLogs.getLength(); i++)
        {
          // Unlike the other nodes, any security error is both logged and rethrown, failing
          // startup; a second security node in one document is one such error.
          try
          {
            if (i == 1)
            {
              throw new EngineExceptionI("Error impossible to add more than on security node");
            }
            Node nodeParameters = nlLogs.item(i);
            Node fileAttr = nodeParameters.getAttributes().getNamedItem("file");
            if (fileAttr != null && fileAttr.getNodeValue() != null
                && !fileAttr.getNodeValue().isEmpty())
            {
              File base = docs.get(doc);
              File current = new File(base.getParentFile(), fileAttr.getNodeValue());
              userConfiguration = SecurityConfiguration.getClientConfiguration(new File(current.getAbsolutePath()));
            } else
            {
              userConfiguration = SecurityConfiguration.getClientConfiguration(nodeParameters);
            }
            // The callback reads PasswordManagerI.a each time it is called, not when it is
            // registered, so a later reassignment of that field is used.
            userConfiguration.init(new SecurityConfiguration.Encrypt()
            {
              public String encrypt(String str) throws Throwable
              {
                return PasswordManagerI.a.encryptPassword(str);
              }

              public String decrypt(String str) throws Throwable
              {
                return PasswordManagerI.a.decryptPassword(str);
              }
            });
            // Unless enableAccessRestrictionOverHTTP is true or a secure web service protocol is
            // configured, the security configuration must have a non-empty allows list and be
            // limited to localhost, or startup fails; either setting lifts both requirements.
            if (!enableAccessRestrictionOverHTTP && webServiceSecureProtocolType == null)
            {
              if (userConfiguration.getAllowsList() == null
                  || userConfiguration.getAllowsList().isEmpty())
              {
                throw new EngineExceptionI(Messages.getString("Global.2"));
              }
              if (!userConfiguration.isAllowLocalhostOnly())
              {
                throw new EngineExceptionI(Messages.getString("Global.3"));
              }
            }
          } catch (Exception e1)
          {
            getConsoleLogger().error("Runtime Configuration Error", e1);
            throw new Exception("Runtime Configuration Error", e1);
          }
        }
      }

      // A configuration with no security node in any document is rejected.
      if (userConfiguration == null)
      {
        throw new EngineExceptionI(Messages.getString("Global.1"));
      }
      // When no sumVariables parameter was read, a built-in list of thirteen statistic variable
      // names is used instead.
      if (sumVariables == null)
      {
        sumVariables = new ArrayList<String>();
        sumVariables.add("SQL_NB_ROWS");
        sumVariables.add("SQL_STAT_INSERT");
        sumVariables.add("SQL_STAT_UPDATE");
        sumVariables.add("SQL_STAT_DELETE");
        sumVariables.add("XML_NB_ELEMENTS");
        sumVariables.add("XML_NB_ATTRIBUTES");
        sumVariables.add("OUT_FILE_SIZE");
        sumVariables.add("IN_FILE_SIZE");
        sumVariables.add("XML_NB_TEXTS");
        sumVariables.add("SQL_PK_ROWS");
        sumVariables.add("SQL_CAR_ROWS");
        sumVariables.add("WSDL_NB_DONE");
        sumVariables.add("WSDL_NB_ERROR");
      }
      // An empty httpHost is replaced by the host name of the loopback address.
      if (HTTP_HOST.equals(""))
      {
        HTTP_HOST = getLoopbackAddress().getHostName();
      }
      if (javaExtensionpath == null)
      {
        javaExtensionpath = "extension/java";
      }
      // There is no usable default for the session log level: unless defaultSessionLogLevel was
      // set to a value other than MainEngineI.noLogLevel, startup fails here.
      if (DEFAULT_SESSION_LOG_LEVEL == MainEngineI.noLogLevel)
      {
        getConsoleLogger().error("Runtime Configuration Error : The logLevel value is not defined or is not an Integer");
        throw new EngineExceptionI("Runtime Configuration Error : The logLevel value is not defined or is not an Integer");
      }
      return ret;
    } catch (UnknownHostException e1)
    {
      Logger logger = LogManager.getLogger("com.zenriza.engine.main");
      logger.error("Global->getLstParametersInRepository", e1);
      throw new EngineExceptionI("Exception in getLstParametersInRepository", e1);
    } catch (Exception e1)
    {
      Logger logger = LogManager.getLogger("com.zenriza.engine.main");
      logger.error("Global->getLstParametersInRepository", e1);
      throw new EngineExceptionI("Exception in getLstParametersInRepository", e1);
    }
  }

  /**
   * Both default to true and are replaced by the stackTraceOnStdOutput and statisticsOnStdOutput
   * parameters.
   */
  public static Boolean stackTraceOnStdOutput = true;
  public static Boolean statisticsOnStdOutput = true;
  /**
   * Null until getLstParametersInRepository sets it, from the sumVariables parameter or from the
   * built-in list.
   */
  public static List<String> sumVariables;

  /**
   * All three strategies start as if_error and are changed by the webServiceInputMessageKeep,
   * webServiceOutputMessageKeep and webServiceFaultMessageKeep parameters.
   */
  public static InvocationCommon.KeepMessageStrategy webServiceKeepInputMessage =
      InvocationCommon.KeepMessageStrategy.if_error;
  public static InvocationCommon.KeepMessageStrategy webServiceKeepOutputMessage =
      InvocationCommon.KeepMessageStrategy.if_error;
  public static InvocationCommon.KeepMessageStrategy webServiceKeepFaultMessage =
      InvocationCommon.KeepMessageStrategy.if_error;
  /**
   * Kept as the raw configuration string under either of its two parameter names; nothing here
   * parses it as a number.
   */
  public static String soapServerThreadPoolSize;

  /**
   * Builds a suffix that starts with a dot from the first of StartDelivery's job name, session
   * name and delivery name that is set, in that order, or returns an empty string when none is.
   * For a delivery name, colons are dropped and both kinds of slash become underscores, e.g.
   * x:y/z\w gives .xy_z_w.
   */
  public static String getSessionName()
  {
    if (StartDelivery.jobname != null)
    {
      return "." + StartDelivery.jobname;
    }
    if (StartDelivery.sessionName != null)
    {
      return "." + StartDelivery.sessionName;
    }
    if (StartDelivery.deliveryName != null)
    {
      return "." + StartDelivery.deliveryName.replace(":", "").replace("/", "_").replace("\\", "_");
    }
    return "";
  }

  /**
   * Give the right password manager.
   */
  static public String encryptPassword(String keyName, String password)
      throws OtherExceptionI
  {
    // The key name "b.old" selects PasswordManagerI.b; any other name, known or not, uses
    // PasswordManagerI.a, and a null name throws NullPointerException.
    if (keyName.equals("b.old"))
    {
      return PasswordManagerI.b.encryptPassword(password);
    } else
    {
      return PasswordManagerI.a.encryptPassword(password);
    }
  }

  /**
   * Give the right password manager.
   */
  static public String b(
      String keyName, String password, String extra) throws OtherExceptionI
  {
    // For "b.old" it tries PasswordManagerI.b first and, if that throws, retries with
    // PasswordManagerI.a; when both fail, the first error is rethrown, not the second. Other key
    // names go straight to PasswordManagerI.a.
    if (keyName.equals("b.old"))
    {
      try
      {
        return PasswordManagerI.b.decryptPassword(password);
      } catch (Exception e)
      {
        // in case of a regular decipher error, try to decrypt with the key
        // 'a', which should be the current key.
        try
        {
          return PasswordManagerI.a.decryptPassword(password);
        } catch (Exception e_2)
        {
          throw e;
        }
      }
    } else
    {
      return PasswordManagerI.a.decryptPassword(password);
    }
  }

  /**
   * Filled from the webServiceKeyStoreFile, webServiceKeyStoreType, webServiceKeyStorePassword,
   * webServiceKeyPassword, webServiceKeyAlias and webServiceSecureProtocol parameters and null
   * when absent; a non-null protocol type also lifts the localhost-only rule of the security
   * check.
   */
  public static String webServiceHttpsKeyStoreFile;
  public static String webServiceHttpsKeyStoreType;
  public static String webServiceHttpsKeyStorePassword;
  public static String webServiceHttpsKeyPassword;
  public static String webServiceSecureProtocolType;
  public static String webServiceHttpsKeyStoreAlias;

  /**
   * Category names passed to dLog.write; some of them and two of the levels below are also copied
   * into the runtime context.
   */
  public final static String LOG_DEBUG = "DEBUG";
  public final static String LOG_INFO = "INFO";
  public final static String LOG_ERROR = "ERROR";
  public final static String LOG_WARNING = "WARNING";
  public final static int LOG_LEVEL0 = 0;
  public final static int LOG_LEVEL1 = 1;
  public final static int LOG_LEVEL2 = 2;
  public final static int LOG_LEVEL3 = 3;
  public final static int LOG_LEVEL4 = 4;
  public final static int LOG_LEVEL5 = 5;
  public final static int LOG_LEVEL6 = 6;
  public final static int LOG_LEVEL7 = 7;
  public final static int LOG_LEVEL8 = 8;
  public final static int LOG_LEVEL9 = 9;

  /**
   * Without a key name, encrypts with PasswordManagerI.a; otherwise it finds the keystore holding
   * the named key and builds a new PasswordManagerI for this call alone, leaving the shared
   * managers untouched. An unknown key name throws EngineExceptionI.
   */
  public static String c(String password, String keyName) throws Exception
  {
    if (keyName == null || keyName.isEmpty())
    {
      return PasswordManagerI.a.encryptPassword(password);
    }
    KeyStoreConfiguration.KeyStoreDefinition pwdKsd = KeyStoreConfiguration.getKeyStore(keyName);

    if (pwdKsd == null)
    {
      throw new EngineExceptionI("The key \"" + keyName + "\" could not be found in the runtime's configuration. Please make sure it is properly defined.");
    }
    KeyStore ks = pwdKsd.initKeyStore();
    KeyStoreConfiguration.KeyStoreDefinition.Key ksKey = pwdKsd.getKey(keyName);
    PasswordManagerI passwordManager = new PasswordManagerI(ks, ksKey.getAlias(), ksKey.getPassword(), ksKey.getBlockCipherModeOperation());
    return passwordManager.encryptPassword(password);
  }

  /**
   * Give the list of hosts (IP addresses) that have the right to use this
   * engine.
   */
  public static List<String> getRemoteHosts()
  {
    // Never returns null: without a security configuration or a remote host list it gives an
    // immutable empty list.
    if (userConfiguration != null
        && userConfiguration.getRemoteHosts() != null)
    {
      return userConfiguration.getRemoteHosts();
    } else
    {
      return Collections.<String> emptyList();
    }
  }

  /**
   * Give the active repositories.
   */
  public static Set<String> getRepositories()
  {
    // Returns the key view of the live map, so it reflects later registrations, and removing a
    // name from it removes that repository.
    return repositoryManagers.keySet();
  }

  /**
   * Constant to indicate that the HTTP connections (web services over
   * HTTP/HTTPS) will be activated.
   */
  public static boolean internalActivateHttpRuntime = true;

  private static HarvesterManager xdgHarvester = null;

  /**
   * Created on the first request and reused after that; nothing here resets it.
   */
  public static HarvesterManager getXdgHarvestedManager()
  {
    if (xdgHarvester == null)
    {
      xdgHarvester = new HarvesterManager();
    }
    return xdgHarvester;
  }

  /**
   * When true, the security node does not have to define an allows list or be limited to
   * localhost.
   */
  public static boolean enableAccessRestrictionOverHTTP = false;

  /**
   * Built by initRuntimeContext at the end of InitRessources; null before that.
   */
  public static RuntimeContext runtimeContext;

  /**
   * A null name gives the default repository, and webservices or its alias wsdl gives the web
   * service repository; any other name must be registered or EngineExceptionI is thrown. For
   * example getRepository("wsdl") returns the repository registered as webservices even though
   * none is named wsdl.
   */
  public static IDeliveryRepository getRepository(String name) throws EngineExceptionI
  {
    if (name == null)
    {
      if (defaultRepository == null)
      {
        throw new EngineExceptionI("Error there is no default repository");
      }
      return defaultRepository;
    }
    if (!name.equals("webservices") && !name.equals("wsdl"))
    {
      IDeliveryRepository repo = repositoryManagers.get(name);
      if (repo == null)
      {
        throw new EngineExceptionI("Error there is no repository named: \"" + name + "\"");
      }
      return repo;
    }
    if (defaultWsdlRepository == null)
    {
      throw new EngineExceptionI("Error there is no default webservice repository");
    }
    return defaultWsdlRepository;
  }

  /**
   * Builds a RuntimeContext whose getLocalHost uses the cached Global lookup and copies a subset
   * of the current fields and constants into it. The values are copied at call time, so later
   * changes to the fields are not seen by the context.
   */
  public static void initRuntimeContext()
  {
    runtimeContext = new RuntimeContext(){
      @Override
      public InetAddress getLocalHost() throws UnknownHostException
      {
        return Global.getLocalHost();
      }
    };
    runtimeContext.comIndyEngineActionCodes = comIndyEngineActionCodes;
    runtimeContext.comIndyEngineRdbms = comIndyEngineRdbms;
    runtimeContext.commandLine = commandLine;
    runtimeContext.DEFAULT_BATCH_SIZE = DEFAULT_BATCH_SIZE;
    runtimeContext.DEFAULT_FETCH_SIZE = DEFAULT_FETCH_SIZE;
    runtimeContext.DEFAULT_JDBC_CONN_TIMEOUT = DEFAULT_JDBC_CONN_TIMEOUT;
    runtimeContext.DEFAULT_JDBC_RETRY_DELAY = Global.DEFAULT_JDBC_RETRY_NB;
    runtimeContext.DEFAULT_JDBC_RETRY_NB = Global.DEFAULT_JDBC_RETRY_NB;
    runtimeContext.DELIVERY_EXTENSION = DELIVERY_EXTENSION;
    runtimeContext.DELIVERY_FOLDER = DELIVERY_FOLDER;
    runtimeContext.GLOBAL_DATE_FORMAT = GLOBAL_DATE_FORMAT;
    runtimeContext.GLOBAL_MAX_DATE = GLOBAL_MAX_DATE;
    runtimeContext.LOG_DEBUG = LOG_DEBUG;
    runtimeContext.LOG_ERROR = LOG_ERROR;
    runtimeContext.LOG_INFO = LOG_INFO;
    runtimeContext.LOG_LEVEL1 = LOG_LEVEL1;
    runtimeContext.LOG_LEVEL3 = LOG_LEVEL3;
    runtimeContext.TECH_OBJECT_END_DELIMITER = TECH_OBJECT_END_DELIMITER;
    runtimeContext.TECH_OBJECT_START_DELIMITER = TECH_OBJECT_START_DELIMITER;
    runtimeContext.TEMPORARY_FOLDER = TEMPORARY_FOLDER;
    // VAR_PREFIXE is set by InitInternalRessources; calling this before that step would copy null.
    runtimeContext.VAR_PREFIXE = VAR_PREFIXE;
    runtimeContext.VARIABLE_PATH_SEPARATOR = VARIABLE_PATH_SEPARATOR;
    runtimeContext.VARIABLE_PATH_SUFFIXE = VARIABLE_PATH_SUFFIXE;
    runtimeContext.XML_ENGINE_REPOSITORY = XML_ENGINE_REPOSITORY;
  }
}
