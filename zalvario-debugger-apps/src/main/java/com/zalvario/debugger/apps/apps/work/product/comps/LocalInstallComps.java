/*
 * Installs a system from a directory already on the local disk, and later reads or edits that
 * install's libs/application-conf.properties. installLocalPack checks the directory layout,
 * unpacks the run jar to a temporary folder to read the date and main versions, and checks the JDK
 * against the main version. It then runs the base-class steps (JDK path, debugger plugin, Spring
 * file removal), marks the system installed and saves the shared SystemConfig singleton.
 * loadDbInfoFromInstall and changeSystemPort act on the install path recorded here, and only touch
 * systems whose run status is non-zero.
 */
package com.zalvario.debugger.apps.apps.work.product.comps;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.zip.Zip;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.DbUtil;
import com.zalvario.debugger.apps.apps.work.product.comps.base.BaseInstallComps;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GusenTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * 安装装置
 **/
@Component
public class LocalInstallComps extends BaseInstallComps {

  /**
   * 安装本地安装包
   *
   * @param systemId 系统标识
   * @param path 路劲
   * @return 系统信息
   */
  public SystemInfo installLocalPack(String systemId, String path) {
    File root = new File(path);
    if (!root.exists()) {
      BaseException.throwException("目录[{}]不存在，请核实", path);
    }

    // 如果没有运行文件也要检测
    SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
    // Runs before loadZalvarioVersion, so a missing run jar, libs folder or service.sh is reported
    // by name rather than surfacing as an unzip failure.
    checkRunPath(system, root);

    // 加载框架版本
    loadZalvarioVersion(system, root);

    // 写入内置JDK路劲
    writeJDK(system, path);

    // Basic systems (non-zero isBasicSystem) get a different plugin output and must also contain
    // webresources, as checkRunPath enforces.
    boolean isBasic = NumberTools.isNotZero(system.getIsBasicSystem());
    // 写插件到开发目录下
    outDebuggerPlugin(path, isBasic, system.getMainVersion());

    // 删除spring书写的文件
    removeSpringFile(system, path);

    // 标记为已安装
    system.setRunStatus(1);

    // Persists run status 1 together with the versions, install path and servlet path that
    // loadZalvarioVersion stored on the same object.
    SystemConfig.getInstance().save();
    return system;
  }

  /**
   * 加载谷神框架版本号
   *
   * @param system 系统信息
   * @param root 系统目录
   */
  private void loadZalvarioVersion(SystemInfo system, File root) {
    String runFile = GusenTools.getRunFileName(system);
    String path = root.getPath();
    // A fresh numeric GUID folder under the install path keeps each unpack separate; the outer
    // finally deletes it whether reading succeeds or fails.
    String tmpDir = path + "/" + StringUtil.numberGUID();
    String dateVersion = "";
    String mainVersion = "";
    try {
      Zip.unzip(path + "/" + runFile, tmpDir);
      try {
        // The version file sits at the Spring Boot jar layout path BOOT-INF/classes, and its bytes
        // become dateVersion in the platform default charset.
        byte[] verbuf = FileUtil.readFile(tmpDir + "/BOOT-INF/classes/version");
        if (null == verbuf) {
          BaseException.throwException("加载谷神框架版本号失败：版本号为空");
        }
        dateVersion = new String(verbuf);
        mainVersion = getRunVersionFromJar(tmpDir);
      } catch (Exception e) {
        // This also catches the empty-version exception thrown just above, so that message is
        // wrapped a second time in this one.
        BaseException.throwException("加载谷神框架版本号失败：[{}]", e.getMessage());
      }
    } finally {
      FileUtil.deleteDir(tmpDir);
    }
    // 检测JDK版本
    checkJdk(mainVersion);

    // These setters run only after checkJdk accepts the version, so a rejected install leaves the
    // SystemInfo fields unchanged.
    system.setMainVersion(mainVersion);
    system.setDateVersion(dateVersion);
    system.setInstallPath(path);

    Properties p = new Properties();
    try {
      byte[] buffer = FileUtil.readFile(path + "/libs/application-conf.properties");
      InputStream in = new ByteArrayInputStream(buffer);
      p.load(in);
    } catch (IOException e) {
      BaseException.throwException("/libs/application-conf.properties文件读取失败，可能是格式错误？");
    }
    String servletPath = p.getProperty("server.servlet.context-path");
    // A missing context-path key is stored as an empty string, so later URL building never sees
    // null.
    if (StringUtil.isNull(servletPath)) {
      servletPath = "";
    }
    system.setServletPath(servletPath);
  }

