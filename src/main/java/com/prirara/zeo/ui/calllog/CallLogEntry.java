/*
 * Holds one call-log row's fields as display strings.
 */
package com.prirara.zeo.ui.calllog;

public final class CallLogEntry {
	public String contactId;
	public String flag;
	public String noOfTimes;
	public String lastCalledTime;
	public String contactName;
	public String totalTime;
}
