package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.manager.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A user log is a way to record a log whenever an event is received. It contains several messages
 * and several loggers where the messages are sent.
 *
 */
public class UserLog extends EventTrigger {

  /**
   * Path of this log.
   */
  @XmlAttribute(name = "path")
  public String path;

  /**
   * the info message.
   */
  @XmlElement(name = "info")
  public _Message info;

  /**
   * the debug message.
   */
  @XmlElement(name = "debug")
  public _Message debug;

  /**
   * the error message.
   */
  @XmlElement(name = "error")
  public _Message error;

  /**
   * the warning message.
   */
  @XmlElement(name = "warn")
  public _Message warn;

  /**
   * the trace message.
   */
  @XmlElement(name = "trace")
  public _Message trace;

  /**
   * the fatal message.
   */
  @XmlElement(name = "fatal")
  public _Message fatal;

  /**
   * the list of assigned logger.
   */
  @XmlElement(name = "logger")
  public List<String> loggers = new ArrayList<>();

  private Logger beforeLogger;

  private Logger afeterLogger;

  /**
   * @return the logger responsible for sending the information to the external sources before the
   *         execution of the action
   */
  public Logger getBeforeLogger() {
    // Built once from the current fields and cached; later field changes do not reach it.
    if (beforeLogger == null) {
      beforeLogger = createLogger();
      // These strings match the ActionTriggerOn constant names, tying each cached logger to one
      // phase.
      beforeLogger.trigger = "beforeExecution";
    }
    return beforeLogger;
  }

  /**
   * @return the logger responsible for sending the information to the external sources after the
   *         execution of the action
   */
  public Logger getAfterLogger() {
    if (afeterLogger == null) {
      afeterLogger = createLogger();
      afeterLogger.trigger = "afterExecution";
    }
    return afeterLogger;
  }

  /**
   * Each level present in the XML adds one message keyed by its level name; absent levels add no
   * entry.
   */
  Logger createLogger() {
    Logger logger = new Logger();
    logger.isEventLogger = true;
    logger.path = path;
    String status = null;
    Logger.Message msg;
    if (debug != null) {
      // The map holds this same object, so setting fields after the put still shows in msgs.
      msg = logger.new Message();
      msg.level = Logger.levels.get("debug");
      logger.msgs.put("debug", msg);
      msg.msg = debug.msg;
      msg.addStatus(debug.status);
    }
    if (error != null) {
      msg = logger.new Message();
      msg.level = Logger.levels.get("error");
      logger.msgs.put("error", msg);
      msg.msg = error.msg;
      msg.addStatus(error.status);
    }
    if (warn != null) {
      msg = logger.new Message();
      msg.level = Logger.levels.get("warn");
      logger.msgs.put("warn", msg);
      msg.msg = warn.msg;
      msg.addStatus(warn.status);
    }
    if (info != null) {
      msg = logger.new Message();
      msg.level = Logger.levels.get("info");
      logger.msgs.put("info", msg);
      msg.msg = info.msg;
      msg.addStatus(info.status);
    }
    if (trace != null) {
      msg = logger.new Message();
      msg.level = Logger.levels.get("trace");
      logger.msgs.put("trace", msg);
      msg.msg = trace.msg;
      msg.addStatus(trace.status);
    }
    if (fatal != null) {
      msg = logger.new Message();
      msg.level = Logger.levels.get("fatal");
      logger.msgs.put("fatal", msg);
      msg.msg = fatal.msg;
      msg.addStatus(fatal.status);
    }

    // Logger names are copied at creation, not shared with this list.
    logger.loggers.addAll(loggers);
    return logger;
  }

  /**
   * Element text is the message body; status comes from the attribute and is null when the
   * attribute is absent.
   */
  static class _Message {
    @XmlValue
    public String msg;
    @XmlAttribute(name = "status")
    public String status;
  }
}
