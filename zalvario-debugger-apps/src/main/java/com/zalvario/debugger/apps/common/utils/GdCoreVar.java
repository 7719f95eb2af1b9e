/*
 * Two mutable static version strings; both stay null until some code assigns them.
 */
package com.zalvario.debugger.apps.common.utils;

public class GdCoreVar {

    public static String MAIN_VERSION;
    public static String DATE_VERSION;

}
