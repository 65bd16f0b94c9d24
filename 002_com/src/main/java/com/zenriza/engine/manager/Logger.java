/*
 * Holds one logger setup (path, trigger, text, target logger names, messages by key) plus a shared
 * table from lowercase level names to log4j levels.
 */
package com.zenriza.engine.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;

public class Logger {
    public String path;
    public String trigger;
    public String text;
    public boolean isEventLogger = false;
    public List<String> loggers = new ArrayList<String>();
    public Map<String, Message> msgs = new HashMap<String, Message>();
    
    /**
     * Keys are lowercase, so looking up "INFO" finds nothing.
     */
    public static Map<String, Level> levels = new HashMap<String, Level>();
    
    static {
        levels.put("info", Level.INFO);
        levels.put("error",Level.ERROR);
        levels.put("debug",Level.DEBUG);
        levels.put("warn",Level.WARN);
        levels.put("fatal",Level.FATAL);
        levels.put("trace",Level.TRACE);
    }
    
    public class Message {
        public Level level;
        public List<Integer> status  = new ArrayList<Integer>();
        public String msg;
        public void addStatus(String statusStr){
            if(statusStr==null)
                return;
            // Splits on single spaces, commas or semicolons, so "ERRORS, KILLED" gives "ERRORS",
            // "", "KILLED"; empty or unknown tokens add nothing.
            String[] statusArr = statusStr.split("[ ,;]");
            for(String str :statusArr){
                // Case is ignored; ERRORS and WITH_ERRORS give -1, EXECUTED 1, KILLED -2, the same
                // codes as the action states.
                if(str.equalsIgnoreCase("ERRORS") || str.equalsIgnoreCase("WITH_ERRORS"))
                    status.add(Integer.valueOf(-1));
                else if(str.equalsIgnoreCase("EXECUTED"))
                    status.add(Integer.valueOf(1));
                else if(str.equalsIgnoreCase("KILLED"))
                    status.add(Integer.valueOf(-2));
                
            }
        }
    }
}
