package com.zenriza.engine.main.scripting;

import com.zenriza.engine.command.impl.InternalEngineCommandsI;
import com.zenriza.engine.common.actioncodes.connection.JdbcConnectionManager;
import com.zenriza.engine.common.compiler.impl.TorrimexJavaCompilerFactoryImpl;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.IJsonUtils;
import com.zenriza.engine.core.IModuleAccess;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.UtilsService;
import com.zenriza.engine.core.classloader.DirectoryClassLoader;
import com.zenriza.engine.core.classloader.IClassLoader;
import com.zenriza.engine.core.common.LocalSession;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.compiler.TorrimexJavaCompiler;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.jdbc.INamedResultSetsProcessor;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.core.jdbc.IResultSetPreviousRowComparator;
import com.zenriza.engine.core.jdbc.IResultSetsKeyPairComparator;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.core.manager.INamedObjectManager;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.core.module.classloader.TorrimexClassLoaderRegistry;
import com.zenriza.engine.core.naming.IInitialContextManager;
import com.zenriza.engine.main.EngineContextI;
import com.zenriza.engine.manager.Action;
import com.zenriza.engine.naming.impl.InitialContextManager;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;
import com.zenriza.runtime.api.impl.jdbc.NamedResultSetsProcessor;
import com.zenriza.runtime.api.impl.jdbc.ResultSetPreviousRowComparator;
import com.zenriza.runtime.api.impl.jdbc.ResultSetsKeyPairComparator;
import com.drarara.xdi.engine.common.EngineFactory;
import com.drarara.xdi.engine.common.exceptions.ActionExceptionI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Script-facing facade over one action's context and the engine context. It owns the statements
 * registered in jpstrsl and the connections opened through getConnection, and close() releases
 * both.
 */
public class ScriptContextI implements IScriptContext {
  EngineContextI engineContext = null;
  IActionContext actionContext = null;
  String executionType = null;
  public Object retValue = null;
  
  private final Logger logger = LogManager.getLogger(this.getClass());

  public ScriptContextI(IActionContext act, EngineContextI engineContext, String pExecutionType) {
    super();
    // jsonUtils is static, so every new instance reassigns it for all instances. If the lookup
    // fails, the failure is only logged and the previous value stays.
    try {
      jsonUtils = UtilsService.getJsonUtils();
    } catch (Exception e) {
      logger.warn("Unexpected", e);
    }
    // Only getConnection adds to this list, and close() empties it by closing each manager.
    this.connections = new ArrayList<>();
    actionContext = act;
    this.engineContext = engineContext;
    executionType = pExecutionType;
  }

  /**
   * Adds a monitoring variable with the specified value.
   *
   * @param name  The name of the variable.
   * @param value The new value of the variable.
   */
  public void publishVariable(String name, String value) {
    // Overloads default type to null and real-time reporting to false.
    this.publishVariable(name, value, null, false);
  }

  public IClassLoader getDirectoryClassLoader(String path) throws Exception {
    return DirectoryClassLoader.getLoader(Thread.currentThread().getContextClassLoader(), path, LogManager.getLogger(DirectoryClassLoader.class.getName()));
  }

  /**
   * Adds a monitoring variable with the specified value.
   *
   * @param name  The name of the variable.
   * @param value The new value of the variable.
   * @param type  The type of the variable.
   */
  public void publishVariable(String name, String value, String type) {
    this.publishVariable(name, value, type, false);
  }

  /**
   * Adds a monitoring variable with the specified value.
   *
   * @param name           The name of the variable.
   * @param value          The new value of the variable.
   * @param pRealTimeReport Indicates whether the change is immediately logged or not.
   */
  public void publishVariable(String name, String value, boolean pRealTimeReport) {
    this.publishVariable(name, value, null, pRealTimeReport);
  }

  /**
   * Adds a monitoring variable with the specified value.
   *
   * @param name           The name of the variable.
   * @param value          The new value of the variable.
   * @param type           The type of the variable.
   * @param pRealTimeReport Indicates whether the change is immediately logged or not.
   */
  public void publishVariable(String name, String value, String type, boolean pRealTimeReport) {
    // The last argument false records a plain (last-value) variable. The cumulative variants pass
    // true.
    this.engineContext.addVariable(name, this.actionContext.getActionName(), value, type, pRealTimeReport, false);
  }

  /**
   * Stores the cumulated value of a variable.
   *
   * @param name  The name of the variable.
   * @param value The updated value of the variable.
   */
  public void publishCumulativeVariable(String name, String value) {
    this.publishCumulativeVariable(name, value, null, false);
  }

  /**
   * Stores the cumulated value of a variable.
   *
   * @param name  The name of the variable.
   * @param value The updated value of the variable.
   * @param type  The type of the variable.
   */
  public void publishCumulativeVariable(String name, String value, String type) {
    this.publishCumulativeVariable(name, value, type, false);
  }

  /**
   * Stores the cumulated value of a variable.
   *
   * @param name           The name of the variable.
   * @param value          The updated value of the variable.
   * @param pRealTimeReport Indicates whether the change is immediately logged or not.
   */
  public void publishCumulativeVariable(String name, String value, boolean pRealTimeReport) {
    this.publishCumulativeVariable(name, value, null, pRealTimeReport);
  }

