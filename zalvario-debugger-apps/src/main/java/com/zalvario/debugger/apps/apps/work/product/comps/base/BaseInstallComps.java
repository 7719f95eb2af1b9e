/*
 * Prepares a debugger working directory for a system being installed, using settings from
 * SystemConfig. It picks a JDK home by comparing a system version with VERSION_20 and writes it to
 * a start-up environment file. It copies plugin jars bundled under /plugins on the classpath into
 * root/libs. It rewrites properties in libs/application-conf.properties and
 * libs/bootstrap.properties. It replaces the Spring resource file inside the extracted BOOT-INF
 * folder and pushes that folder back into the run jar. Subclasses call these protected steps, and
 * the comments on removeSpringFile give the order it needs.
 */
package com.zalvario.debugger.apps.apps.work.product.comps.base;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.os.OsInfo;
import com.lorrilio.framework.boot.utils.utils.OsCommandUtil;
import com.lorrilio.framework.boot.utils.utils.RunEnvironment;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GusenTools;
import com.zalvario.debugger.apps.common.utils.base.LinuxTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * <p>公共的安装的步骤</p>
 */
public abstract class BaseInstallComps extends BaseBusiness {

    /**
     * Threshold for versions that run on JDK 17. StringUtil.getVersionNumber turns each version
     * string into a number that can be compared with this one.
     */
    protected static final long VERSION_20 = StringUtil.getVersionNumber("2.0.0");

    /**
     * Writes JAVA_HOME into root/setevent.bat on Windows or root/env.sh elsewhere, overwriting the
     * file each time. The value comes from the project JDK settings and is chosen by the system's
     * main version.
     */
    protected void writeJDK(final SystemInfo system, final String root) {
        OsInfo os = new OsInfo();
        final ProjectBean pro = SystemConfig.getInstance().getProject();
        long tvs = StringUtil.getVersionNumber(system.getMainVersion());
        // A main version of 2.0.0 or higher selects the JDK 17 home, and any lower version selects
        // the JDK 8 home.
        String jdk = tvs >= VERSION_20 ? pro.getJdk17Home() : pro.getJdk8Home();
        if(os.isWindows()) {//如果是Windows系统，写入bat文件设置JAVA_HOME
            File f = new File(root, "setevent.bat");
            // Forward slashes become backslashes for the batch file, so a home of C:/jdk17 is
            // written as set "JAVA_HOME=C:\jdk17".
            if(jdk.indexOf("/") >= 0) { jdk = jdk.replace("/", "\\"); };
            String cmd = String.format("set \"JAVA_HOME=%s\"", jdk);
            try {
                FileUtil.write(f, cmd, StandardCharsets.UTF_8);
            } catch(IOException e) {
                log.error(e.getMessage(), e);
                BaseException.throwException("\u8f93\u51faJDK\u73af\u5883\u6587\u4ef6\u5931\u8d25\uff1a{}", e.getMessage());
            }
            // Returning here means the chmod step below runs only on systems that are not Windows.
            return;
        }
        File f = new File(root, "env.sh");
        String cmd = String.format("JAVA_HOME=%s",jdk);
        try {
            FileUtil.write(f, cmd, StandardCharsets.UTF_8);
        } catch(IOException e) {
            log.error(e.getMessage(), e);
            BaseException.throwException("\u8f93\u51faJDK\u73af\u5883\u6587\u4ef6\u5931\u8d25\uff1a{}", e.getMessage());
        }

        // A failure to make root/service.sh executable is only logged, so the install carries on
        // after it.
        try{
            LinuxTools.chmodRunAuth(root + "/service.sh");
        } catch(Exception e){
            log.error("\u8bbe\u7f6e\u6587\u4ef6\u53ef\u6267\u884c\u6743\u9650\u5931\u8d25\uff1a{}", e.getMessage());
        }
    }

    /**
     * Passes the failure to BaseException.throwException only when the version is at least 2.0.0
     * and no JDK 17 home is set. The JDK 8 home is not checked here.
     */
    protected void checkJdk(String mainVersion){
        long tvs = StringUtil.getVersionNumber(mainVersion);
        final ProjectBean pro = SystemConfig.getInstance().getProject();
        if(tvs >= VERSION_20 && StringUtil.isNull(pro.getJdk17Home())){
            BaseException.throwException("\u60a8\u8fd8\u672a\u8bbe\u7f6eJDK17\u76ee\u5f55\uff0c\u8bf7\u5148\u8bbe\u7f6e\u540e\u518d\u64cd\u4f5c");
        }
    }

    /**
     * 输出调试插件
     *
     * @param root 工作目录
     *
     */
    protected void outDebuggerPlugin(String root, boolean isBasic, String zalvarioVersion) {
        // All jars go to root/libs. The script plugin is always written. The rest depends on
        // isBasic and, for basic systems, on zalvarioVersion reaching 2.0.0.
        String libpath = root + "/libs";
        outJarFile(libpath, "zalvario-debugger-plugins-script.jar");
        if (!isBasic){
            outJarFile(libpath, "golden-faas-run-debug.jar");
        } else {
            outJarFile(libpath, "zalvario-debugger-plugins.jar");
            long tvs = StringUtil.getVersionNumber(zalvarioVersion);
            if(tvs >= VERSION_20) {
                outJarFile(libpath, "zalvario-debugger-plugins-jdk17.jar");
            }
        }
        //修改nacos注册时的namespace
        modifyNacosNamespace(root);
    }

