/*
 * Contract for passing the current HTTP request on to the debugger's command page.
 */
package com.zalvario.plugins.debugger.comps;

public interface DebugCommandService {

    void forward();

}