  /**
   * Stores the cumulated value of a variable.
   *
   * @param name           The name of the variable.
   * @param value          The updated value of the variable.
   * @param type           The type of the variable.
   * @param pRealTimeReport Indicates whether the change is immediately logged or not
   */
  public void publishCumulativeVariable(String name, String value, String type, boolean pRealTimeReport) {
    // Same call as publishVariable except the cumulative flag is true, so values accumulate for
    // the aggregate functions.
    this.engineContext.addVariable(name, this.actionContext.getActionName(), value, type, pRealTimeReport, true);
  }

  /**
   * Get the iteration number of the action currently running.
   *
   * @return The iteration number.
   */
  public long getCurrentBindIteration() {
    return this.actionContext.getCurrentBindIteration();
  }

  /**
   * Calculates the sum of the cumulated values of the variable with the specified name within the default scope ("/").
   *
   * @param vName Name of the variable
   * @return The result of the calculation, 0 by default in case of error
   */
  public String sumVariable(String vName) {
    return this.sumVariable(vName, "/");
  }

  /**
   * Calculates the average of the cumulated values of the variable with the specified name within the default scope ("/").
   *
   * @param vName Name of the variable
   * @return The result of the calculation, 0 by default in case of error
   */
  public String averageVariable(String vName) {
    return this.averageVariable(vName, "/");
  }

  /**
   * Returns the number of values stored for the cumulated values of the variable with the specified name within the default scope("/")
   *
   * @param vName Name of the variable
   * @return The result of the calculation, 0 by default in case of error
   */
  public String countVariable(String vName) {
    return this.countVariable(vName, "/");
  }

  /**
   * Retrieves the minimum value of the cumulated values of the variable with the specified name within the default scope ("/").
   *
   * @param vName Name of the variable
   * @return The result of the calculation, 0 by default in case of error
   */
  public String minVariable(String vName) {
    return this.minVariable(vName, "/");
  }

  /**
   * Retrieves the maximum value of the cumulated values of the variable with the specified name within the default scope ("/").
   *
   * @param vName Name of the variable
   * @return The result of the calculation, 0 by default in case of error
   */
  public String maxVariable(String vName) {
    return this.maxVariable(vName, "/");
  }

  /**
   * Calculates the sum of the cumulated values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable
   * @param startingPath Root path to be used as a scope. All variable values below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error
   */
  public String sumVariable(String vName, String startingPath) {
    // Aggregate codes used throughout: 1 sum, 2 min, 3 max, 4 avg, 5 count. Any exception,
    // including a null result from the engine, leaves the "0" default.
    String v = "0";
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, 1, startingPath, "$NO_SCRIPT$").getValue();
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * Returns the number of values stored for the cumulated values of the variable with the specified name within the specified scope
   *
   * @param vName        Name of the variable.
   * @param startingPath Root path to be used as a scope. All variable values below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in the event of an error.
   */
  public String countVariable(String vName, String startingPath) {
    String v = "0";
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, 5, startingPath, "$NO_SCRIPT$").getValue();
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * Calculates the average of the cumulated values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable.
   * @param startingPath Root path to be used as a scope. All variable values below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error.
   */
  public String averageVariable(String vName, String startingPath) {
    String v = "0";
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, 4, startingPath, "$NO_SCRIPT$").getValue();
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * Retrieves the minimum value of the accumulated values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable.
   * @param startingPath Root path to be used as a scope. All values of the variable below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error
   */
  public String minVariable(String vName, String startingPath) {
    String v = "0";
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, 2, startingPath, "$NO_SCRIPT$").getValue();
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * Retrieves the maximum value of the cumulative values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable.
   * @param startingPath Path to be used as the root of the scope. All values of the variable under this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error
   */
  public String maxVariable(String vName, String startingPath) {
    String v = "0";
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, 3, startingPath, "$NO_SCRIPT$").getValue();
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * Get the numerical value associated with the aggregateVariable function from the string passed as a parameter.
   *
   * @param tAggreg String associated with an aggregate variable function
   * @return Numerical value associated with the aggregate variable function, the sum code by default
   */
  private int getIntTypeAggreg(String tAggreg) {
    // An unrecognised name falls back to sum, so "median" aggregates as a sum. Matching ignores
    // case. A null name throws NullPointerException here, outside any catch.
    int typeAggreg = 1;
    if (tAggreg.equalsIgnoreCase("sum")) {
      typeAggreg = 1;
    } else if (tAggreg.equalsIgnoreCase("count")) {
      typeAggreg = 5;
    } else if (tAggreg.equalsIgnoreCase("min")) {
      typeAggreg = 2;
    } else if (tAggreg.equalsIgnoreCase("max")) {
      typeAggreg = 3;
    } else if (tAggreg.equalsIgnoreCase("avg")) {
      typeAggreg = 4;
    }
    return typeAggreg;
  }