  /**
   * 从jar包内获取真实的版本信息
   *
   * @param tempExtFilePath 临时解压缩后的路劲
   * @return 版本
   */
  private String getRunVersionFromJar(String tempExtFilePath) {
    // The nested library jars are looked for in the Spring Boot lib folder of the unpacked run
    // jar.
    String dirPath = String.format("%s/BOOT-INF/lib", tempExtFilePath);
    File file = new File(dirPath);
    if (!file.exists()) {
      BaseException.throwException("解压缩包中没有找到[{}]目录", dirPath);
    }
    String[] files = file.list();
    String runFileName = "golden-faas-run-";
    String runJarFile = null;
    // The first name with the prefix wins; File.list gives no defined order, so if several jars
    // match, which one is read is not fixed.
    for (String f : files) {
      if (f.startsWith(runFileName)) {
        runJarFile = f;
        break;
      }
    }
    if (null == runJarFile) {
      BaseException.throwException("升级包格式错误，没有找到golden-faas-run-1.0-SNAPSHOT.jar文件");
    }
    String configFile = "application-gusen.properties";
    // The properties file is read straight out of the nested jar without unpacking it.
    byte[] buffer = FileUtil.loadJarFileData(dirPath + "/" + runJarFile, configFile);
    if (null == buffer) {
      BaseException.throwException("golden-faas-run-1.0-SNAPSHOT.jar文件中没有包含application-gusen.properties文件");
    }
    InputStream in = new ByteArrayInputStream(buffer);
    Properties p = new Properties();
    try {
      p.load(in);
    } catch (IOException e) {
      BaseException.throwException("application-gusen.properties文件读取失败，可能是格式错误？");
    }
    // Properties.getProperty returns null when golden.build.version is absent, and that null then
    // goes to checkJdk and setMainVersion.
    return p.getProperty("golden.build.version");
  }

  /**
   * 检测路劲下是否有运行jar包
   *
   * @param system 系统信息
   * @param root 目录
   */
  private void checkRunPath(SystemInfo system, File root) {
    String runFile = GusenTools.getRunFileName(system);
    File rFile = new File(root.getPath(), runFile);
    if (!rFile.exists()) {
      BaseException.throwException("目录中没有框架运行文件[{}]是否路径错误？", rFile.getName());
    }

    // 检测lib目录是否存在
    checkFileExists(new File(root.getPath(), "libs"));
    checkFileExists(new File(root.getPath(), "service.sh"));

    // Only basic systems need the webresources folder; for the rest the check stops here.
    if (NumberTools.isZero(system.getIsBasicSystem())) {
      return;
    }
    checkFileExists(new File(root.getPath(), "webresources"));
  }

  /**
   * 检查文件是否存在
   *
   * @param f 文件
   */
  private void checkFileExists(File f) {
    if (!f.exists()) {
      BaseException.throwException("目录中没有目录[{}]是否路径错误？", f.getName());
    }
  }

