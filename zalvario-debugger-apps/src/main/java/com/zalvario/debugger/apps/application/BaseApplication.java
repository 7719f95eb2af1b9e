package com.zalvario.debugger.apps.application;

import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.webs.application.SignleWebApplication;
import com.zalvario.debugger.apps.common.utils.GdFilePath;

import java.io.File;

/**
 * Recreates an empty "tomcat" directory under the run path and uses it as
 * java.io.tmpdir before the web application starts.
 */
public abstract class BaseApplication 
    extends SignleWebApplication
{
    
    protected static void run(Class<?> primarySource , String[] args)
    {
        String tmp = GdFilePath.getRunPath()+"/tomcat" ;
        File tmpdir = new File(tmp) ;
        if(tmpdir.exists())
        {
            FileUtil.deleteDir(tmpdir) ;
        }
        tmpdir.mkdirs() ;
        System.setProperty("java.io.tmpdir" , tmp) ;
        SignleWebApplication.run(primarySource, args) ;
        logger.info("SERVICE-STARTED") ;
    }
}