  /**
   * Calculates an aggregate of the cumulated values of the variable with the specified name within the default scope ("/").
   *
   * @param vName Name of the variable.
   * @param tAggreg Chosen aggregate function: sum, count, min, max, avg
   * @return The result of the calculation, 0 by default in case of error
   */
  public int aggregateVariable(String vName, String tAggreg) {
    int typeAggreg = this.getIntTypeAggreg(tAggreg);
    // The string overloads scope to "/", unlike the variable lookups further down, which default
    // to "~/".
    return this.aggregateVariable(vName, typeAggreg, "/");
  }

  /**
   * Calculates an aggregate of the cumulated values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable.
   * @param tAggreg      Chosen aggregate function: sum, count, min, max, avg
   * @param startingPath Path to be used as the root of the scope. All variable values below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error
   */
  public int aggregateVariable(String vName, String tAggreg, String startingPath) {
    int typeAggreg = this.getIntTypeAggreg(tAggreg);
    return this.aggregateVariable(vName, typeAggreg, startingPath);
  }

  /**
   * Calculates an aggregate of the cumulated values of the variable with the specified name within the specified scope.
   *
   * @param vName        Name of the variable.
   * @param typeAggreg   Numeric code of the chosen aggregate function
   * @param startingPath Root path to be used as a scope. All variable values below this path and this very node will be taken into account.
   * @return The result of the calculation, 0 by default in case of error
   */
  public int aggregateVariable(String vName, int typeAggreg, String startingPath) {
    String v = "0";
    int retVal = 0;
    try {
      v = this.engineContext.aggregateVariable(this.actionContext.getActionName(), vName, typeAggreg, startingPath, "$NO_SCRIPT$").getValue();
      // The result must parse as an int. Something like "2.5" from an average, or an overflowing
      // sum, throws here and the method returns 0.
      retVal = Integer.valueOf(v);
    } catch (Exception ignored) {
    }
    return retVal;
  }

  /**
   * Get the Java runtime of the current JVM.
   *
   * @return The java.lang.Runtime object.
   */
  public Runtime getRuntime() {
    return Runtime.getRuntime();
  }

  /**
   * Retrieves the last value of the variable with the specified name.
   *
   * @param vName Name of the variable.
   * @return The current value of the variable.
   */
  public String getVariableValue(String vName) {
    // Any failure, including an unknown variable whose lookup yields null, returns "" rather than
    // throwing.
    String ret = "";
    try {
      ret = this.engineContext.getExpressionVariable(vName, this.actionContext.getActionName()).getValue();
    } catch (Exception ignored) {
    }
    return ret;
  }

  /**
   * Gets the source of the last value of the variable with the specified name.
   *
   * @param vName Name of the variable.
   * @return The source of the current value of the variable.
   */
  public String getVariableSource(String vName) {
    String ret = "";
    try {
      ret = this.engineContext.getExpressionVariable(vName, this.actionContext.getActionName()).getSource();
    } catch (Exception ignored) {
    }
    return ret;
  }

  /**
   * Gets the cumulative value of the variable with the specified name.
   *
   * @param vName Name of the variable.
   * @return The cumulative value of the variable.
   */
  public Object getVariableCumulativeValue(String vName) {
    // Returns null on any failure, so callers must null-check.
    Object ret = null;
    try {
      ret = this.engineContext.getExpressionVariable(vName, this.actionContext.getActionName()).getCumulativeValue();
    } catch (Exception ignored) {
    }
    return ret;
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName Name of the variable.
   * @return List of variables.
   */
  public List<Variable> getLstVariablesByName(String vName) {
    return this.getLstVariablesByName(vName, false);
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName      Name of the variable.
   * @param withErrors Error flag passed to the variable lookup.
   * @return List of variables.
   */
  public List<Variable> getLstVariablesByName(String vName, boolean withErrors) {
    // The default search path here is "~/", not the "/" used by the aggregate helpers.
    return this.getLstVariablesByName(vName, "~/", withErrors);
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName        Name of the variable.
   * @param startingPath Indicates where to start searching for the variable.
   * @return List of variables.
   */
  public List<Variable> getLstVariablesByName(String vName, String startingPath) {
    // Never returns null. A null map from the engine becomes an empty list, and the order follows
    // the map's iteration order.
    ArrayList<Variable> al = null;
    Map<String, Variable> tm = this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, startingPath, false);
    if (tm != null) {
      al = new ArrayList<>(tm.values());
    } else {
      al = new ArrayList<>();
    }
    return al;
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName        Name of the variable.
   * @param startingPath Indicates where to start searching for the variable.
   * @param withErrors   Error flag passed to the variable lookup.
   * @return List of variables.
   */
  public List<Variable> getLstVariablesByName(String vName, String startingPath, boolean withErrors) {
    ArrayList<Variable> al = null;
    Map<String, Variable> tm = this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, startingPath, withErrors);
    if (tm != null) {
      al = new ArrayList<>(tm.values());
    } else {
      al = new ArrayList<>();
    }
    return al;
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName Name of the variable.
   * @return Map of variables.
   */
  public Map<String, Variable> getVariableTreeByName(String vName) {
    // Unlike the list variants, this passes the engine's map through unchanged, so it may be null.
    return this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, "~/", false);
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName        Name of the variable.
   * @param startingPath Indicates where to start searching for the variable.
   * @return Map of variables.
   */
  public Map<String, Variable> getVariableTreeByName(String vName, String startingPath) {
    return this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, startingPath, false);
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName      Name of the variable.
   * @param withErrors Error flag passed to the variable lookup.
   * @return Map of variables.
   */
  public Map<String, Variable> getVariableTreeByName(String vName, boolean withErrors) {
    return this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, "~/", withErrors);
  }

  /**
   * Retrieves the session variables with the specified name.
   *
   * @param vName        Name of the variable.
   * @param startingPath Indicates where to start searching for the variable.
   * @param withErrors   Error flag passed to the variable lookup.
   * @return Map of variables.
   */
  public Map<String, Variable> getVariableTreeByName(String vName, String startingPath, boolean withErrors) {
    return this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), vName, startingPath, withErrors);
  }

