/*
 * Lists scheduler entries as a table of thirteen columns, optionally keeping only those whose
 * schedule or trigger name appears in a comma-separated list. execute fetches every schedule from
 * the engine client, wraps each map in an EngineScheduleDetail, and calls addRow for each one it
 * keeps. addRow appends one value to each column, so all columns stay the same length before
 * formatList2 renders them with the optional format.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandLine(startWith = "get schedules", removeString = "get schedules", usage = "get schedules [name <name1,name2,namen>] [format <format>]", description = "Get list of schedules on scheduler")
public class GetSchedules implements RuntimeCommand
{
    @CommandParameter(name = "name", valueSample = "scheduleName", usage = "Schedule name")
    public String name;

    @CommandParameter(name = "format", valueSample = "format", usage = "format")
    public String format;
    
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {        
        // The list is split on commas with no trimming, so "a, b" yields "a" and " b", and " b"
        // matches no name.
        List<String> names=  name != null ? Arrays.asList(name.split(",")) : Collections.EMPTY_LIST;
        Map<String, InternalEngineCommandsI.Column> columns = new HashMap<String, InternalEngineCommandsI.Column>();
        // The position counter gives the columns the numbers 0 to 12 in insertion order, because
        // the HashMap holding them keeps no order of its own.
        int position = 0;
        columns.put("scheduleName", new InternalEngineCommandsI.Column(position++, "Schedule Name", 0));
        columns.put("name", new InternalEngineCommandsI.Column(position++, "Trigger Name", 0));
        columns.put("deliveryname", new InternalEngineCommandsI.Column(position++, "Delivery Name", 0));
        columns.put("cronexpression", new InternalEngineCommandsI.Column(position++, "Cron Expression", 0));
        columns.put("executiontype", new InternalEngineCommandsI.Column(position++, "Execution Type", 0));
        columns.put("starttime", new InternalEngineCommandsI.Column(position++, "Start Time", 0));
        columns.put("endtime", new InternalEngineCommandsI.Column(position++, "End Time", 0));
        columns.put("nextexecution", new InternalEngineCommandsI.Column(position++, "Next Execution Time", 0));
        columns.put("purgesize", new InternalEngineCommandsI.Column(position++, "Purge Size", 0));
        columns.put("purgeunit", new InternalEngineCommandsI.Column(position++, "Purge Unit", 0));
        columns.put("jobname", new InternalEngineCommandsI.Column(position++, "Job Name", 0));
        columns.put("triggerstate", new InternalEngineCommandsI.Column(position++, "State", 0));
        columns.put("logLevel", new InternalEngineCommandsI.Column(position++, "Log Level", 0));
        // Every schedule is fetched with a null parameter map; name filtering is done locally
        // below.
        List<Map<String, Object>> schedules = engineAPI.getLstSchedules(null);
        for(Map<String,Object> scheduleMap : schedules) {
            EngineScheduleDetail esd = new EngineScheduleDetail(scheduleMap);
            // The filter applies only to a non-empty name. By operator precedence, a row is kept
            // when its schedule name is non-null and listed, or when its trigger name is listed;
            // for example, "t1" keeps a row whose trigger is t1 even if its schedule name differs.
            if (name != null && !name.isEmpty()) {
                // filter on names
               if (esd.getScheduleName() != null && names.contains(esd.getScheduleName()) || names.contains(esd.getTriggerName())) {
                    // keep the row
                    addRow(columns, esd);
                }
            } else {
                // no filter on names
                addRow(columns,esd);
            }
        }
        // A null format leaves the choice of layout to formatList2.
        out.println(InternalEngineCommandsI.formatList2(columns,format));
    }
    
    /**
     * Adds exactly one value to each of the thirteen columns per schedule; missing start, end or
     * next-execution dates become empty strings so rows stay aligned.
     */
    private void addRow(Map<String, InternalEngineCommandsI.Column> columns, EngineScheduleDetail detail) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        columns.get("jobname").datas.add(detail.getJobName());
        columns.get("name").datas.add(detail.getTriggerName());
        columns.get("scheduleName").datas.add(detail.getScheduleName());
        columns.get("deliveryname").datas.add(detail.getDeliveryName());
        columns.get("cronexpression").datas.add(detail.getCronExpression());
        // String.valueOf turns the execution type into text before it is stored.
        columns.get("executiontype").datas.add(String.valueOf(detail.getExecutionType()));
        if (detail.getStartTime() != null) {
            columns.get("starttime").datas.add(sdf.format(detail.getStartTime()));
        } else {
            columns.get("starttime").datas.add("");
        }
        if (detail.getEndTime() != null) {
            columns.get("endtime").datas.add(sdf.format(detail.getEndTime()));
        } else {
            columns.get("endtime").datas.add("");
        }
        if (detail.getNextExecution() != null) {
            columns.get("nextexecution").datas.add(sdf.format(detail.getNextExecution()));            
        } else {
            columns.get("nextexecution").datas.add("");
        }
        columns.get("triggerstate").datas.add(detail.getTriggerState());
        columns.get("purgesize").datas.add(detail.getPurgeSize());
        columns.get("purgeunit").datas.add(detail.getPurgeUnit());
        columns.get("logLevel").datas.add(detail.getLogLevel());
    }
}