    /**
     * 修改调试系统的配置并替换JAR包里的Spring资源配置文件
     *
     * @param system 系统信息
     * @param root   工作目录
     */
    protected void removeSpringFile(SystemInfo system, String root) {
        // The steps below must run in this order. The properties and the Spring resource file must
        // be written into the extracted folders before the jar update reads root/BOOT-INF, and
        // that folder can be deleted only after the update.
        String runFile = GusenTools.getRunFileName(system);
        //修改服务启动的配置文件里的系统Id等参数
        modifyDebugSystem(system, root);
        //用插件里的Spring资源配置文件替换原文件
        outJarFile(root + "/BOOT-INF/classes/spring", "applicationContext-resource.xml");
        //把修改后的文件更新到JAR包
        putFileToJar(root, runFile, "BOOT-INF");
        //删除解压缩目录
        FileUtil.deleteDir(root + "/BOOT-INF");
    }

    /**
     * 根据类路径，获取JAR包命令路径，然后把文件压入JAR压缩包
     *
     * @param tempPath    临时文件夹路径
     * @param jarFileName JAR包名称
     * @param tagFile     压缩文件
     */
    private void putFileToJar(String tempPath, String jarFileName, String tagFile) {
        // Runs "<jar> -uvf jarFileName tagFile" with tempPath as the working directory, so both
        // names are resolved relative to tempPath.
        String jarCmdPath = RunEnvironment.getJarCmdPath();
        String cmd = String.format("%s -uvf %s %s", jarCmdPath, jarFileName, tagFile);

        cmd = OsCommandUtil.execute(cmd, new File(tempPath));
        if (null != cmd) {
            cmd = cmd.trim();
        }
        // The -v flag makes the jar tool print each entry it adds, so output that is null or blank
        // after trimming is treated as a failed update.
        if (StringUtil.isNull(cmd)) {
            BaseException.throwException("\u6267\u884c\u547d\u4ee4\u5931\u8d25\uff1a\u8fd4\u56de\u503c\u4e3a\u7a7a");
        }
    }

    /**
     * 替换文件中的属性信息，包括：系统信息等
     *
     * @param system 放置服务类信息
     * @param root   工作目录
     */
    private void modifyDebugSystem(SystemInfo system, String root) {
        // Loads the whole properties file into memory, changes a few keys and stores it back, so
        // keys that are not named here keep their values.
        Properties p = new Properties();
        File bootconf = new File(root + "/libs/application-conf.properties");
        try {
            byte[] buffer = FileUtil.readFile(bootconf);
            InputStream in = new ByteArrayInputStream(buffer);
            p.load(in);
            p.put("golden.debug.systemId", system.getSystemId());
            p.put("golden.show-sql", "true");
            p.put("server.port", system.getPort().toString());
            // The master system id is set only when getIsBasicSystem() counts as zero to
            // NumberTools.isZero.
            if (NumberTools.isZero(system.getIsBasicSystem())) {
                p.put("golden.system.master-system-id", system.getMasterSystemId());
            }
            String port = environment.getProperty("server.port");
            String wsurl = String.format("http://127.0.0.1:%s", port);
            p.put("golden.debugger.websocket-server-url", wsurl);

            // Properties.store rewrites the file in its own format, with a comment header and a
            // timestamp line. The original comments and key order are not kept.
            try (FileOutputStream out = new FileOutputStream(bootconf)) {
                p.store(out, "");
            }
        } catch (IOException e) {
            BaseException.throwException("/libs/application-conf.properties\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u683c\u5f0f\u9519\u8bef\uff1f");
        }

    }
    /**
     * 替换中的属性信息：nacos-namespace
     *
     * @param root 工作目录
     */
    private void modifyNacosNamespace(String root) {
        Properties p = new Properties();
        File bootconf = new File(root + "/libs/bootstrap.properties");
        try {
            byte[] buffer = FileUtil.readFile(bootconf);
            InputStream in = new ByteArrayInputStream(buffer);
            p.load(in);
            // Every run forces the discovery namespace to zalvario-debugger and keeps all other
            // keys.
            p.put("spring.cloud.nacos.discovery.namespace", "zalvario-debugger");
            // Stored in the same way as application-conf.properties, with the same loss of
            // comments and ordering.
            try (FileOutputStream out = new FileOutputStream(bootconf)) {
                p.store(out, "");
            }
        } catch (IOException e) {
            BaseException.throwException("/libs/bootstrap.properties\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u683c\u5f0f\u9519\u8bef\uff1f");
        }

    }

    /**
     * 从当前程序所在包提取资源文件
     *
     * @param path 文件路径
     * @param name 文件名称
     */
    private void outJarFile(String path, String name) {
        // Reads the named entry from /plugins on the classpath and writes it to path/name,
        // replacing any existing file. A write failure is logged and passed to
        // BaseException.throwException.
        byte[] buffer = FileUtil.readResourceFile("/plugins/" + name);
        File file = new File(path, name);
        try {
            FileUtil.writeByteArrayToFile(file, buffer);
        } catch(IOException e) {
            log.error(e.getMessage(), e);
            BaseException.throwException("\u8f93\u51fa\u8c03\u8bd5\u6587\u4ef6\u5931\u8d25\uff0c\u8bf7\u6838\u5b9e\u662f\u5426\u78c1\u76d8\u5df2\u6ee1\uff1f\u9519\u8bef\u6d88\u606f\uff1a{}", e.getMessage());
        }
    }

}
