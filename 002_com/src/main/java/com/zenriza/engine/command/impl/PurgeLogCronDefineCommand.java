/*
 * Handles the purge command: any listed session ids are deleted directly through the engine
 * client, then a rule map is built and passed to purgeLogs. The rule map holds the keep size and
 * unit plus optional session-name, status and current-runtime filters, and
 * CommonUtils.transformPurgeMap converts it first. The fields are filled from the parsed command
 * line according to their CommandParameter annotations.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.CommonUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandLine(startWith = "purge",
					usage = "purge keep <number> <minute|hour|day|session> [sessionname <name,name2,...>] [sessionid <id,id2,...>] [status <done,error,killed,dead>] [currentRuntime]",
					description="do a purge",
					removeString="purge"
		)
public class PurgeLogCronDefineCommand implements RuntimeCommand {

	/**
	 * Holds two entries, size and unit, which are copied unchanged into the rule map before any
	 * filter is added.
	 */
	@CommandParameter(name="keep",required=true,parameters={"size","unit"})
	public Map<String,String> keep;
	@CommandParameter(name="sessionname")
	public String sessionnames;
	@CommandParameter(name="sessionid")
	public String sessionids;
	@CommandParameter(name="status")
	public String statuses;
	@CommandParameter(name="currentRuntime")
	public Boolean currentRuntime;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
		// A null value and a value of only whitespace both count as not given. A null
		// currentRuntime counts as false.
		boolean withSessionId = sessionids!=null && !sessionids.trim().isEmpty();
		boolean withSessionName = sessionnames!=null && !sessionnames.trim().isEmpty();
		boolean withSessionStatus = statuses!=null && !statuses.trim().isEmpty();
		boolean withCurrentRuntime = (currentRuntime!=null && currentRuntime);
		if(withSessionId) {
			for(String sessionid:sessionids.split(",")) {
				engineAPI.deleteSession(sessionid);
			}
		}
		// A command that gives only session ids deletes those sessions and skips the log purge.
		// For example, "purge keep 3 day sessionid a,b" deletes a and b and calls nothing else.
		// Without ids, or with any other filter, the purge runs.
		if(withSessionName || withSessionStatus || withCurrentRuntime || !withSessionId) {
			Map<String,Object> rules = new HashMap<>();
			rules.putAll(keep);
			if(withSessionName) {
				int sessionIndex = 0;
				Map<String,Map<String,String>> purgeSessionName = new HashMap<String,Map<String,String>>();
				for(String sessionname:sessionnames.split(",")) {
					Map<String,String> filter = new HashMap<String, String>();
					filter.put("filter", sessionname);
					// Each name gets its own string index as the key, starting at "0", wrapped in
					// a one-entry filter map. For example, "x,y" gives
					// {"0":{filter:x},"1":{filter:y}}.
					purgeSessionName.put(String.valueOf(sessionIndex++), filter);
				}
				rules.put("purgeSessionName", purgeSessionName);
			}
			if(withSessionStatus) {
				List<Integer> purgeStatusList = new ArrayList<Integer>();
				// Lowercased first, so "DONE,Error" still matches the cases below.
				statuses=statuses.toLowerCase();
				for(String status:statuses.split(",")) {
					// map status keywords to runtime status codes
					switch(status) {
						case "done":
							purgeStatusList.add(1);
							break;
						case "error":
							purgeStatusList.add(-1);
							break;
						case "killed":
							purgeStatusList.add(-2);
							break;
						case "dead":
							purgeStatusList.add(-4);
							break;
						// An unknown keyword throws before purgeLogs is called. Sessions already
						// deleted by id are not restored.
						default:
							throw new Exception(Messages.getString("InternalEngineCommandsI.117")+status+Messages.getString("InternalEngineCommandsI.118"));
					}
					rules.put("purgeStatusList", purgeStatusList);
				}
			}

			if(withCurrentRuntime) {
				// Only the presence of this key matters; its value just repeats the key.
				rules.put("currentRuntime","currentRuntime");
			}
			Map parameters = CommonUtils.transformPurgeMap(rules);
			engineAPI.purgeLogs(parameters);
		}
	}
	
}
