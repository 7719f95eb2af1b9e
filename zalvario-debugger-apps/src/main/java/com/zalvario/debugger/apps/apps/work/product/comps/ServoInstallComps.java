/*
 * Installs a system by copying the files of a running instance from its remote servo client over
 * HTTP. installRunPack finds the run record for the given ip and port and checks the JDK. download
 * then reads the client's port and transfer key from the SV_CLIENT table of the operations
 * database, lists the remote directory and fetches each entry into apps/<systemId> under the local
 * run path. Directory entries arrive as zip archives and are unpacked. Every request carries a
 * token-id header derived from the key by buildRequestHeader. Versions, servlet path and install
 * path are then copied from the run record, the base-class steps run, and SystemConfig is saved.
 */
package com.zalvario.debugger.apps.apps.work.product.comps;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.http.v3.HttpPost;
import com.lorrilio.framework.boot.utils.utils.zip.Zip;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.apps.work.product.comps.base.BaseInstallComps;
import com.zalvario.debugger.apps.apps.work.product.comps.bean.SvClientBean;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemRunInfo;
import com.zalvario.debugger.apps.common.utils.GdFilePath;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 基础系统
 **/
@Component
public class ServoInstallComps extends BaseInstallComps {

  /**
   * 安装运行记录
   *
   * @param systemId 系统标识
   * @param ip 运行节点IP
   * @param port 运行节点端口
   * @return 系统信息
   */
  public SystemInfo installRunPack(String systemId, String ip, int port) {
    // The operations database is required because the transfer key and servo client port are held
    // in its SV_CLIENT table.
    DbConfig dbc = SystemConfig.getInstance().getProject().getServoDb();
    if (null == dbc) {
      BaseException.throwException(
          "您没有设置[运维管理平台]的数据库链接，请先到[基础设置]选项卡设置后再操作，或者选择其他方式安装调试服务");
    }
    SystemInfo system = SystemConfig.getInstance().getSystem(systemId);

    // The run record is matched on both ip and port from the system's own run list.
    SystemRunInfo run = getSystemRun(ip, port, system.getRuns());
    if (null == run) {
      BaseException.throwException("运行记录不存在");
    }
    // The JDK is checked before anything is downloaded, so an unsupported version fetches no
    // files.
    checkJdk(run.getGsMainVersion());

    // The local target folder is named after the run record's systemId under the tool's run path.
    String rootPath = GdFilePath.getRunPath() + "/apps/" + run.getSystemId();

    // 开始下载
    download(dbc, run, rootPath);

    system.setMainVersion(run.getGsMainVersion());
    system.setDateVersion(run.getGsDateVersion());
    // A null servlet path is normalised to an empty string on the run record before it is copied
    // to the system.
    if (StringUtil.isNull(run.getServletPath())) {
      run.setServletPath("");
    }
    system.setServletPath(run.getServletPath());
    system.setInstallPath(rootPath);
    // 希望安装后，显示为绿色
    system.setRunStatus(1);

    // 写入内置JDK路劲
    writeJDK(system, rootPath);

    boolean isBasic = NumberTools.isNotZero(system.getIsBasicSystem());
    // 检测是否是管理员节点
    if (isBasic && NumberTools.isNotZero(system.getIsManager())) {
      // Only a basic system that is also a manager node is switched into debug mode.
      system.setIsDebug(1);
    }

    // 写插件到开发目录下
    outDebuggerPlugin(rootPath, isBasic, system.getMainVersion());

    // 删除spring书写的文件
    removeSpringFile(system, rootPath);

    // Saving last persists every field set above in one write.
    SystemConfig.getInstance().save();
    return system;
  }

  /**
   * 下载文件
   *
   * @param dbc 数据库信息
   * @param run 运维记录
   * @param rootPath 保存地址
   */
  private void download(DbConfig dbc, SystemRunInfo run, String rootPath) {
    // The client row must supply a non-empty key, because both the listing and each download
    // authenticate with it.
    SvClientBean client = getServoClientTranMac(run, dbc);
    if (null == client || StringUtil.isNull(client.getTranMac())) {
      BaseException.throwException("获取伺服客户端通信秘钥失败");
    }
    String ip = run.getIp();
    // This is the servo client's port from the SV_CLIENT table, not the application port of the
    // run record.
    int port = client.getPort();

    // Each listing entry is a map with a name and a numeric type; type 2 entries are fetched as
    // zip archives.
    List<Map<String, Object>> fList = listFiles(ip, port, run.getPath(), client.getTranMac());
    if (StringUtil.isCollNull(fList)) {
      BaseException.throwException("获取目标目录文件清单失败，可能是目录[{}]已不存在", run.getPath());
    }

    String url = String.format("http://%s:%d/servo/client/file/download.htm", ip, port);
    File rootDir = new File(rootPath);
    rootDir.mkdirs();

    // Top-level entries whose names exactly match this list are never copied.
    List<String> outdir = Arrays.asList("logs", "buslog", "files", "routeconfig", "tomcat",
        "upgrade");
    try {
      for (Map<String, Object> item : fList) {
        String name = (String) item.get("name");
        if (outdir.contains(name)) {
          continue;
        }
        Map<String, String> data = new HashMap<>();
        data.put("parentDir", run.getPath());
        data.put("fileName", name);
        // A missing or unreadable type defaults to 0 and is treated as a plain file.
        int type = NumberTools.toInteger(item.get("type"), 0);
        String filename = name;
        if (2 == type) {
          filename = filename + ".zip";
        }
        File file = resolveInRoot(rootDir, filename);
        download(url, data, client.getTranMac(), file);
        if (type == 2) {
          // 创建目录
          File tagDir = resolveInRoot(rootDir, name);
          tagDir.mkdir();
          // For example, a type 2 entry "libs" is saved as libs.zip, unpacked into the libs
          // folder, and then the archive is removed.
          Zip.unzip(file.getPath(), tagDir.getPath());
          file.delete();
        }
      }
    } catch (Exception e) {
      // Any failure removes the whole download folder. The error is logged and passed on, so the
      // caller does not mark the system installed.
      log.error(e.getMessage(), e);
      FileUtil.deleteDir(rootDir);
      BaseException.throwException("安装文件下载失败：{}", e.getMessage());
    }
  }

