/*
 * Copies each event rendered by the string layout into a structured LineLog and hands it to
 * LogTracer, while returning the layout's bytes as they were. toByteArray gets the rendered bytes
 * from OriginMethod.call() and checks the log-sink switch, the appender switch and the ignore set
 * in WeaveConf before calling weaveAppender. weaveAppender decodes and truncates the text, appends
 * a bounded stack trace, and sets tags, fields and a per-appender category. A Throwable in either
 * step is printed through Logger and does not reach the logging caller.
 */
package org.apache.logging.log4j.core.layout;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.ExtendedStackTraceElement;
import org.apache.logging.log4j.core.impl.ThrowableProxy;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.log4j_2_17.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
abstract public class AbstractStringLayout {

    /**
     * Appender name that is tagged on each line and used to look up ignore and category settings;
     * when it is null or empty, no LineLog is built.
     */
    public String weaveAppenderName;

    public byte[] toByteArray(LogEvent event) {
        byte[] out = OriginMethod.call();
        try {
            // This if has no braces, so its body is the whole if/else that follows; with either
            // switch off, the rendered bytes are returned without a LineLog.
            if(ConfLogSink.logsink_enabled && WeaveConf.trace_log4j_appender_enabled)
            if(WeaveConf._empty_ignore_log4j_appender_set == false) {
            	// The ignore set holds hashes of names, so membership is tested on HashUtil.hash
            	// of the appender name rather than on the string itself.
            	if(WeaveConf.ignore_log4j_appender_set.contains(HashUtil.hash(weaveAppenderName)) == false 
            			&& weaveAppenderName != null && weaveAppenderName.length() > 0)
            		weaveAppender(out, event, weaveAppenderName);
            } else {
            	// With no ignore list configured, every appender with a non-empty name is traced.
            	if(weaveAppenderName != null && weaveAppenderName.length() > 0)
                	weaveAppender(out, event, weaveAppenderName);
            }

        } catch (Throwable t) {
            // Catching Throwable keeps tracing failures out of the application's logging; out is
            // still returned.
            Logger.println(WeaveConf.weaving_plugin_title,t);
        }
        return out;
    }

    private void weaveAppender(byte[] out, LogEvent event, String weaveAppenderName) {
        try	{
        	
        	if(null == event) return ;
        	
        	LineLog lineLog = new LineLog();
        	Map<String,String> tags = new HashMap<String,String>(); 
			Map<String,String> fields = new HashMap<String,String>();
			lineLog.time = event.getTimeMillis();
            if(event.getLevel() != null)
	            tags.put("level", event.getLevel().name());
            if(event.getThreadName() != null)
				fields.put("threadName", event.getThreadName());
            if(event.getLoggerName() != null)
            	fields.put("loggerName", event.getLoggerName());
            
        	StringBuilder sb = new StringBuilder(); 
        	
        	// Decodes with the layout's charset so the text matches what the appender writes.
        	String deserializedLog = new String(out, charset.name());
        	int orgContentLength = 0;
        	if(null != event && null != deserializedLog) {
    	    	orgContentLength = deserializedLog.length();
    	    	// Truncation applies only when limiting is enabled globally; for example, with a
    	    	// limit of 10000, a 12000-character line keeps its first 10000 characters followed
    	    	// by " ...(truncated)".
    	    	if(ConfLogSink.logsink_limit_content_enabled && orgContentLength > WeaveConf.trace_log4j_limit_content_length)
    	    		deserializedLog = new StringBuilder().append(deserializedLog.substring(0, WeaveConf.trace_log4j_limit_content_length)).append(" ...(truncated)").toString();
        	}

        	if(deserializedLog != null && deserializedLog.length() > 0)
        		sb.append(deserializedLog);
        	
        	ThrowableProxy throwableProxy = event.getThrownProxy();
        	if(null != throwableProxy) {
        		tags.put("exception", throwableProxy.getName());
        		ExtendedStackTraceElement[] extendedStackTraceElements = throwableProxy.getExtendedStackTrace();

                // A depth of 0 skips the header and frames, leaving only the exception tag;
                // otherwise at most depth frames are added, so a depth of 50 with a 12-frame trace
                // gives 12 tab-indented lines.
                if(WeaveConf.trace_log4j_stack_depth > 0) {
                    int len = Math.min(WeaveConf.trace_log4j_stack_depth, extendedStackTraceElements.length);
					sb.append(throwableProxy.getName()).append(": ").append(throwableProxy.getMessage()).append("\n");
                    for(int i=0;i<len;i++){
                        sb.append("\t").append(extendedStackTraceElements[i]);
                        sb.append("\n");
                    }
                }
        	}
        	lineLog.content = sb.toString();
        	lineLog.category = WeaveConf.resolveCategory(weaveAppenderName);
			if(weaveAppenderName != null && weaveAppenderName.length() > 0)
	        	tags.put("appender", weaveAppenderName);
        	// Tags and fields are gathered in plain maps and copied into the LineLog only at the
        	// end, after the appender tag is set.
        	lineLog.tags.putStringMapAll(tags);
        	lineLog.fields.putStringMapAll(fields);
        	// Trace tags are added before send so the line carries them when it is dispatched.
        	LogTracer.addTraceTag(lineLog);
            LogTracer.send(lineLog);
        	
        } catch (Throwable t) {
            Logger.println(WeaveConf.weaving_plugin_title,t);
        }
    }

    @SkipLoad
    public static interface Serializer2 {
    }

    private Charset charset;
}
