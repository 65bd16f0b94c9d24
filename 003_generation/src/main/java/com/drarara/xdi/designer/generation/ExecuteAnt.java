package com.drarara.xdi.designer.generation;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IEnvironmentConfiguration;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.LevelCodeInfo;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.generation.cli.PathResolver;
import com.drarara.xdi.designer.generation.xsl.CustomMessageEmitter;
import com.drarara.xdi.designer.generation.xsl.global.Functions;
import com.drarara.xdi.designer.generation.xsl.global.GraphUtil;
import com.drarara.xdi.designer.generation.xsl.global.Variables;
import com.drarara.xdi.designer.generation.xsl.global.WorkbenchInvocation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.prefs.Preferences;

/**
 * This class builds and runs Ant target using property
 */
@SuppressWarnings("restriction")
public class ExecuteAnt {
    /**
     * Resolved against the runtime location in prepareAnt, not against the model folder.
     */
    private final static String BUILD_FILE = "build.ant";

    public static final String STEP_PROC_TO_DELIV = "delivery.procToDeliv";

    public static final String STEP_LITETRANSFO = "workspace.liteTransfo";

    private static final String STEP_XML_TO_MD = "workspace.xmlToMd";

    private static final String STEP_IMPORT_MD = "workspace.importMd";

    /**
     * Import Mapping
     */
    private static final String STEP_IMPORT_MAP = "workspace.importmap";

    /**
     * Import process + MD
     */
    private static final String STEP_IMPORT_PROCESS = "workspace.importProcess";

    public static final String STEP_PROC_TO_HTML = "documentation.procToHtml";

    public static final String STEP_CREATE_PACKAGE_WITH_DOC = "package.full.create.doc";

    public static final String STEP_CREATE_PACKAGE = "package.full.create";

    public static final String STEP_DELIV_TO_TEXT = "compare.delivery.to.text";

    Project project;

    File source;

    private org.eclipse.emf.common.util.URI sourceURI;

    private String inDir;

    private String absoulteUri;

    @Inject
    private IRegistryService registryService;

    @Inject
    private ICacheService cacheService;

    private URI modelURI;


    /**
     * Resolves the model location in the workspace and initializes the Ant project.
     *
     * @param modelURI model, may be null
     * @throws Exception if could not create the ant
     */
    public ExecuteAnt(URI modelURI) throws Exception {
        /*
         * We inject in the constructor to ensure that all dependencies are
         * correctly initialized We inject to fetch any cache provider defined
         * by the services
         */
        E4InjectorHelper.inject(this);
        // Without a model, inDir, absoulteUri and sourceURI stay null, and initAnt takes its
        // empty-name branch.
        if (modelURI != null) {
            // we initialize the location data only when a model is given
            this.modelURI = modelURI;
            // These fields must be set before initAnt runs below, because initAnt copies them into
            // Ant properties.
            PathResolver.WkspPathLocation location = PathResolver.resolveWorkspaceRelativePath(URIUtils.toPath(modelURI).toString());
            File modelFile = location.getSourceFile();
            absoulteUri = modelFile.getParentFile().getAbsolutePath();
            // The model's path with a ".." segment appended, which points at the folder that holds
            // the model.
            inDir = location.getPath().append("..").toString();
            sourceURI = location.getURI();
        }
        initAnt();
        initEnv();

    }

    private String getInDir() {
        return inDir;
    }