  /**
   * 在保存目录下定位文件，文件必须位于保存目录之内
   *
   * @param rootDir 保存目录
   * @param name 文件名
   * @return 文件
   * @throws IOException 路径解析失败
   */
  private File resolveInRoot(File rootDir, String name) throws IOException {
    // Canonical paths resolve ".." and links; with root /r/app, the name "../app2/f" resolves to
    // /r/app2/f, which fails the prefix test.
    File file = new File(rootDir, name);
    // The trailing separator stops a sibling such as /r/app2 from passing as inside /r/app.
    String base = rootDir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      BaseException.throwException("文件名[{}]无效", name);
    }
    return file;
  }

  /**
   * 获取文件目录
   *
   * @param ip IP地址
   * @param port 端口号
   * @param path 路劲
   * @param tranMac 传输秘钥
   * @return 文件清单
   */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> listFiles(String ip, int port, String path, String tranMac) {
    // The server answers with JSON holding code, message and a data object whose files list is
    // returned.
    String url = "http://%s:%d/servo/client/file/getSubFileList.htm";
    url = String.format(url, ip, port);
    Map<String, String> params = new HashMap<>();
    params.put("path", path);
    Map<String, String> head = buildRequestHeader(tranMac);
    byte[] buffer = HttpPost.doGet(url, params, null, null, head, true);
    String json = new String(buffer, StandardCharsets.UTF_8);
    Map<String, Object> result = (Map<String, Object>) StringUtil.fromJson(json, HashMap.class);
    if (null == result) {
      BaseException.throwException("获取文件目录失败，返回为空");
    }
    // A missing code defaults to 1, so a reply without one counts as a failure.
    int code = NumberTools.toInteger(result.get("code"), 1);
    if (code != 0) {
      String msg = (String) result.get("message");
      BaseException.throwException("获取文件目录失败：{}", msg);
    }
    Map<String, Object> data = (Map<String, Object>) result.get("data");
    // Returning null here makes the caller report the listing as failed.
    if (null == data) {
      return null;
    }
    return (List<Map<String, Object>>) data.get("files");
  }

  /**
   * 下载文件
   *
   * @param url 链接
   * @param data 请求参数
   * @param tranMac 传输秘钥
   * @param outfile 保存地址
   */
  private void download(String url, Map<String, String> data, String tranMac, File outfile) {
    URL wsUrl;
    HttpURLConnection conn = null;
    DataOutputStream out = null;
    InputStream in = null;
    OutputStream rspout = null;
    try {
      // The output file is created before connecting, so a failed request can leave an empty or
      // partial file; the caller deletes the whole folder on failure.
      rspout = new FileOutputStream(outfile);
      wsUrl = new URL(url);
      conn = (HttpURLConnection) wsUrl.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setUseCaches(false);
      // The 2 second connect limit applies once, while the 120 second read limit applies to each
      // blocking read.
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(120000);
      conn.setRequestProperty("Accept", "*/*");
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Cache-Control", "on-cache");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      // The request body is form-encoded from data, with the path and file name of the entry to
      // fetch.
      String params = buildUrlParams(data);
      Map<String, String> head = buildRequestHeader(tranMac);
      if (null != head) {
        for (String k : head.keySet()) {
          conn.setRequestProperty(k, head.get(k));
        }
      }
      out = new DataOutputStream(conn.getOutputStream());
      out.write(params.getBytes("utf-8"));
      out.flush();
      int responseCode = conn.getResponseCode();
      if (responseCode >= 400) {
        BaseException.throwException("请求错误:服务器返回[{}]", responseCode);
      }
      // getContentLength returns -1 when the length is unknown; only an exact 0 is rejected as an
      // empty reply.
      long contentLength = conn.getContentLength();
      if (0 == contentLength) {
        BaseException.throwException("下载文件失败，请核实伺服客户端版本是否过低？伺服客户端版本必须大于[]");
      }
      in = conn.getInputStream();
      byte[] buffer = new byte[8 * 1024 * 1024];
      long count = 0;
      int r;
      // Copying stops once contentLength bytes have arrived or the stream ends, whichever comes
      // first. An unknown length (-1: chunked, or over 2 GB) copies until the stream ends.
      while (contentLength < 0 || count < contentLength) {
        r = in.read(buffer);
        if (r <= 0) {
          break;
        }
        rspout.write(buffer, 0, r);
        rspout.flush();
        count = count + r;
      }
    } catch (BaseException e) {
      // BaseException passes through unchanged; any other failure is rethrown carrying only its
      // message.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("下载文件失败：" + e.getMessage());
    } finally {
      // Every stream is closed and the connection released on each path, and a failure while
      // disconnecting is ignored.
      FileUtil.close(in);
      FileUtil.close(out);
      FileUtil.close(rspout);
      try {
        if (null != conn) {
          conn.disconnect();
        }
      } catch (Exception e) {
        // 不做处理
      }
    }
  }

  /**
   * 生成请求头
   *
   * @param tranMac 通信秘钥
   * @return 请求头
   */
  public Map<String, String> buildRequestHeader(String tranMac) {
    Map<String, String> head = new HashMap<>();
    // The key is sent only as this lowercased digest from StringUtil.getMd5.
    String mac = StringUtil.getMd5(tranMac).toLowerCase();
    head.put("token-id", mac);
    head.put("connect-timeout", "60000");
    return head;
  }

  /**
   * 构建url参数
   *
   * @param data 参数
   * @return 请求参数
   */
  public String buildUrlParams(Map<String, String> data) {
    if (Objects.isNull(data) || data.isEmpty()) {
      return "";
    }
    // Entries whose value is null or empty are left out; {parentDir:"/opt/app", fileName:"libs"}
    // gives parentDir=%2Fopt%2Fapp&fileName=libs, in HashMap iteration order.
    return data.entrySet().stream()
        .filter(entry -> StringUtil.isNotNull(entry.getValue()))
        .map(entry -> encodeStr(entry.getKey()) + "=" + encodeStr(entry.getValue()))
        .collect(Collectors.joining("&"));
  }

  /**
   * 对url进行格式转码
   *
   * @param url 原始url
   * @return 格式转换后的url
   */
  public String encodeUrl(String url) {
    // Only the first "?" splits path from query, and pairs that do not split into exactly two
    // parts on "=" are dropped, so "a=1&b&c=x=y" keeps only a=1.
    String[] parts = url.split("\\?", 2);
    if (parts.length == 2) {
      String path = parts[0];
      String query = parts[1];
      StringBuilder encodedQuery = new StringBuilder();
      String[] queryParams = query.split("&");
      for (String param : queryParams) {
        String[] keyValue = param.split("=");
        if (keyValue.length == 2) {
          String encodedKey = encodeStr(keyValue[0]);
          String encodedValue = encodeStr(keyValue[1]);
          if (encodedQuery.length() > 0) {
            encodedQuery.append("&");
          }
          encodedQuery.append(encodedKey).append("=").append(encodedValue);
        }
      }
      return path + "?" + encodedQuery.toString();
    } else {
      return url; // 如果没有 queryList，直接返回原始 url
    }
  }

  /**
   * 字符串转码
   *
   * @param str 内容
   * @return 转码后的内容
   */
  public static String encodeStr(String str) {
    try {
      if (str == null) {
        return null;
      }
      // URLEncoder applies form encoding, so a space becomes "+" and "/" becomes %2F.
      return URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      BaseException.throwException(e.getMessage());
    }
    return null;
  }

  /**
   * 获取伺服客户端传输秘钥
   *
   * @param run 运行记录
   * @param dbc 数据库信息
   * @return 伺服客户端
   */
  private SvClientBean getServoClientTranMac(SystemRunInfo run, DbConfig dbc) {
    JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
    try {
      // With no ORDER BY, if several rows share the IP, which one comes first is not fixed;
      // download uses only its port and transfer key.
      List<Map<String, Object>> list = runner.select("select PORT,TRAN_MAC from SV_CLIENT where IP=?",
          run.getIp());
      if (StringUtil.isCollNull(list)) {
        BaseException.throwException("客户端[{}]没有注册到运管中心，请换一个实例安装", run.getIp());
      }
      Map<String, Object> map = list.get(0);
      return BeanUtil.map2Bean(map, SvClientBean.class);
    } finally {
      // The JDBC runner is closed in finally, including when no row is found and an exception is
      // thrown.
      runner.close();
    }
  }

  /**
   * 判断运行记录是否存在
   *
   * @param ip ip地址
   * @param port 端口
   * @param runs 运行记录
   * @return 运行记录
   */
  private SystemRunInfo getSystemRun(String ip, int port, List<SystemRunInfo> runs) {
    if (StringUtil.isCollNull(runs)) {
      return null;
    }
    for (SystemRunInfo item : runs) {
      // The first record matching both ip and port is returned, and null comes back when none
      // match or the list is empty.
      if (!StringUtil.equals(ip, item.getIp())
          || !(item.getPort() == port)) {
        continue;
      }
      return item;
    }
    return null;
  }
}
