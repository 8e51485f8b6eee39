/*
 * Monitor entry loader that reads and caps entries exactly as its base class does.
 */
package com.zendeno.core.data;

public class SimpleMonitorLoader extends MonitorEntryLoader {

}
