/*
 * Runs a license service: it reads a signed XML configuration file, verifies its signature, keeps
 * one VirtualServer per configured group, and serves JAX-RS resources through an embedded Jetty
 * server behind Basic authentication. main parses the command line, which loads the file and an
 * optional Spring context. It then either kills a running instance through its PID file or starts
 * this one. startServer applies the file once, starts a daemon thread that reapplies it whenever
 * its modification time advances, and then opens the connector. Group and configuration changes
 * happen under a lock, and a port change in a reloaded file stops and restarts Jetty.
 */
package com.drarara.xdi.license.server;

import com.drarara.xdi.license.server.filter.WadlDocStripFilter;
import com.drarara.xdi.license.server.model.Group;
import com.drarara.xdi.license.server.model.Server;
import com.drarara.xdi.license.server.plugin.IDesignerFilterManager;
import com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin;
import com.drarara.xdi.license.server.plugin.ssl.IDesignerSslPlugin;
import com.drarara.xdi.license.server.plugin.tls.IDesignerTlsPlugin;
import com.drarara.xdi.license.server.validation.SignatureUtil;
import com.drarara.xdi.license.server.validation.VerificationUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee11.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.resource.PathResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.FileSystemXmlApplicationContext;

@SpringBootApplication
public class LicenceServer {

  /**
   * Ends the JVM with status -1111, which differs from the -1 and -2 statuses main uses on
   * failure; main's restart-delay thread calls it once the delay has elapsed.
   */
  public static void restart() {
    System.exit(-1111);
  }

  /**
   * Marshaller and unmarshaller for the server's own model package; marshallToString and
   * loadServerWithFile use them.
   */
  private Marshaller marshaller;
  /**
   * Used by marshallToString when the element's declared type belongs to the second JAXB package.
   */
  private Marshaller torrimexMarshaller;
  private Unmarshaller unmarshaller;

