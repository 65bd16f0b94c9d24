package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.listener.impl.eval.Evaluator;
import com.zenriza.engine.main.listener.impl.eval.EvaluatorAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * This class defines the EventManager as configured on the XML file. It holds the action
 * listeners, the synch events and the user logs, and maps each event to its triggers.
 *
 */
@SuppressWarnings("unchecked")
@XmlRootElement(name = "events")
@XmlAccessorType(XmlAccessType.FIELD)
public class EventManager {

  private static final Logger LOGGER = LogManager.getLogger(EventManager.class);

  /**
   * List of all valid action listeners.
   */
  @XmlElement(name = "actionEventProvider")
  List<ActionEventProvider> actionListeners = new ArrayList<>();

  /**
   * List of all valid synch events.
   */
  @XmlElement(name = "synchEvent")
  List<SynchEvent> synchEvents = new ArrayList<>();

  /**
   * List of all valid user logs.
   */
  @XmlElement(name = "userLog")
  List<UserLog> userLogs = new ArrayList<>();

  /**
   * For each event, the list of triggers that can be invoked.
   */
  @XmlTransient
  public Map<Event, List<EventTrigger>> eventToTrigger = new HashMap<>();

  /**
   * the JAXB context
   */
  static JAXBContext context;

  static {
    // On failure only a warning is logged and context stays null, which both loadConfiguration
    // methods dereference.
    try {
      context = JAXBContext.newInstance(EventManager.class);
    } catch (JAXBException e) {
      LOGGER.warn("Unable to create JAXB context for EventManager", e);
    }
  }

  /**
   * Builds the cross reference between the events and the user logs that they trigger.
   */
  public void buildCrossRef() {
    // Only user logs are indexed; synch events and action listeners never enter eventToTrigger.
    // The map is not cleared, so a second call adds each trigger again.
    List<EventTrigger> list = new ArrayList<>(userLogs);
    for (EventTrigger t : list) {
      for (Event e : t.events) {
        // Event defines no equals, so keys match by instance; JAXB resolves every IDREF to the
        // same referenced object.
        List<EventTrigger> l1 = eventToTrigger.computeIfAbsent(e, key -> new ArrayList<>());
        l1.add(t);
      }
    }
  }

  /**
   * evaluates if an action triggers a list of actionListeners.
   *
   * @param action the action that is being executed
   * @param session the session in which the action is executed.
   * @return a list of action listeners that fit this actions.
   */
  public Collection<ActionEventProvider> staticActionEvaluation(ActionStatic action, SessionStatic session) {

    List<ActionEventProvider> list = new ArrayList<>();
    for (ActionEventProvider slc : actionListeners) {
      // A fresh adapter per listener captures this action and session; filters switch between the
      // two property views through adapt.
      EvaluatorAdapter adapter = new EvaluatorAdapter() {
        // Lets the evaluators below delegate adapt back to this outer adapter, so a nested
        // SessionFilter can reach the session view.
        final EvaluatorAdapter adapter = this;
        Evaluator actionFilterEvaluator = new Evaluator() {
          @Override
          public String getPropertyValue(String arg) {
            // Property names match case-insensitively; unknown names and null give null.
            if (arg == null)
              return null;
            if (arg.equalsIgnoreCase("path"))
              return action.getActionName();
            if (arg.equalsIgnoreCase("name"))
              return action.getShortName();
            // Only code actions have a technology.
            if (arg.equalsIgnoreCase("technology")) {
              if (action instanceof ActionStaticCode)
                return ((ActionStaticCode) action).getActionTechnology();
              else
                return null;
            }
            if (arg.equalsIgnoreCase("id"))
              return action.getActionId();
            if (arg.equalsIgnoreCase("errorsAccepted"))
              return action.getToleratedError() ? "true" : "false";
            return null;
          }

          @Override
          public Evaluator adapt(Class t) {
            return adapter.adapt(t);
          }
        };

        Evaluator sessionFilterEvaluator = new Evaluator() {
          @Override
          public String getPropertyValue(String arg) {
            if (arg == null)
              return null;
            if (arg.equalsIgnoreCase("configuration"))
              return session.getConfiguration();
            if (arg.equalsIgnoreCase("builduser"))
              return session.getBuildUser();
            if (arg.equalsIgnoreCase("deliveryid"))
              return session.getDlvId();
            if (arg.equalsIgnoreCase("packageid"))
              return session.getPackageId();
            if (arg.equalsIgnoreCase("version"))
              return session.getVersion();
            if (arg.equalsIgnoreCase("deliveryname"))
              return session.getDeliveryName();
            return null;
          }


          @Override
          public Evaluator adapt(Class t) {
            return adapter.adapt(t);
          }
        };

        @Override
        public Evaluator adapt(Class t) {
          if (t == ActionFilter.class)
            return actionFilterEvaluator;
          else if (t == SessionFilter.class)
            return sessionFilterEvaluator;
          // Any other filter class gets no evaluator.
          return null;
        }
      };
      // Evaluation starts in the action view; triggerOn is not consulted here.
      Evaluator eval = adapter.adapt(ActionFilter.class);
      boolean ok = slc.eval(eval);
      if (ok)
        list.add(slc);
    }
    return list;
  }

  /**
   * loads the configuration from a file.
   *
   * @param file the file from which the configuration stands.
   * @return the EventManager that is built from the file.
   * @throws JAXBException
   */
  public static EventManager loadConfiguration(File file) throws JAXBException {
    EventManager conf = (EventManager) context.createUnmarshaller().unmarshal(file);
    // eventToTrigger is transient, so it must be rebuilt after every unmarshal.
    conf.buildCrossRef();
    return conf;
  }

  /**
   * loads the configuration from a w3c Node
   *
   * @param node the node from which the configuration stands.
   * @return the EventManager that is built from the node.
   * @throws JAXBException
   */
  public static EventManager loadConfiguration(Node node) throws JAXBException {
    EventManager conf = (EventManager) context.createUnmarshaller().unmarshal(node);
    conf.buildCrossRef();
    return conf;
  }

  /**
   * A class to reload the eventManager configuration whenever it changes on the disk surface.
   *
   */
  public static class EventManagerLoader {

    File file;
    long lastModified = 0;
    EventManager eventManager;

    public EventManagerLoader(File file) {
      this.file = file;
    }

    /**
     * Leaves file null, so getEventManager always returns this node's configuration.
     */
    public EventManagerLoader(Node node) throws JAXBException {
      eventManager = EventManager.loadConfiguration(node);
    }

    /**
     * Synchronized so concurrent callers never load the same change twice.
     */
    public synchronized EventManager getEventManager() throws JAXBException {
      if (eventManager == null) {
        // A missing file leaves the result null until the file appears.
        if (file.exists()) {
          lastModified = file.lastModified();
          eventManager = EventManager.loadConfiguration(file);
        }
      } else if (file != null) {
        long lastModified = file.lastModified();
        // Reloads only on a strictly newer timestamp; a deleted file reports 0 and keeps the last
        // configuration. If loading throws, the timestamp is not advanced and the next call
        // retries.
        if (lastModified > this.lastModified) {
          eventManager = EventManager.loadConfiguration(file);
          this.lastModified = lastModified;
        }
      }
      return eventManager;
    }
  }
}