  /**
   * Retrieves the error message variables of the session.
   *
   * @return List of variables.
   */
  public List<Variable> getLstErrors() {
    return this.getLstErrors("~/");
  }

  /**
   * Retrieves the error message variables of the session.
   *
   * @param startingPath Indicates where to start searching for the variable.
   * @return List of variables.
   */
  public List<Variable> getLstErrors(String startingPath) {
    ArrayList<Variable> al = null;
    // Error messages are looked up as variables named CORE_RET_MESS, with the error flag forced to
    // true.
    Map<String, Variable> tm = this.engineContext.getLstSessionVariablesByName(this.actionContext.getActionName(), VariableType.CORE_RET_MESS.getName(), startingPath, true);
    if (tm != null) {
      al = new ArrayList<>(tm.values());
    } else {
      al = new ArrayList<>();
    }
    return al;
  }

  /**
   * Throws an exception for the action currently running.
   *
   * @param exceptionMsg Message associated with the exception.
   * @throws ActionExceptionI Exception returned.
   */
  public void throwException(String exceptionMsg) throws ActionExceptionI {
    throw new com.drarara.xdi.engine.common.exceptions.ActionExceptionI(exceptionMsg);
  }

  /**
   * Decrypts the given password. Only done for scenario executions.
   *
   * @param encryptedPassword The password to be decrypted
   * @return Decrypted password, empty if not decrypted
   */
  private String privateDecryptPassword(String encryptedPassword) {
    // Only execution type "s" decrypts. Any other type returns "" without calling the action
    // context. A null executionType throws NullPointerException.
    if (executionType.equals("s")) {
      try {
        return this.actionContext.decryptString(encryptedPassword);
      } catch (EngineExceptionI e) {
        // A decryption failure is logged and also ends in "", so callers cannot tell it from a
        // non-"s" execution.
        logger.warn("Error decrypting password", e);
      }
    }
    return "";
  }

  /**
   * Decrypts the given password.
   *
   * @param encryptedPassword The password to be decrypted
   * @return Decrypted password
   */
  @Deprecated
  public String decryptPassword(String encryptedPassword) {
    return privateDecryptPassword(encryptedPassword);
  }

  /**
   * Decrypts the given password.
   *
   * @param encryptedPassword The password to be decrypted
   * @return Decrypted password
   */
  public String password(String encryptedPassword) {
    return privateDecryptPassword(encryptedPassword);
  }