  /**
   * Builds one JAXB context per model package. If either cannot be created, the stack trace is
   * printed and the process exits with -1, so a constructed instance always has all three JAXB
   * objects set.
   */
  public LicenceServer() {
    try {
      JAXBContext jc = JAXBContext.newInstance("com.drarara.xdi.license.server.model");
      marshaller = jc.createMarshaller();
      unmarshaller = jc.createUnmarshaller();
      jc = JAXBContext.newInstance("com.torrimex.licence.model");
      torrimexMarshaller = jc.createMarshaller();
    } catch (JAXBException e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Keyed by group code; load adds, reuses and removes entries so the keys match the groups of the
   * last accepted file. The map is synchronized because load runs on the refresh thread after
   * startup.
   */
  Map<String, VirtualServer> groups = Collections.synchronizedMap(new HashMap<>());
  /**
   * Static initialization runs the constructor, so a JAXB failure ends the process before main's
   * body runs.
   */
  public static LicenceServer INSTANCE = new LicenceServer();
  /**
   * Last configuration accepted by load or read by readArgs; startHTTPServer takes the connector
   * port from it.
   */
  private Server server;
  private org.eclipse.jetty.server.Server jettyServer;

  public VirtualServer getVirtualServer(String groupCode) {
    return groups.get(groupCode);
  }

  /**
   * Returns the synchronized map's live key view, so later loads change what a caller sees.
   */
  public Set<String> groupList() {
    return groups.keySet();
  }

  /**
   * A null argument means the file has not changed, and nothing happens. The signature is checked
   * before any state changes, so a rejected file leaves the previous groups and server in place,
   * and the exception reaches the caller.
   */
  public void load(Server server) throws Exception {
    boolean needToRestart = false;
    if (server != null) {
      synchronized (lock) {
        Log.getServerLogger().info(Messages.getString("LicenceServer.6")); //$NON-NLS-1$
        String stringServer = VerificationUtil.getServerToString(server, Log.getServerLogger());
        if (null == server.getSignature() || !SignatureUtil.verifySignature(server.getSignature(), stringServer, Log.getServerLogger())) {
          Log.getServerLogger().error(Messages.getString("LicenceServer.7")); //$NON-NLS-1$
          throw new Exception(Messages.getString("LicenceServer.0")); //$NON-NLS-1$
        }

        // Only a port change on an already loaded configuration needs a restart; on the first load
        // this.server is null, and startServer starts Jetty itself.
        if ((this.server != null && server.getPort() != this.server.getPort())) {
          needToRestart = true;
        }
        this.server = server;
        // Starts with every current group code, and codes found in the new file are removed from
        // it; whatever remains is deleted from groups afterwards. Example: current {A,B} and file
        // {B,C} leave old={A}, so the map ends as {B,C}.
        Set<String> old = new HashSet<>();
        old.addAll(groups.keySet());
        IDesignerFilterManager filterManager = null;
        // Filter plugins come from the optional Spring context; without the context or such a
        // bean, no group gets a filter.
        if (beanFactory != null) {
          try {
            filterManager = beanFactory.getBean(IDesignerFilterManager.class);
          } catch (NoSuchBeanDefinitionException e) {
            Log.getServerLogger().info(Messages.getString("LicenceServer.9")); //$NON-NLS-1$
          }
        }
        for (Group group : this.server.getGroup()) {
          // A group with no permissions only produces a warning; it is still registered.
          if (null == group.getPermission() || group.getPermission().isEmpty()) {
            Log.getServerLogger().warn(Messages.getString("LicenceServer.10") + group.getCode() + Messages.getString("LicenceServer.11")); //$NON-NLS-1$ //$NON-NLS-2$
          }
          old.remove(group.getCode());
          // An existing VirtualServer is reused so its state survives a reload; its group is
          // replaced, and its filter only when a plugin provides one.
          VirtualServer vs = groups.get(group.getCode());
          if (vs == null) {
            vs = new VirtualServer();
          }
          groups.put(group.getCode(), vs);
          vs.setGroup(group);
          if (filterManager != null) {
            IDesignerFilterPlugin filter = filterManager.getFilterPlugin(group.getCode());
            if (filter != null) {
              Log.getServerLogger().info(Messages.getString("LicenceServer.12") + group.getCode()); //$NON-NLS-1$
              List<String> list = filter.getUserNames();
              if (null != list) {
                // Null user names are dropped in place before the list is logged and counted.
                list.removeAll(Collections.singleton(null));
              }
              if (filter.logUserListAtStartup()) {
                int i = 1;
                for (String user : list) {
                  Log.getServerLogger().info(Messages.getString("LicenceServer.13") + (i++) + Messages.getString("LicenceServer.14") + user); //$NON-NLS-1$ //$NON-NLS-2$
                }
              }
              Log.getServerLogger().info(Messages.getString("LicenceServer.15") + list.size() + Messages.getString("LicenceServer.16") + group.getCode());
              vs.setFilter(filter);

            } else {
              Log.getServerLogger().info(Messages.getString("LicenceServer.17") + group.getCode()); //$NON-NLS-1$
            }
          }

        }
        for (String key : old) {
          groups.remove(key);
        }
        // The old connector is stopped while the lock is still held. If stopping fails, the
        // restart is cancelled so that startHTTPServer is not called below.
        if (needToRestart) {
          try {
            stopHTTPServer();
          } catch (Exception e) {
            Log.getServerLogger().error(Messages.getString("LicenceServer.18"), e); //$NON-NLS-1$
            needToRestart = false;
          }
        }
        Log.getServerLogger().info(Messages.getString("LicenceServer.19")); //$NON-NLS-1$
      }

    }
    // Jetty starts again outside the lock, on the new port, with constraint mappings rebuilt from
    // the updated group codes; a start failure is logged, not thrown.
    if (needToRestart) {
      try {
        startHTTPServer();
      } catch (Exception e) {
        Log.getServerLogger().error(Messages.getString("LicenceServer.20"), e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Requires a prior startHTTPServer, because jettyServer is set there; join makes the caller
   * continue only after Jetty has stopped.
   */
  public void stopHTTPServer() throws Exception {
    jettyServer.stop();
    jettyServer.join();
  }

  /**
   * Modification time of the last file read. loadServerWithFile returns null until the file's time
   * exceeds it, and readArgs resets it to 0 to force a read.
   */
  long preDate = 0;

  /**
   * Parses the file only when it is newer than preDate and returns null otherwise. Example: with
   * preDate 1000 and file time 1000 it returns null; after an edit to time 2000 the file is parsed
   * and preDate becomes 2000. A missing file throws.
   */
  public Server loadServerWithFile() throws Exception {
    if (cmd.getFile().exists()) {
      if (cmd.getFile().lastModified() > preDate) {
        @SuppressWarnings("unchecked")
        JAXBElement<Server> o = (JAXBElement<Server>) unmarshaller.unmarshal(cmd.getFile());
        // preDate is updated only after a successful unmarshal, so a file that fails to parse is
        // read again on the next poll.
        preDate = cmd.getFile().lastModified();
        return o.getValue();
      } else {
        return null;
      }
    }
    throw new Exception(Messages.getString("LicenceServer.21") + cmd.getFileName() + Messages.getString("LicenceServer.22")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Synchronized because both marshallers are shared fields, and JAXB marshallers are not safe for
   * concurrent use.
   */
  @SuppressWarnings("unchecked")
  public synchronized String marshallToString(@SuppressWarnings("rawtypes") JAXBElement element) throws JAXBException {
    StringWriter sw = new StringWriter();
        // Any package other than the second model package goes to the server model marshaller.
        if ("com.torrimex.licence.model".equals(element.getDeclaredType().getPackage().getName())) {
            torrimexMarshaller.marshal(element, sw);
        } else {
            marshaller.marshal(element, sw);
        }
    return sw.toString();
  }

  /**
   * A new String object, so this lock is not shared with the interned empty literal.
   */
  String lock = new String(""); //$NON-NLS-1$
  private Thread thread;
  /**
   * Set by readArgs from -conf. It stays null when no file is given or loading fails, and then
   * load and startHTTPServer skip every plugin lookup.
   */
  public static BeanFactory beanFactory = null;

  /**
   * Only mode file is accepted, and any other mode throws; -usage prints the usage and exits with
   * -1.
   */
  public void readArgs(String[] args) throws Exception {
    // Reset so that the first loadServerWithFile call always reads the file.
    preDate = 0;
    CmdLineParser parser = new CmdLineParser(cmd);
    parser.parseArgument(args);
    if (cmd.isUsage()) {
      parser.printUsage(System.out);
      System.exit(-1);
    }
    Log.setLogLevel(cmd.getLogLevel());
    Log.setEnableConsole(cmd.isConsoleEnable());
    Log.setBaseDir(cmd.getBasedir());
    Log.setLogDir(cmd.getLogdir());
    if (cmd.getMode().equals("file")) { //$NON-NLS-1$
      if (cmd.getFileName() != null) {
        //we load spring configuration
        if (cmd.springConfXmlFile() != null) {
          try {
            // The context is created before the file is read so that load, called later by
            // startServer, can find filter plugins; a failure is logged and the server runs
            // without plugins.
            beanFactory = new FileSystemXmlApplicationContext(cmd.springConfXmlFile());
          } catch (Exception e) {
            Log.getServerLogger().error(Messages.getString("LicenceServer.23") + cmd.springConfXmlFile(), e); //$NON-NLS-1$
          }
        }
        // A missing file throws here and aborts startup; a null result keeps the current server.
        Server serverTemp = loadServerWithFile();
        if (null != serverTemp) {
          server = serverTemp;
        }
      } else {
        throw new Exception(Messages.getString("LicenceServer.26")); //$NON-NLS-1$
      }
    } else {
      throw new Exception(Messages.getString("LicenceServer.28")); //$NON-NLS-1$
    }
  }

  /**
   * load must run first, because startHTTPServer builds its constraint mappings from groups and
   * takes its port from server.
   */
  public void startServer() throws Exception {
    load(server);
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Polls every ten seconds (10000 ms). Each failure, such as a missing file or a bad
        // signature, is logged, and the loop keeps the previous configuration.
        while (!Thread.interrupted()) {
          try {
            load(loadServerWithFile());
          } catch (Exception e) {
            Log.getServerLogger().error(Messages.getString("LicenceServer.31"), e); //$NON-NLS-1$
          }
          try {
            Thread.sleep(10000);
          } catch (InterruptedException ie) {
          }

        }
      }
    });
    thread.setName("Refresh thread"); //$NON-NLS-1$
    // As a daemon thread, it does not keep the JVM alive by itself.
    thread.setDaemon(true);
    thread.start();
    startHTTPServer();
  }

  public Thread getThread() {
    return thread;
  }


  /**
   * Builds a new Jetty server on each call: the Jersey servlet for the resource package, Basic
   * authentication in front of it, a TLS or plain connector, and a custom error page.
   */
  public void startHTTPServer() throws Exception {

    ResourceConfig rc = new ResourceConfig()
        .packages("com.drarara.xdi.license.server.resource");
    rc.register(WadlDocStripFilter.class);

    @SuppressWarnings("resource")
    ServletHolder sh = new ServletHolder(new ServletContainer(rc));
    this.jettyServer = new org.eclipse.jetty.server.Server();

    // jettyServer must already exist, because this adds the login service to it as a bean and
    // installs the security handler as its handler.
    ConstraintSecurityHandler security = createConstraintSecurityHandler();

    IDesignerSslPlugin designerSslPlugin = null;
    IDesignerTlsPlugin designerTlsPlugin = null;
    if (beanFactory != null) {
      try {
        designerSslPlugin = beanFactory.getBean(IDesignerSslPlugin.class);
      } catch (NoSuchBeanDefinitionException e) {
        Log.getServerLogger().info(Messages.getString("LicenceServer.45")); //$NON-NLS-1$
      }
      try {
        designerTlsPlugin = beanFactory.getBean(IDesignerTlsPlugin.class);
      } catch (NoSuchBeanDefinitionException e) {
        Log.getServerLogger().info(Messages.getString("LicenceServer.46")); //$NON-NLS-1$
      }
    }
    // Stays false unless an SSL plugin explicitly disables SSL, so with no SSL plugin the TLS
    // connector branch is taken.
    Boolean isHttpsNeedToBeDisabled = false;
    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
    if (designerSslPlugin != null) {
      // A plugin that leaves enableSsl unset is rejected before Jetty starts.
      if (null == designerSslPlugin.getEnableSsl()) {
        throw new Exception(Messages.getString("LicenceServer.47")); //$NON-NLS-1$
      }
      if (designerSslPlugin.getEnableSsl()) {
        String keyStoreType = designerSslPlugin.getKeyStoreType();
        // A null or blank keystore type falls back to PKCS12; the same keystore file and password
        // also serve as the trust store.
        if (keyStoreType == null || keyStoreType.isBlank()) {
          keyStoreType = "PKCS12";
          sslContextFactory.setKeyStoreType(keyStoreType);
        } else {
          sslContextFactory.setKeyStoreType(designerSslPlugin.getKeyStoreType());
        }
        sslContextFactory.setKeyStorePath(designerSslPlugin.getKeyStore());
        sslContextFactory.setKeyStorePassword(designerSslPlugin.getKeyStorePassword());
        sslContextFactory.setCertAlias(designerSslPlugin.getKeyAlias());
        sslContextFactory.setKeyManagerPassword(designerSslPlugin.getKeyPassword());
        sslContextFactory.setTrustStorePath(designerSslPlugin.getKeyStore());
        sslContextFactory.setTrustStorePassword(designerSslPlugin.getKeyStorePassword());
      } else {
        isHttpsNeedToBeDisabled = true;
      }
    }
    // Protocol lists are applied only when the TLS plugin sets them.
    if (null != designerTlsPlugin) {
      if (null != designerTlsPlugin.getIncludeProtocols()) {
        sslContextFactory.setIncludeProtocols(designerTlsPlugin.getIncludeProtocols());
      }
      if (null != designerTlsPlugin.getExcludeProtocols()) {
        sslContextFactory.setExcludeProtocols(designerTlsPlugin.getExcludeProtocols());
      }
    }
    HttpConfiguration http_config = new HttpConfiguration();
    // https_config copies http_config and hides the server version. Both connector branches use
    // it, so the secure request customizer is present on the plain connector too.
    HttpConfiguration https_config = new HttpConfiguration(http_config);
    https_config.setSendServerVersion(Boolean.FALSE);
    // SNI host checking stays on unless the plugin returns exactly Boolean.TRUE; null counts as
    // false.
    boolean disableSNIHostCheck = designerSslPlugin != null && Boolean.TRUE.equals(designerSslPlugin.getDisableSNIHostCheck());
    SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer(!disableSNIHostCheck);
    https_config.addCustomizer(secureRequestCustomizer);
    ServerConnector serverConnector;
    if (isHttpsNeedToBeDisabled) {
      serverConnector = new ServerConnector(this.jettyServer,
          new HttpConnectionFactory(https_config));
    } else {
      // Strict-Transport-Security is set only for the TLS connector, including subdomains;
      // 15552000 seconds is 180 days.
      secureRequestCustomizer.setStsMaxAge(15552000L);
      secureRequestCustomizer.setStsIncludeSubDomains(true);
      serverConnector = new ServerConnector(this.jettyServer,
          new SslConnectionFactory(sslContextFactory,
              HttpVersion.HTTP_1_1.asString()),
          new HttpConnectionFactory(https_config));
    }
    serverConnector.setPort(server.getPort());
    this.jettyServer.setConnectors(new Connector[] {serverConnector});
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.addServlet(sh, "/*");
    // The security handler, already the server's handler, wraps the servlet context, so
    // authentication runs before any resource.
    security.setHandler(context);

    ErrorHandler errorHandler = new ErrorHandler() {
      @Override
      protected void writeErrorHtml(Request request, Writer writer, Charset charset, int code, String message,
          Throwable cause)
          throws IOException {
        // Copies the classpath template as-is, without inserting the status code or message. If
        // the template cannot be opened or read, a short inline HTML fragment is written instead.
        try (InputStream htmlInput = LicenceServer.class.getResourceAsStream("/templates/error.html");
            InputStreamReader htmlReader = new InputStreamReader(htmlInput, StandardCharsets.UTF_8);) {
          IO.copy(htmlReader, writer);
        } catch (Exception e) {
          Log.getServerLogger().warn("unexpected", e);
          writer.append(" <h1>You're close!</h1><p>This URL is the Drarara xDI License Server");
        }
      }

      @Override
      protected boolean generateAcceptableResponse(Request request, Response response, Callback callback,
          String contentType, List<Charset> charsets, int code, String message, Throwable cause)
          throws IOException {
        // Only HTML and wildcard types get the custom page; returning false reports that this type
        // was not handled.
        switch (contentType) {
          case "text/html", "text/*", "*/*":
            MimeTypes.Type type = MimeTypes.Type.TEXT_HTML;
            // The first acceptable charset labels the Content-Type header, and ISO-8859-1 is used
            // when the request lists none.
            Charset charset = charsets.stream().findFirst().orElse(StandardCharsets.ISO_8859_1);
            boolean showStacks = isShowStacks();
            StringWriter writer = new StringWriter();
            writeErrorHtml(request, writer, charset, code, message, cause);
            writer.flush();
            response.getHeaders().put(type.getContentTypeField(charset));
            response.write(true, ByteBuffer.wrap(writer.toString().getBytes()), callback);
            return true;
          default:
            return false;
        }
      }
    };
    context.setErrorHandler(errorHandler);

    this.jettyServer.start();
  }

  /**
   * Reads users from the -securityrealm file and maps each protected path to a required role.
   * Example: with groups {A} it builds 4 mappings for A plus 8 fixed ones, 12 in all. Each path
   * exists both at the root and under /api/2/.
   */
  private ConstraintSecurityHandler createConstraintSecurityHandler() {
    // Get Jetty Security Realm File
    final String realmFile = cmd.getJettySecurityRealm();
    HashLoginService service = new HashLoginService(
        "MyRealm",
        new PathResourceFactory().newResource(realmFile));
    jettyServer.addBean(service);
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    jettyServer.setHandler(security);

    List<ConstraintMapping> constraintMappingList = new ArrayList<>();
    // Uses the groups present now, so load must have run; group changes take effect here only when
    // Jetty is rebuilt.
    for (String groupCode : groups.keySet()) {
      // Within a group, hostList needs the viewer role and sessionList needs admin.
      constraintMappingList.add(createConstraint("hostList_auth", "viewer", "/" + groupCode + "/hostList/*"));
      constraintMappingList.add(createConstraint("hostList_auth", "viewer", "/api/2/" + groupCode + "/hostList/*"));
      constraintMappingList.add(createConstraint("sessionList_auth", "admin", "/" + groupCode + "/sessionList/*"));
      constraintMappingList.add(createConstraint("sessionList_auth", "admin", "/api/2/" + groupCode + "/sessionList/*"));
    }

    // Lists that span all groups need admin, and update needs lbo.
    constraintMappingList.add(createConstraint("groupList_auth", "admin", "/groupList/*"));
    constraintMappingList.add(createConstraint("groupList_auth", "admin", "/api/2/groupList/*"));

    constraintMappingList.add(createConstraint("sessionList_auth", "admin", "/sessionList/*"));
    constraintMappingList.add(createConstraint("sessionList_auth", "admin", "/api/2/sessionList/*"));

    constraintMappingList.add(createConstraint("hostList_auth", "admin", "/hostList/*"));
    constraintMappingList.add(createConstraint("hostList_auth", "admin", "/api/2/hostList/*"));

    constraintMappingList.add(createConstraint("update_auth", "lbo", "/update/*"));
    constraintMappingList.add(createConstraint("update_auth", "lbo", "/api/2/update/*"));

    Set<String> knownRoles = new HashSet<>();
    knownRoles.add("admin");
    knownRoles.add("lbo");
    knownRoles.add("viewer");

    security.setConstraintMappings(constraintMappingList, knownRoles);
    security.setAuthenticator(new BasicAuthenticator());
    security.setLoginService(service);
    return security;
  }

  /**
   * The constraint name only labels the rule; access depends on the single role given.
   */
  private ConstraintMapping createConstraint(String constraintName, String role, String pathSpec) {
    Constraint constraint = Constraint.from(constraintName, Constraint.Authorization.SPECIFIC_ROLE, role);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec(pathSpec);
    mapping.setConstraint(constraint);
    return mapping;
  }

  public class CmdLineOption {
    /**
     * Makes main kill the process recorded in application.pid instead of starting a server.
     */
    @Option(name = "-stop", usage = "mode <server|file>", required = false)
    private boolean stop = false;

    public boolean isStop() {
      return stop;
    }

    @Option(name = "-mode", usage = "mode <server|file>", aliases = "-m", required = false)
    private String mode = "file";

    @Option(name = "-file", usage = "file parameters name", aliases = "-f", required = false)
    private String fileName = "license.xml";
    @Option(name = "-console", usage = "console", aliases = "-c", required = false)
    private boolean console = false;

    @Option(name = "-basedir", usage = "basedir", aliases = "-bd", required = false)
    private String basedir = ".";

    /**
     * A number followed by m, h or d, parsed by getRestartDelay.
     */
    @Option(name = "-restartdelay", usage = "delay<m|h|d>", aliases = "-rd", required = false)
    private String restartDelay = null;

    @Option(name = "-logdir", usage = "logdir", aliases = "-ld", required = false)
    private String logdir = "log";

    @Option(name = "-usage", usage = "usage", required = false)
    private boolean usage = false;

    @Option(name = "-loglevel", usage = "loglevel <all|info|debug|error|warn|fatal|trace|off>", aliases = "-ll", required = false)
    private String logLevel = null;

    /**
     * Define Spring Context File.
     */
    @Option(name = "-conf", usage = "Xml Spring Context", aliases = "-cf", required = false)
    private String springContext = null;

    /**
     * Define Jetty Secure Realm File.
     */
    @Option(name = "-securityrealm", usage = "Jetty Security Realm", aliases = "-sr", required = false)
    private String jettySecurityRealm = null;

    /**
     * The option is upper-cased so any case matches a log4j level name; with no option the level
     * is INFO.
     */
    public Level getLogLevel() {
      if (logLevel != null) {
        Level level = Level.toLevel(logLevel.toUpperCase());
        if (level != null) {
          return level;
        }
      }
      return Level.INFO;
    }

    public String springConfXmlFile() {
      return springContext;
    }

    public String getJettySecurityRealm() {
      return jettySecurityRealm;
    }

    public boolean isUsage() {
      return usage;
    }

    public String getLogdir() {
      return logdir;
    }

    public String getBasedir() {
      return basedir;
    }

    /**
     * An absolute -file value is used as given, and a relative one is joined to basedir. Example:
     * the defaults give ./license.xml on Unix.
     */
    public String getFileName() {
      if (new File(fileName).isAbsolute()) {
        return fileName;
      }
      return basedir + File.separator + fileName;
    }

    public boolean isConsoleEnable() {
      return console;
    }

    /**
     * Returned as Object; readArgs compares it with equals("file").
     */
    public Object getMode() {
      return mode;
    }

    public File getFile() {
      return getFileName() != null ? new File(getFileName()) : null;
    }

    /**
     * Converts to milliseconds using the number before the last character and its unit: 30m gives
     * 1800000, 2h gives 7200000 and 1d gives 86400000. A value one character long, or with any
     * other unit, gives -1, meaning no restart; a non-numeric prefix throws NumberFormatException.
     */
    public int getRestartDelay() {
      if (restartDelay != null && restartDelay.length() > 1) {
        int i = Integer.valueOf(restartDelay.substring(0, restartDelay.length() - 1));
        if (restartDelay.endsWith("m")) {
          return i * 60 * 1000;
        } else if (restartDelay.endsWith("h")) {
          return i * 60 * 60 * 1000;
        } else if (restartDelay.endsWith("d")) {
          return i * 24 * 60 * 60 * 1000;
        }
      }
      return -1;
    }

  }

  CmdLineOption cmd = new CmdLineOption();

  /**
   * readArgs reads the configuration file, so the file must exist even for -stop. A BindException
   * exits with -2, and any other failure with -1.
   */
  public static void main(String[] args) throws Exception {
    try {

      INSTANCE.readArgs(args);
      SpringApplication application = new SpringApplication(LicenceServer.class);
      // Spring Boot runs here without its own web server; Jetty is started separately by
      // startServer.
      application.setWebApplicationType(WebApplicationType.NONE);
      // Only a starting instance writes application.pid, so a -stop run does not overwrite the PID
      // it is about to read.
      if (!INSTANCE.cmd.isStop()) {
        application.addListeners(new ApplicationPidFileWriter());
      }
      application.run(args);
      // The version comes from the jar manifest; when absent it is logged as latest.
      String version = LicenceServer.class.getPackage().getImplementationVersion();
      if (null == version) {
        version = "latest"; //$NON-NLS-1$
      }
      Log.getServerLogger().info(Messages.getString("LicenceServer.66") + version); //$NON-NLS-1$
      if (INSTANCE.cmd.isStop()) {
        INSTANCE.askToStop();
      } else {
        // The hook only logs, for example on the SIGTERM that askToStop sends on non-Windows
        // systems.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
          @Override
          public void run() {
            Log.getServerLogger().info(Messages.getString("LicenceServer.67")); //$NON-NLS-1$
          }
        }));
        // A separate thread sleeps for the restart delay and then ends the process through
        // restart.
        if (INSTANCE.cmd.getRestartDelay() > -1) {
          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(INSTANCE.cmd.getRestartDelay());
                LicenceServer.restart();
              } catch (InterruptedException e) {
                Log.getServerLogger().error(Messages.getString("LicenceServer.68")); //$NON-NLS-1$

              }
            }
          });
          thread.start();
        }
        // Runs on the main thread and returns once Jetty has started.
        INSTANCE.startServer();
      }
    } catch (BindException e) {
      e.printStackTrace();
      System.exit(-2);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /*
   * Read the file application.pid and kill the process
   */
  private void askToStop() {
    try {
      String file = "application.pid"; //$NON-NLS-1$
      Path path = Paths.get(file);
      // The path is relative to the working directory; an empty file makes get(0) throw an
      // exception that is not an IOException, so it reaches main's handler.
      String pid = Files.readAllLines(path).get(0);
      String cmd;
      // On Windows, taskkill with /F and /T forces termination of the process and its children;
      // elsewhere, kill -15 sends SIGTERM so shutdown hooks run.
      if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) { //$NON-NLS-1$ //$NON-NLS-2$
        cmd = "taskkill /F /T /PID " + pid; //$NON-NLS-1$
      } else {
        cmd = "kill -15 " + pid; //$NON-NLS-1$
      }
      Runtime.getRuntime().exec(cmd);

    } catch (IOException e) {
      Log.getServerLogger().error(Messages.getString("LicenceServer.69") + e.getMessage()); //$NON-NLS-1$
    }

  }

  public CmdLineOption getCmd() {
    return cmd;
  }

}