  /**
   * 根据已安装的系统，导入数据库配置
   *
   * @param dataSourceId 数据源标识
   * @return 数据库链接
   */
  public DbConfig loadDbInfoFromInstall(String dataSourceId) {
    DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dataSourceId);
    if (null == ds) {
      BaseException.throwException("数据源[{}]不存在", dataSourceId);
    }
    if (StringUtil.isCollNull(ds.getSystems())) {
      BaseException.throwException("数据源下没有系统");
    }
    // Systems with run status zero are skipped, and the first installed one whose config file
    // exists supplies the settings.
    for (SystemInfo system : ds.getSystems()) {
      if (NumberTools.isZero(system.getRunStatus())) {
        continue;
      }
      DbConfig db = loadDbInfoFromInstall(system);
      if (null != db) {
        return db;
      }
    }
    // Reached when every system is uninstalled or none of the installed ones has the config file.
    BaseException.throwException("当前系统还未安装，请先安装后再执行本功能");
    return null;
  }

  /**
   * 根据已安装的系统，导入数据库配置
   *
   * @param system 系统
   * @return 数据库链接
   */
  private DbConfig loadDbInfoFromInstall(SystemInfo system) {
    String path = system.getInstallPath();
    String confFile = String.format("%s/libs/application-conf.properties", path);
    File file = new File(confFile);
    // Returning null instead of failing lets the caller move on to the next system in the data
    // source.
    if (!file.exists()) {
      return null;
    }
    Properties p = new Properties();
    try {
      byte[] buffer = FileUtil.readFile(confFile);
      InputStream in = new ByteArrayInputStream(buffer);
      p.load(in);
    } catch (IOException e) {
      BaseException.throwException("/libs/application-conf.properties文件读取失败，可能是格式错误？");
    }
    DbConfig db = new DbConfig();
    String dialect = p.getProperty("hibernate.dialect");
    DBDialect dbt = DBDialect.getDBDialect(dialect);
    if (null == dbt) {
      BaseException.throwException("无法识别数据库类型");
    }
    db.setDbType(DbUtil.getDbType(dbt));
    String dburl = p.getProperty("spring.datasource.url");
    String ipAndPort = DbUtil.getIpAndPortFromUrl(dburl);
    String[] iports = ipAndPort.split(":");
    db.setIp(iports[0]);
    if (iports.length > 1) {
      db.setPort(iports[1]);
    }
    // 表空间或者数据库名
    if (iports.length > 2) {
      db.setInstName(iports[2]);
    }
    db.setUserName(p.getProperty("spring.datasource.username"));
    String dbName = DbUtil.getDbNameFromUrl(dburl);
    // For Oracle the database name from the URL replaces any instance name taken from the third
    // part, and the user name becomes the name; other dialects take the name from the URL.
    if (DBDialect.ORACLE == dbt) {
      db.setInstName(dbName);
      db.setName(db.getUserName());
    } else {
      db.setName(dbName);
    }
    return db;
  }

  /**
   * 修改本地系统端口号
   *
   * @param systemId 系统标识
   * @param port 端口号
   */
  public void changeSystemPort(String systemId, String port) {
    if (StringUtil.isBlankOne(systemId, port)) {
      BaseException.throwException("参数无效");
    }
    SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
    if (null == system) {
      BaseException.throwException("系统[{}]无效", systemId);
    }
    // Parsing first means a non-numeric port throws NumberFormatException before the config file
    // or SystemConfig is touched.
    int intport = Integer.parseInt(port);
    // Only an installed system has a config file to rewrite; an uninstalled one just gets the new
    // port saved.
    if (NumberTools.isNotZero(system.getRunStatus())) {
      changeSystemPort(system, port);
    }
    // 更新数据完成后才可以修改端口号
    system.setPort(intport);
    SystemConfig.getInstance().save();
  }

  /**
   * 修改本地系统端口号
   *
   * @param system 系统信息
   * @param port 端口号
   */
  private void changeSystemPort(SystemInfo system, String port) {
    Properties p = new Properties();
    String root = system.getInstallPath();
    File bootconf = new File(root + "/libs/application-conf.properties");
    try {
      byte[] buffer = FileUtil.readFile(bootconf);
      InputStream in = new ByteArrayInputStream(buffer);
      p.load(in);
      p.put("server.port", port);
      FileOutputStream out = new FileOutputStream(bootconf);
      // store rewrites the whole file, so the original comments and key order are lost and a
      // header comment with a timestamp is written.
      p.store(out, "");
      out.close();
    } catch (IOException e) {
      BaseException.throwException("/libs/application-conf.properties文件读取失败，可能是格式错误？");
    }
  }
}