  /**
   * Instantiates the named class through the given class loader with its no-arg constructor.
   *
   * @param classLoader The class loader used to load the class
   * @param name        The class name
   * @return The new instance
   */
  public Object newInstance(ClassLoader classLoader, String name) throws SecurityException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // A null argument array selects the no-arg constructor.
    return newInstance(classLoader, name, null);
  }

  /**
   * Instantiates the named class through the given class loader.
   *
   * @param classLoader The class loader used to load the class
   * @param name        The class name
   * @param initargs    The constructor arguments, or null for the no-arg constructor
   * @return The new instance
   */
  public Object newInstance(ClassLoader classLoader, String name, Object[] initargs) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
    return this.initClass(name, initargs, classLoader);
  }

  /**
   * Create a java compiler object
   *
   * @return A java compiler object
   */
  public TorrimexJavaCompiler createJavaCompiler() {
    // Default parent is the loader that loaded this class, not the thread context loader.
    return this.createJavaCompiler(this.getClass().getClassLoader());
  }

  /**
   * Create a java compiler object
   *
   * @param parentClassLoader The parent class loader
   * @return A java compiler object
   */
  public TorrimexJavaCompiler createJavaCompiler(ClassLoader parentClassLoader) {
    return TorrimexJavaCompilerFactoryImpl.INSTANCE.newCompiler(parentClassLoader);
  }

  /**
   * Registers a class loader under the given name in the session.
   *
   * @param name The class loader name
   * @param cl   The class loader
   */
  public void addSessionClassLoader(String name, ClassLoader cl) throws Exception {
    this.actionContext.getEngineContext().addSessionClassLoader(name, cl);
  }

  /**
   * Returns the session class loader registered under the given name.
   *
   * @param name The class loader name
   */
  public ClassLoader getSessionClassLoader(String name) throws Exception {
    return this.actionContext.getEngineContext().getSessionClassLoader(name);
  }

  /**
   * Create a class loader from the files of a directory
   *
   * @param parentClassLoader The parent class loader
   * @param file              The directory
   * @param deeply            Include sub folders ?
   * @param filterExtension   Extensions to include, separated by '|', or null
   * @return a class loader
   * @throws Exception
   */
  public ClassLoader createClassLoaderFromDir(ClassLoader parentClassLoader, String file, boolean deeply, String filterExtension) throws Exception {
    if (filterExtension != null) {
      // split takes a regex, so the pipe is escaped. For example, "jar|zip" gives {"jar","zip"}. A
      // null filter becomes an empty array.
      return TorrimexJavaCompilerFactoryImpl.INSTANCE.createClassLoaderFromDir(parentClassLoader, file, deeply, filterExtension.split("\\|"));
    } else {
      return TorrimexJavaCompilerFactoryImpl.INSTANCE.createClassLoaderFromDir(parentClassLoader, file, deeply, new String[0]);
    }
  }

  /**
   * Instantiates the named class through the system class loader with its no-arg constructor.
   *
   * @param name The class name
   * @return The new instance
   */
  @Deprecated
  public Object initClass(String name) throws SecurityException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    return this.initClass(name, null);
  }

  /**
   * Instantiates the named class through the system class loader.
   *
   * @param name     The class name
   * @param initargs The constructor arguments, or null for the no-arg constructor
   * @return The new instance
   */
  @Deprecated
  public Object initClass(String name, Object[] initargs) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
    // The deprecated overloads load through the system class loader, so classes visible only to
    // module or session loaders are not found.
    return this.initClass(name, initargs, ClassLoader.getSystemClassLoader());
  }

  /**
   * Instantiates the named class through the given class loader, choosing the constructor from the runtime classes of the arguments.
   *
   * @param name        The class name
   * @param initargs    The constructor arguments, or null for the no-arg constructor
   * @param classLoader The class loader used to load the class
   * @return The new instance
   */
  @Deprecated
  public Object initClass(String name, Object[] initargs, ClassLoader classLoader) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
    Class clazz = classLoader.loadClass(name);

    if (initargs == null) {
      // Null initargs uses the public no-arg constructor. An empty array goes down the other
      // branch and reaches the same constructor through getConstructor().
      return clazz.newInstance();
    } else {
      List<Class> list = new ArrayList<Class>();
      if (initargs != null) {
        for (Object o : initargs) {
          // Constructors are matched on the exact runtime classes of the arguments. An Integer
          // argument will not match an int or Object parameter, and an ArrayList will not match a
          // List parameter; both cases throw NoSuchMethodException. A null element throws
          // NullPointerException.
          list.add(o.getClass());
        }
      }

      Class[] clazzs = new Class[list.size()];
      list.toArray(clazzs);
      // getConstructor only sees public constructors.
      Constructor constructor = clazz.getConstructor(clazzs);

      return constructor.newInstance(initargs);
    }
  }

  private IEngineClient getEngineApi() throws Exception {
    return this.engineContext.getEngineApi();
  }

  /**
   * Execute several engine commands
   *
   * @param commands         The commands to execute
   * @param commandSeparator Regular expression separating the commands
   * @return The output of each command
   * @throws Exception
   */
  public List<String> executeCommands(String commands, String commandSeparator) throws Exception {
    List<String> rets = new ArrayList<String>();
    // The separator is a regular expression, so ";" works as-is but "|" or "." must be escaped.
    // Each piece is trimmed, and the engine API is fetched again for every command.
    for (String command : commands.split(commandSeparator)) {
      rets.add(this.executeCommand(getEngineApi(), command.trim()));
    }
    return rets;
  }

  public List<String> executeRemoteCommands(String host, int port, String commands, String commandSeparator) throws Exception {
    return executeRemoteCommands(host, port, commands, commandSeparator, null, null);
  }

  public List<String> executeRemoteCommands(String host, int port, String commands, String commandSeparator, String user, String password) throws Exception {
    List<String> rets = new ArrayList<String>();
    // Each command goes through executeRemoteCommand, which opens its own session, so N commands
    // mean N connections.
    for (String command : commands.split(commandSeparator)) {
      rets.add(this.executeRemoteCommand(host, port, command.trim(), user, password, true));
    }
    return rets;
  }

  /**
   * Execute an engine command
   *
   * @param command A {@link String} representing the command to execute
   * @return The output of the command
   * @throws Exception
   */
  public String executeCommand(String command) throws Exception {
    return executeCommand(getEngineApi(), command);
  }

  private String executeCommand(IEngineClient runtime, String command) throws Exception {
    // Output is captured in memory and returned as one string. If the command throws, the
    // exception propagates and the captured output is discarded.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    InternalEngineCommandsI engineCommands = new InternalEngineCommandsI(ps, runtime, true, true, true, new HashMap<>());
    engineCommands.executeCommandWithException(command);

    // PrintStream and toString() both use the platform default charset, so the bytes round-trip
    // consistently.
    String ret = baos.toString();
    baos.close();
    return ret;
  }

  /**
   * Execute an engine command
   *
   * @param host    A {@link String} representing the IP or hostname of an engine api
   * @param port    Port
   * @param command A {@link String} representing the command to execute
   * @return The output of the command
   * @throws Exception
   */
  public String executeRemoteCommand(String host, int port, String command) throws Exception {
    return executeRemoteCommand(host, port, command, null, null, true);
  }

  /**
   * Execute an engine command
   *
   * @param host     A {@link String} representing the IP or hostname of an engine api
   * @param port     Port
   * @param command  A {@link String} representing the command to execute
   * @param user     User
   * @param password password
   * @return The output of the command
   * @throws Exception
   */
  public String executeRemoteCommand(String host, int port, String command, String user, String password) throws Exception {
    // "user" is always put, even when null. "password" is only added when non-empty.
    Map<String, String> credentials = new HashMap<String, String>();
    credentials.put("user", user);
    if (password != null && !password.isEmpty()) {
      credentials.put("password", password);
    }
    LocalSession session = EngineFactory.getEngine(host, port, credentials);
    return executeCommand(session.getRemoteObject(), command);
  }

  /**
   * Execute an engine command
   *
   * @param host     A {@link String} representing the IP or hostname of an engine api
   * @param port     Port
   * @param command  A {@link String} representing the command to execute
   * @param user     User
   * @param password password
   * @param optionnal Not used
   * @return The output of the command
   * @throws Exception
   */
  public String executeRemoteCommand(String host, int port, String command, String user, String password, boolean optionnal) throws Exception {
    // The boolean is ignored, and the call is identical to the five-argument overload.
    return executeRemoteCommand(host, port, command, user, password);
  }

  @Override
  public IInitialContextManager getInitialContextManager() {
    return InitialContextManager.getDefault();
  }

  /**
   * The single bound statement of this context. Once set, createBindedPreparedStatement refuses to
   * create another.
   */
  JdbcPreparedStatementToResultSet jpstrs = null;
  /**
   * Synchronized because statements can be added from script threads. close() ends and closes
   * every entry.
   */
  List<JdbcPreparedStatementToResultSet> jpstrsl = Collections.synchronizedList(new ArrayList<JdbcPreparedStatementToResultSet>());
  /**
   * Static, so shared by every ScriptContextI. See the constructor.
   */
  public static IJsonUtils jsonUtils;
  List<JdbcConnectionManager> connections;

  @Override
  public IPreparedStatementToResultSet createBindedPreparedStatement() throws EngineExceptionI, SQLException {
    // At most one bound statement per context. A second call throws.
    if (jpstrs != null) throw new EngineExceptionI(Messages.getString("ScriptContextI.0"));//$NON-NLS-1$
    IActionBind aBind = actionContext.getSrcBind(actionContext.getActionName());
    // Requires at least one bound target action, otherwise it throws.
    if (aBind != null && !aBind.getLstBindedActions().isEmpty()) {
      String[] ids = new String[aBind.getLstBindedActions().size()];
      int i = 0;
      boolean useFileQueue = false;
      for (Object value : aBind.getLstBindedActions().values()) {
        Action action = (Action) value;
        ids[i++] = action.getActionId();
        // ids.length is the total target count, fixed before the loop. The file queue is used only
        // when there are two or more targets and one of them has several father links. For
        // example, two targets where one is fed by two parents gives true.
        if (ids.length > 1 && action.lstFatherLinks.size() > 1) useFileQueue = true;
      }
      // Binding to the targets is deferred until the first row is added, and happens only once. A
      // statement that never receives rows never binds.
      jpstrs = new JdbcPreparedStatementToResultSet() {
        boolean bindIsStarted = false;

        @Override
        public void handleBeforeAdd() throws SQLException {
          if (!bindIsStarted) {
            try {
              ScriptContextI.this.actionContext.bindWithTarget(getNotFetchedResultSetBindI());
            } catch (EngineExceptionI e) {
              throw new SQLException(e);
            } catch (InterruptedException e) {
              // Restores the interrupt flag before wrapping, so callers up the stack still see the
              // interruption.
              Thread.currentThread().interrupt();
              throw new SQLException(e);
            }
            bindIsStarted = true;
          }
        }
      };
      // Consumers must be set before the statement is handed to the script.
      jpstrs.setConsumers(useFileQueue, ids);
      // Registered so that close() ends and closes it.
      jpstrsl.add(jpstrs);
      return jpstrs;
    } else throw new EngineExceptionI(Messages.getString("ScriptContextI.1"));//$NON-NLS-1$
  }

  @Override
  public IPreparedStatementToResultSet createPreparedStatement(boolean autoClose) throws EngineExceptionI, SQLException {
    JdbcPreparedStatementToResultSet statement = new JdbcPreparedStatementToResultSet();
    // With autoClose false, the caller owns the statement and close() will not touch it.
    if (autoClose) jpstrsl.add(statement);
    return statement;
  }

  @Override
  public IPreparedStatementToResultSet createPreparedStatement() throws EngineExceptionI, SQLException {
    return createPreparedStatement(true);
  }

  @Override
  public void close() throws SQLException {
    for (JdbcPreparedStatementToResultSet statement : jpstrsl)
      if (statement != null) {
        try {
          // end() runs before close(). The finally still closes the statement if end() throws.
          statement.end();
        } finally {
          statement.close();
        }
      }
    jpstrsl.clear();
    // Connections are closed after the statements that may use them.
    for (JdbcConnectionManager jcm : connections) jcm.close();
    // After close(), every method that reads actionContext throws NullPointerException, so the
    // context is not reusable.
    actionContext = null;
  }

  @Override
  public ResultSet getSourceResultSet() throws SQLException {
    // Returns a result set only when the target bind holds a NotFetchedResultSetBindI, keyed by
    // this action's id. Otherwise it returns null.
    IActionBind trgBind = actionContext.getTrgBind(actionContext.getActionName());
    if (trgBind != null) {
      Object bound = trgBind.getBindedObject();
      if (bound instanceof NotFetchedResultSetBindI)
        return ((NotFetchedResultSetBindI) bound).getResultSet(actionContext.getActionId());
    }
    return null;
  }

  @Override
  public IJsonUtils getJsonUtils() {
    return jsonUtils;
  }

  @Override
  public void setReturnValue(Object object) {
    retValue = object;
  }

  @Override
  public Object getReturnValue() {
    return retValue;
  }

  @Override
  public INamedObjectManager getNamedObjectManager() {
    return actionContext.getNamedObjectManager();
  }

  @Override
  public void exposeNamedObject(String name) throws Exception {
    INamedObjectManager nom = getNamedObjectManager();
    // Blocks until the named object is available. Every path below ends in waitCompleted, so this
    // method also blocks until the object is marked completed.
    final Object resource = nom.waitObject(name);
    IActionBind aBind = actionContext.getSrcBind(actionContext.getActionName());
    if (aBind != null) {
      String[] ids = new String[aBind.getLstBindedActions().size()];
      int i = 0;
      boolean useFileQueue = false;
      for (Object value : aBind.getLstBindedActions().values()) {
        Action action = (Action) value;
        ids[i++] = action.getActionId();
        if (ids.length > 1 && action.lstFatherLinks.size() > 1) useFileQueue = true;
      }
      // Pending consumer ids. Duplicate ids collapse, and the object is completed when the last
      // distinct consumer closes.
      final Set<String> set = new HashSet<>();
      Collections.addAll(set, ids);
      if (resource instanceof JdbcPreparedStatementToResultSet) {
        final JdbcPreparedStatementToResultSet jpstrs = (JdbcPreparedStatementToResultSet) resource;
        jpstrs.setConsumers(useFileQueue, ids);
        actionContext.bindWithTarget(new NotFetchedResultSetBindI() {

          @Override
          public ResultSet initResultSet(String id) throws SQLException {
            return jpstrs.getNotFetchedResultSetBindI().initResultSet(id);
          }

          @Override
          public void closeResultSet(String id) throws SQLException {
            try {
              // Consumers may close concurrently. Locking the set ensures setCompleted is called
              // exactly once, when the set becomes empty.
              synchronized (set) {
                set.remove(id);
                if (set.isEmpty()) nom.setCompleted(name);
              }
            } catch (Exception e) {
              throw new SQLException(e);
            } finally {
              // Runs in finally, so the underlying result set is closed even if setCompleted
              // fails.
              jpstrs.getNotFetchedResultSetBindI().closeResultSet(id);
            }
          }

          @Override
          public ResultSet getResultSet(String id) throws SQLException {
            return jpstrs.getNotFetchedResultSetBindI().getResultSet(id);
          }
        });
        // Marked ready only after the bind is in place, and the statement is started after that.
        nom.setReady(name);
        jpstrs.start();
      } else if (resource instanceof ResultSet || resource instanceof PreparedStatement) {
        // A PreparedStatement is executed here. Both it and its result set are closed when the
        // consumer closes.
        final ResultSet rs = (resource instanceof ResultSet) ? (ResultSet) resource : ((PreparedStatement) resource).executeQuery();
        // A single consumer reads the result set directly. Every id gets the same rs.
        if (ids.length == 1) {
          actionContext.bindWithTarget(new NotFetchedResultSetBindI() {

            @Override
            public ResultSet initResultSet(String id) throws SQLException {
              return rs;
            }

            @Override
            public void closeResultSet(String id) throws SQLException {
              try {
                // Completion is signalled before closing. The finally closes rs and the statement
                // even if setCompleted throws.
                nom.setCompleted(name);
              } catch (Exception e) {
                throw new SQLException(e);
              } finally {
                rs.close();
                if (resource instanceof PreparedStatement) ((PreparedStatement) resource).close();
              }
            }

            @Override
            public ResultSet getResultSet(String id) throws SQLException {
              return rs;
            }
          });
          nom.setReady(name);
        } else {
          // Several consumers: dispatch the rows through an intermediate statement
          try (final JdbcPreparedStatementToResultSet stmt = new JdbcPreparedStatementToResultSet()) {
            // The input result set must be attached before consumers are set and rows are filled.
            stmt.setInputResultSet(rs);
            stmt.setConsumers(useFileQueue, ids);

            actionContext.bindWithTarget(new NotFetchedResultSetBindI() {

              @Override
              public ResultSet initResultSet(String id) throws SQLException {
                return stmt.getNotFetchedResultSetBindI().initResultSet(id);
              }

              @Override
              public void closeResultSet(String id) throws SQLException {
                try {
                  synchronized (set) {
                    set.remove(id);
                    if (set.isEmpty()) nom.setCompleted(name);
                  }
                } catch (Exception e) {
                  throw new SQLException(e);
                } finally {
                  stmt.getNotFetchedResultSetBindI().closeResultSet(id);
                }
              }

              @Override
              public ResultSet getResultSet(String id) throws SQLException {
                return stmt.getNotFetchedResultSetBindI().getResultSet(id);
              }
            });
            // start() precedes fill(), which pushes the rows of rs to the consumers.
            stmt.start();
            stmt.fill();
          }
        }
      } else throw new Exception(Messages.getString("ScriptContextI.2") + resource.getClass().getName() + " object");//$NON-NLS-1$//$NON-NLS-2$ $NON-NLS-3$
    }
    getNamedObjectManager().waitCompleted(name);
  }

  public Object getConnection(String name, Map<String, Object> params) throws Throwable {
    // Each call creates a new manager, which is tracked so that close() closes it.
    JdbcConnectionManager jcm = new JdbcConnectionManager("INSERT", "", actionContext, null, false);//$NON-NLS-1$//$NON-NLS-2$
    connections.add(jcm);
    // A null params map is replaced by an empty map.
    jcm.prepareConnection(name, params == null ? Collections.EMPTY_MAP : params);
    return jcm.setConnection();
  }

  @Override
  public TorrimexJavaCompiler createJavaCompiler(String library) throws EngineExceptionI {
    ClassLoader cl = null;
    try {
      // A null library name means the "internal" class loader.
      if (library == null) library = "internal";
      cl = ClassLoaderServiceProvider.instance().getClassLoader(library);
    } catch (ClassLoaderServiceProvider.ClassLoaderServiceException e) {
      throw new EngineExceptionI(e);
    }
    // An unknown library that yields no loader is reported as an engine exception rather than a
    // NullPointerException later.
    if (cl == null)
      throw new EngineExceptionI(Messages.getString("ScriptContextI.3") + library + Messages.getString("ScriptContextI.4"));//$NON-NLS-1$ $NON-NLS-2$
    return createJavaCompiler(cl);
  }

  /**
   * Module view backed by a URLClassLoader. getModule only ever builds it with such a loader.
   */
  private class ModuleImpl implements IModuleAccess {
    private String name;
    ClassLoader cl;

    @Override
    public Collection<URL> getContent() throws Exception {
      // The cast holds because getModule rejects any loader that is not a URLClassLoader.
      return Arrays.asList(((URLClassLoader) cl).getURLs());
    }

    @Override
    public ClassLoader getClassLoader() throws Exception {
      return cl;
    }

    @Override
    public boolean checkBaseModuleVersionRange(int minimumVersion, int maximumVersion) {
      boolean condition = true;
      try {
        IModuleService moduleService = TorrimexClassLoaderRegistry.INSTANCE.getModuleService();
        IModuleService.IModule module = moduleService.getModule(this.getName());
        if (module != null) {
          Integer currentVersion = module.getDescriptor().getBaseModuleInfo().getVersion();
          if (currentVersion != null) condition = (minimumVersion <= currentVersion) && (currentVersion <= maximumVersion);
          else condition = false;
        } else {
          condition = false;
        }
      } catch (Exception ex) {
        condition = false;
      }
      return condition;
    }

    private String getName() {
      return name;
    }
  }

  @Override
  public IModuleAccess getModule(String name) throws Exception {
    ClassLoader cl = ClassLoaderServiceProvider.instance().getClassLoader(name);
    // Only URLClassLoader modules are accepted. Any other loader, including null, throws.
    if (cl instanceof URLClassLoader) {
      ModuleImpl mai = new ModuleImpl();
      mai.cl = cl;
      mai.name = name;
      return mai;
    } else throw new Exception(Messages.getString("ScriptContextI.5"));//$NON-NLS-1$
  }

  @Override
  public IResultSetPreviousRowComparator createResultSetPreviousRowComparator(ResultSet resultSet) throws EngineExceptionI {
    return new ResultSetPreviousRowComparator(resultSet);
  }

  @Override
  public IResultSetsKeyPairComparator createResultSetsKeyPairComparator(ResultSet resultSetLeft, ResultSet resultSetRight) throws EngineExceptionI {
    return new ResultSetsKeyPairComparator(resultSetLeft, resultSetRight);
  }

  @Override
  public INamedResultSetsProcessor createNamedResultSetsProcessor() throws EngineExceptionI {
    // The processor receives this context, so it shares this instance's lifecycle.
    return new NamedResultSetsProcessor(this);
  }
}
