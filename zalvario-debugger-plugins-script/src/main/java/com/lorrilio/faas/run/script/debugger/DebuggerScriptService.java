/*
 * Declares fetching script text by id and flag, and finding a script id from four keys.
 */
package com.lorrilio.faas.run.script.debugger;

public interface DebuggerScriptService {

    String getScript(String scriptId, int isSuperScript);

    String getScriptId(String pageId, String objectId, String scriptType, String propertyName);

}
