/*
 * Builds a Log4j2 configuration in code the first time getServerLogger is called, applies it, then
 * caches and returns the logger for this class. The setters must run before that first call,
 * because later changes to the directory, level or console flag do not rebuild the cached
 * configuration. Messages go to a size-rolled file under the resolved log directory unless console
 * output is enabled. The console appender is always attached to the root logger.
 */
package com.drarara.xdi.license.server;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class Log {

    /**
     * Stays null until the first getServerLogger call builds the configuration; after that it is
     * returned unchanged.
     */
    private static Logger logger = null;

    /**
     * Defaults to false, which sends loggers under com.drarara to the rolling file only.
     */
    private static boolean consoleEnable;

    /**
     * One level is used for both the com.drarara logger and the root logger.
     */
    public static Level logLevel = Level.INFO;
    

    // where the logging files are stored
    static String baseDir;
    static String logDir;

    public static Logger getServerLogger() {

        if (logger == null) {

            String path = ".";
            // logDir must be set first. An absolute logDir such as /var/log/app is used as is; a
            // relative one such as logs with baseDir /opt/app becomes /opt/app/logs.
            File file = new File(logDir);
            if (file.isAbsolute()) {
                path = file.getAbsolutePath();
            } else {
                path = baseDir + File.separator + logDir;
            }

            String filename = path + File.separator + "xdi-license-server.log";

            // The pattern for the console
            String consolePattern = "%d  %-5p %r --- [%t] %c %m%n";
            
            // The pattern for log files
            String filePattern = "%d [%-5p] %m%n";

            ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

            // With additivity off, messages handled here are not passed on to the root logger's
            // console appender.
            LoggerComponentBuilder loggerComponentBuilder = builder.newLogger("com.drarara", logLevel)
                    .addAttribute("additivity", false);

            LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
                    .addAttribute("pattern", filePattern);
            // Rolls the file over once it reaches 1 MB.
            ComponentBuilder<?> triggeringPolicy = builder.newComponent("Policies").addComponent(builder
                    .newComponent("SizeBasedTriggeringPolicy")
                    .addAttribute("size", "1M"));

            ComponentBuilder<?> maxFileStrategy = builder.newComponent("DefaultRolloverStrategy")
                    .addAttribute("max", 10);

            // Backups are named after the log file with an index suffix (.1, .2 and so on), and
            // the rollover strategy keeps at most 10 of them.
            AppenderComponentBuilder appenderBuilder = builder.newAppender("rolling", "RollingFile")
                    .addAttribute("fileName", filename)
                    .addAttribute("filePattern", filename + ".%i")
                    .add(layoutBuilder)
                    .addComponent(triggeringPolicy
                    ).addComponent(maxFileStrategy
                    );
            builder.add(appenderBuilder);

            // When the console is enabled, no com.drarara logger is added, so all output reaches
            // the console through the root logger and the rolling appender is defined but
            // referenced by no logger.
            if (!consoleEnable) {
                loggerComponentBuilder.add(builder.newAppenderRef("rolling"));
                builder.add(loggerComponentBuilder);
            }

            builder.add(builder.newAppender("console", "Console").add(builder.newLayout(PatternLayout.class.getSimpleName()).addAttribute("pattern", consolePattern)));
            RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(logLevel).add(builder.newAppenderRef("console"));
            builder.add(rootLoggerBuilder);
            Configuration configuration = builder.build();
            // Replaces the active configuration with the one just built.
            Configurator.reconfigure(configuration);

            // Logger name is this class's name, which falls under the com.drarara logger
            // configured above.
            logger = LogManager.getLogger(Log.class);

        }
        return logger;
    }

    public static void setEnableConsole(boolean _consoleEnable) {
        consoleEnable = _consoleEnable;
    }

    public static void setBaseDir(String _baseDir) {
        baseDir = _baseDir;
    }

    public static void setLogDir(String logdir) {
        logDir = logdir;
    }

    public static void setLogLevel(Level loglevel) {
        logLevel = loglevel;
    }
}