    /**
     * Level code icons: sets the icons per level code and the icon generation
     * path as global properties for the package and documentation targets.
     * 
     * @param actionType
     */
    protected void initIconsPathIfRequired(String actionType) {
        // Only these four targets use level icons. Every other action keeps the empty icon path
        // that initAnt set.
        if (!actionType.equals(ExecuteAnt.STEP_CREATE_PACKAGE) && !actionType.equals("package.multiProc")
                && !actionType.equals(STEP_CREATE_PACKAGE_WITH_DOC) && !actionType.equals(STEP_PROC_TO_HTML)) {
            return;
        }

        // retrieve level code icon path from eclipse metadata model
        Map<String, URI> iconsLvl = new HashMap<>();
        IRegistryService.IRegistry<LevelCodeInfo> registry = this.registryService.getRegistry(LevelCodeInfo.class);
        for (LevelCodeInfo i : registry.getAll()) {
            // Registry entries without an image are skipped. For each level code the first image
            // wins, unless it ends with default_icon.gif; then the first non-default image found
            // later replaces it.
            if (i.getImageURI() != null) {
                URI cur = iconsLvl.get(i.getLevelCode());
                if (cur == null) {
                    iconsLvl.put(i.getLevelCode(), i.getImageURI());
                } else {
                    if ((cur.toString().endsWith("icons/full/obj16/default_icon.gif")) && !(i.getImageURI().toString().endsWith("icons/full/obj16/default_icon.gif"))) {
                        iconsLvl.put(i.getLevelCode(), i.getImageURI());
                    }
                }
            }
        }
        // Gives "code1=uri1;code2=uri2". The order follows the HashMap and is not fixed, and an
        // empty registry gives "".
        String icns = iconsLvl.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().toString()).collect(Collectors.joining(";"));
        addProperty("levelIconsPerDefType", icns);
        // Reads work2.dir at call time, so a tmp folder set by initTmpFolder earlier in run is
        // picked up.
        project.setProperty(AntProperties.LEVEL_ICN_GENERATIO_PATH.getPropertyName(), project.getProperty("work2.dir"));
    }

    /**
     * This method prepares ANT by loading build.ant
     */
    private void prepareAnt() {
        // The context loader is swapped so that Ant parses the build file and loads tasks through
        // this bundle's class loader. The finally block restores the caller's loader even when
        // parsing fails.
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();

        project.setCoreLoader(getClass().getClassLoader());

        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // The build file is parsed only once per Project, so later runs on the same instance
            // reuse the targets already loaded.
            if (project.getTargets().size() == 0) {
                ProjectHelper.configureProject(project, new File(RuntimeLocationHelper.getRuntimeLocation(), BUILD_FILE));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
    }

    /**
     * This method allows to inir environment necessary to ANT
     */
    private void initEnv() {
        // These are JVM-wide system properties, visible to every thread and every other build.
        System.setProperty("xpath.function.setStagingpoint.supported", Boolean.TRUE.toString());

        System.setProperty("xpath.build.engine.version", "1");

    }

    public void addProperty(String name, String value) {
        project.setProperty(name, value);
    }

    /**
     * This method must be called before the run in order to have all necessary macro
     */
    private void initAnt() {
        // Variables holds static state, so it is cleared before each new Ant project is created.
        Variables.resetProperties();

        project = new Project();
        project.init();
        project.setBasedir(RuntimeLocationHelper.getRuntimeLocation().getAbsolutePath());

        // Placeholder value. initIconsPathIfRequired overwrites it for the targets that need
        // icons.
        addProperty(AntProperties.LEVEL_ICN_GENERATIO_PATH.getPropertyName(), "");
        addProperty(AntProperties.INPUT_FODLER.getPropertyName(), getInDir());
        addProperty(AntProperties.ECLIPSE_VARIABLE_PREFIX.getPropertyName(), "env");

        addProperty(AntProperties.PACKAGE_CREATE_MANIFEST.getPropertyName(), Boolean.TRUE.toString());
        addProperty(AntProperties.DELIVERY_INJECT_CHECKSUM.getPropertyName(), Boolean.TRUE.toString());

        Preferences pref = InstanceScope.INSTANCE.getNode("com.zenriza.ui.build");
        addProperty(AntProperties.PACKAGE_INCLUDE_SOURCES.getPropertyName(), pref.get("package.generation.includeSources", Boolean.FALSE.toString()));

        if (sourceURI != null) {
            addProperty(AntProperties.INPUT_CACHE_URI.getPropertyName(), sourceURI.toString());
            // Example: a last segment ".my%20proc.proc" gives originalName ".my proc.proc", inName
            // ".my proc", baseName "my proc" and a delivery name of "my proc.deliv". Only one
            // leading dot is stripped.
            String originalName = URI.decode(sourceURI.lastSegment());
            String inName = URI.decode(sourceURI.trimFileExtension().lastSegment());
            String baseName = inName.startsWith(".") ? inName.substring(1) : inName;
            addProperty(AntProperties.ABSOLUTE_FOLDER.getPropertyName(), getAbsoulteUri());
            addProperty(AntProperties.ORIGINAL_NAME.getPropertyName(), originalName);
            addProperty(AntProperties.BASE_NAME.getPropertyName(), baseName);
            addProperty(AntProperties.INPUT_NAME.getPropertyName(), inName);
            // The delivery name is defined only when a model was given.
            addProperty(AntProperties.DELIV_NAME.getPropertyName(), baseName + ".deliv");
        } else {
            addProperty(AntProperties.ABSOLUTE_FOLDER.getPropertyName(), getAbsoulteUri());
            addProperty(AntProperties.ORIGINAL_NAME.getPropertyName(), "");
            addProperty(AntProperties.BASE_NAME.getPropertyName(), "");
            addProperty(AntProperties.INPUT_NAME.getPropertyName(), "");
        }

        addProperty("conf", E4InjectorHelper.getService(IEvaluationConfigurationService.class).getCurrentConfigurationName());
        IEnvironmentConfiguration.EngineConfiguration engine = E4InjectorHelper.getService(IEnvironmentConfiguration.class).getEngineConfiguration();
        if (engine != null) {
            // Host and port are always set when an engine is configured. Login and password are
            // set only when they are non-null.
            addProperty(AntProperties.RUNTIME_HOST.getPropertyName(), engine.getHost());
            addProperty(AntProperties.RUNTIME_PORT.getPropertyName(), engine.getPort());
            if (engine.getLogin() != null) {
                addProperty(AntProperties.RUNTIME_USER.getPropertyName(), engine.getLogin());
            }
            if (engine.getPassword() != null) {
                addProperty(AntProperties.RUNTIME_PASSWORD.getPropertyName(), engine.getPassword());
            }
        }

        addProperty(AntProperties.DEFAULT_SCRIPTING.getPropertyName(), pref.get("defaultScriptin", "rhino"));
        addProperty(AntProperties.ALLOWED_SCRIPTING_ERRORS.getPropertyName(), pref.get("scriptError", Boolean.FALSE.toString()));
        addProperty(AntProperties.ALLOWED_VARIABLES_ERRORS.getPropertyName(), pref.get("variableError", Boolean.FALSE.toString()));
    }

    private String getAbsoulteUri() {
        return absoulteUri;
    }

    /**
     * This method allows to interup a build using the progress
     *
     * @param monitor the monitor to use
     */
    public void attachListener4ProgressMonitor(IProgressMonitor monitor) {
        // Each call adds one more listener, so calling this twice reports progress twice.
        project.addBuildListener(new ExecutionInterrupter(monitor));
    }

    /**
     * Allows the user to configure the temporary workspace. Use this one, with care since his could
     * degrade the performance
     */
    protected void initTmpFolder() {
        Preferences node = InstanceScope.INSTANCE.getNode("com.zenriza.ui.engine");
        String tmpFolder = node.get("com.zenriza.ui.engine.preference.generation.tmpFolder", null);

        // A blank preference is ignored, and the Ant defaults for tmp.dir and the work directories
        // stay in place.
        if (tmpFolder != null && !tmpFolder.trim().isEmpty()) {
            project.setProperty("tmp.dir", tmpFolder.trim());

            File f = new File(tmpFolder.trim());
            f.mkdirs();
            project.log(Messages.ExecuteAnt_64 + f);

            // ensure that you do not have conflict with previous value form property
            project.setProperty("work1.dir", tmpFolder.trim().replace("\\", "/") + "/wrk1");
            project.setProperty("work2.dir", tmpFolder.trim().replace("\\", "/") + "/wrk2");
        }
    }

    /**
     * Runs the given Ant target.
     *
     * @param actionType The ant actionType to execute
     * @param initializer The version initializer
     * @param loggingConfig If not null will override user preferences from the "build" scope
     * @return the execution status
     */
    public IStatus run(String actionType, IGenerationService.EnvironmentInitializer initializer, IGenerationService.LoggingConfiguration loggingConfig) {

        Map<String, String> sourceIdToLocalFilerMap = new HashMap<>();

        // Set before the build file is loaded, so the file can read it while it is being
        // configured.
        project.setProperty("ant.target.actionType", actionType);
        try {
            // 1: load the build file
            prepareAnt();

            // 2: Initialize the environment
            initializer.initEnvironment();

            // Listeners are attached before fireBuildStarted so the logger sees the whole build.
            // The null branch clears a writer that a previous run left in the static emitter.
            if (loggingConfig != null) {
                CustomMessageEmitter.setGenerationMessageConsoleWriter(loggingConfig.createGenerationMessageWriter());
                project.addBuildListener(createLogger(loggingConfig));
            } else {
                CustomMessageEmitter.setGenerationMessageConsoleWriter(null);
            }
            project.fireBuildStarted();

            // 3: Reinitalize the cache
            Functions.setMemoryCache(null);

            /*
             * we prefetch the resource path per id
             */
            sourceIdToLocalFilerMap.putAll(cacheService.generateResourcePathPerId(true));
            // The same map instance is later handed to WorkbenchInvocationInitializer.addMethods.
            Functions.setMemoryCache2(sourceIdToLocalFilerMap);

            Functions.setMemoryCache3(cacheService.generateResourcePathPerId(false));

            // reset the xpathPatterm mapper to ensure that you get the last configuration
            // update
            Functions.resetXpathPatternMapper();

            // Reinitlaize the cache fo the xpath expression to ensure that you get the last
            // configuration update
            Functions.resetXpathExpressionCache();

            // reset the ref cache
            Functions.resetRefCache();

            GraphUtil.resetGraph();
            Functions.clear();

            // reset icon path
            project.setNewProperty("levelIconGenerationPath", "");

            // 4: check if a temp dir was set
            initTmpFolder();

            /*
             * 5: The next step is to push all properties used the option defined by the users
             */
            initializer.getAntOptions().entrySet().stream().forEach((e) -> setAntProjectProperty(e.getKey(), e.getValue()));

            // 6: do run
            doRunAntTarget(actionType, sourceIdToLocalFilerMap);

            project.fireBuildFinished(null);
        } catch (BuildException e) {
            // A build failure is returned as a status, not thrown. When the cause chain is at
            // least three deep, the third-level cause is attached with the exception message;
            // otherwise the generic message is attached with the direct cause.
            MultiStatus ms = new MultiStatus(getClass(), IStatus.ERROR, modelURI != null ? modelURI.toPlatformString(true) : "", null);
            if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getCause() != null) {
                ms.add(new Status(IStatus.ERROR, getClass(), e.getMessage(), e.getCause().getCause().getCause()));
            } else {
                ms.add(new Status(IStatus.ERROR, getClass(), Messages.ExecuteAnt_104, e.getCause()));
            }
            // Lets the listeners, including the custom logger, report the failure before the
            // status is returned.
            project.fireBuildFinished(e);
            return ms;
        } catch (Exception e) {
            String message = Messages.ExecuteAnt_107;
            project.fireBuildFinished(e);
            // The message is the model's platform path followed by the text, or just the text when
            // there is no model.
            return new Status(IStatus.ERROR, getClass(), (modelURI != null ? modelURI.toPlatformString(true) : "") + message, e);
        } finally {
            // Runs after success and after either failure branch.
            Functions.clear();
        }
        return Status.OK_STATUS;
    }

    /**
     * @param loggingConfig the logging configuration
     * @return a logger writing to the configured streams
     */
    private BuildListener createLogger(IGenerationService.LoggingConfiguration loggingConfig) {
        DefaultLogger log = new DefaultLogger() {

            @Override
            public void buildFinished(BuildEvent event) {
                // On failure the default failure output is replaced: the message and stack trace
                // go to the configured error stream, and the exception is passed to the optional
                // handler.
                if (event.getException() != null) {
                    handleExecutionError((Exception) event.getException(), getBuildFailedMessage());
                } else {
                    super.buildFinished(event);
                }
            }

            public void handleExecutionError(Exception ex, String failureMessage) {
                StringBuilder message = new StringBuilder();
                message.append(System.getProperty("line.separator"));
                message.append(failureMessage);
                message.append(System.getProperty("line.separator"));
                printMessage(message.toString(), err, Project.MSG_ERR);
                ex.printStackTrace(err);
                if (loggingConfig.getExceptionHandler() != null) {
                    loggingConfig.getExceptionHandler().accept(ex);
                }
            }
        };
        log.setErrorPrintStream(loggingConfig.getErrorPrintStream());
        log.setOutputPrintStream(loggingConfig.getOutputPrintStream());
        log.setMessageOutputLevel(loggingConfig.getLogLevel());
        return log;
    }

    /**
     * @param actionType The ant actionType to execute
     * @param sourceIdToLocalFilerMap
     */
    private void doRunAntTarget(String actionType, Map<String, String> sourceIdToLocalFilerMap) {
        try {
            // Allows to access to workbench during the execution
            WorkbenchInvocation.INSTANCE = new WorkbenchInvocation();

            // set the metadata access methods
            WorkbenchInvocationInitializer.addMethods(sourceIdToLocalFilerMap, registryService, cacheService);

            // level code icon, do the setting on global property
            initIconsPathIfRequired(actionType);

            // the lite transfo must have a cache in order to check if sorce has changed or not
            if (actionType.equals(STEP_LITETRANSFO) //
                    || actionType.equals(STEP_XML_TO_MD)//
                    || actionType.equals(STEP_IMPORT_MD)//
                    || actionType.equals(STEP_IMPORT_MAP)//
                    || actionType.equals(STEP_IMPORT_PROCESS)//
            ) {
                // Only these five targets get the memory cache. All others run with the null cache
                // set in run.
                Functions.setMemoryCache(cacheService.generateResourcePathPerId(true));
            }

            project.executeTarget(actionType);

        } catch (Exception e) {
            // The handler is optional. The exception is rethrown either way so that run can turn
            // it into a status.
            IGenerationService.GenerationExceptionHandler errorHandler = E4InjectorHelper.getService(IGenerationService.GenerationExceptionHandler.class);
            if (errorHandler != null) {
                errorHandler.handleJobExecutionError(e);
            }
            throw e;
        } finally {
            // reset ref Cache
            Functions.resetRefCache();

            // reset the remaining caches
            Functions.resetXpathExpressionCache();
            // Static caches are cleared whether the target succeeds or fails, so no state leaks
            // into the next run.
            Functions.setMemoryCache(null);
            Functions.setMemoryCache2(null);
            Functions.setMemoryCache3(null);
            Functions.resetXpathPatternMapper();
            Functions.resetMapLevel();
            Variables.resetAllMap();
        }
    }

    /**
     * Sets a project property, ignoring null values.
     *
     * @param key key
     * @param value value
     */
    private void setAntProjectProperty(String key, String value) {
        // A null value leaves any earlier value of the property unchanged.
        if (value == null) {
            return;
        }
        // Either branch ends with the value set. setNewProperty is used only when the key is not
        // yet defined.
        if (project.getProperty(key) == null) {
            project.setNewProperty(key, value);
        } else {
            project.setProperty(key, value);
        }
    }

    /**
     * return properties registered at the ant project level
     * 
     * @return map list key/value
     */
    public Map<String, Object> getProjectProperties() {
        return project.getProperties();
    }
}
