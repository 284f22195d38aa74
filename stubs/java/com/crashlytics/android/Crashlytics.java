package com.crashlytics.android;

/**
 * Stand-in for the crash reporting kit, which is not served: a kit that Fabric.with takes and
 * reports to the log.
 */
public class Crashlytics {
}
