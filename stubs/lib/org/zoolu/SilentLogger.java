// Stand-in for the SIP library's logging: keeps jain-sip-ri quiet, without log4j.
package org.zoolu;

import gov.nist.core.CommonLogger;
import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.message.SIPMessage;

import java.util.Properties;

import javax.sip.SipStack;

/**
 * Every log call is discarded and isLoggingEnabled always gives false, so jain-sip-ri writes no
 * stack or message log; install() sets it as CommonLogger's logger only when none is set yet.
 */
public class SilentLogger implements StackLogger, ServerLogger {

    /** jain-sip's parsers log through CommonLogger, which needs log4j unless a logger is set. */
    public static void install() {
        if (CommonLogger.legacyLogger == null)
            CommonLogger.legacyLogger = new SilentLogger();
    }

    public void logStackTrace() {}
    public void logStackTrace(int level) {}
    public int getLineCount() { return 0; }
    public void logException(Throwable exception) {}
    public void logException(Exception exception) {}
    public void logDebug(String message) {}
    public void logDebug(String message, Exception exception) {}
    public void logTrace(String message) {}
    public void logFatalError(String message) {}
    public void logError(String message) {}
    public void logError(String message, Exception exception) {}
    public void logWarning(String message) {}
    public void logInfo(String message) {}
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int level) { return false; }
    public void disableLogging() {}
    public void enableLogging() {}
    public void setBuildTimeStamp(String timeStamp) {}
    public void setStackProperties(Properties properties) {}
    public String getLoggerName() { return "silent"; }
    public void closeLogFile() {}
    public void logMessage(SIPMessage message, String from, String to, boolean sender, long time) {}
    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender, long time) {}
    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender) {}
    public void setSipStack(SipStack stack) {}
}
