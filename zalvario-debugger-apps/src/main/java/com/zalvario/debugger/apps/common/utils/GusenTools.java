/*
 * Manages a deployed Java application on this host and the files under its install directory.
 * start, stop and isGusenStart branch on ServerTools.isWindows. On Windows they use winstart.bat,
 * the process list and taskkill; elsewhere they use service.sh, ps output and kill. In both cases
 * the pid read from tomcat.pid in the install path is the shared link. The file-manager methods
 * build a root from rootpath plus subpath, append the caller path, and call checkInsideDir before
 * touching disk; rename, rmFile, moveFile and cloneFile also apply checkFileIsProtect for the libs
 * subdirectory. Downloads stream either a file or a temporary zip to the HTTP response, and the
 * temporary folder is removed afterwards.
 */
package com.zalvario.debugger.apps.common.utils;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.net.file.FileUploadUtils;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.bean.FileInfo;
import com.lorrilio.framework.boot.utils.utils.zip.Zip;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.base.WindowsTools;
import com.zalvario.debugger.apps.common.utils.base.bean.WinProcess;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GusenTools
{
    
	protected static Logger log = LoggerFactory.getLogger(GusenTools.class);
	
	/**
	 * File in the install directory whose content getTomcatPID returns; it feeds the Windows
	 * running check, winstop, kill and the ps filter in isGusenStart.
	 */
	private static final String pidfile = "tomcat.pid";
	
	/**
	 * libs下保护文件
	 */
	private static final List<String> libsProtectFiles = Arrays.asList("bootstrap.properties"
			,"application-conf.properties"
			,"servo-gusen-plugin.jar"
			,"servo.properties"
			,"static"
			);
	
	/**
	 * 启动
	 * 
	 * @param path
	 * @param jarFile
	 */
	public static void start(String path,String jarFile)
	{
		// Only .jar names are accepted; any other name, or a jar missing from path, returns
		// silently without launching anything.
		if(!jarFile.toLowerCase().endsWith(".jar"))
			return;
		File f = new File(path,jarFile);
		if(!f.exists())
			return;
		
		// Windows goes through winstart.bat and skips the already-running check done below.
		if(ServerTools.isWindows())
		{
			winstart(path, jarFile);
			return;
		}
		
		// A matching java process means it is already up, so a repeated start does not run
		// service.sh a second time.
		if(isGusenStart(path, jarFile))
			return;
		
		String cmd = String.format("%s/service.sh start", path);
		ServerTools.exeCmd(cmd);
	}
	
	private static void winstart(String path,String jarFile) {
		// Backslashes are needed because the path is handed to explorer.exe or cmd as a
		// command-line argument.
		path = path.replace('/', '\\');
		
		File ws = new File(path,"winstart.bat");
		String winstart = ws.getPath();
		if(!ws.exists())
		{
			BaseException.throwException("没有找到启动文件[{}]，这可能是您的项目已经很久没有打包了，请打包安装文件，然后从里面解压缩出[winstart.bat]文件放到服务器上再启动", winstart);
		}
			

		// When explorer.exe exists at this fixed location the batch file is opened through it, and
		// the cmd fallback below is not used.
		File explorer = new File("c:\\windows\\explorer.exe");
		if(explorer.exists())
		{
			String cmdstr = explorer.getPath() + " "+ winstart;
			ServerTools.exeCmd(cmdstr);
			return;
		}
		
		try {
			// The array form of exec passes winstart as a single argument, so spaces in the path
			// need no quoting.
			String[] arr = {"cmd","/c",winstart};
			Runtime.getRuntime().exec(arr);
		}catch (IOException e) {
			BaseException.throwException(e.getMessage());
		}catch(Exception e) {
			// Messages starting with redirecting, 警告 or warning are rethrown as BaseException; any
			// other runtime exception propagates unchanged.
			String errMsg = e.getMessage().toLowerCase().trim();
			if(errMsg.startsWith("redirecting")
					||errMsg.startsWith("警告")
					||errMsg.startsWith("warning"))
			{
				BaseException.throwException(e.getMessage());
			}else {
				throw e;
			}
		}
	}

	/**
	 * 停止
	 * 
	 * @param path
	 * @param jarFile
	 */
	public static void stop(String path,String jarFile)
	{
		// Only the directory must exist here, unlike start, which also requires the jar file.
		File f = new File(path);
		if(!f.exists())
			return;
		
		if(ServerTools.isWindows())
		{
			winstop(path, jarFile);
			return;
		}
		
		// Non-Windows: service.sh is asked to stop, then the loop below polls until no matching
		// process is listed.
		ServerTools.exeCmd(String.format("%s/service.sh stop", path));
		
		// Escalation: the first 10 s only polls every 200 ms, then one plain kill (SIGTERM) is
		// sent, then polling continues. After 60 s kill -9 is sent and the method returns.
		// Example: a process ignoring TERM gets kill at about 10 s and kill -9 at about 60 s.
		long t = System.currentTimeMillis();
		boolean isKill = false;
		while(isGusenStart(path, jarFile))
		{
			long n = System.currentTimeMillis()-t;
			if(n<1000*10)
			{
				try {Thread.sleep(200);
				} catch (InterruptedException e) {}
				continue;
			}
			if(!isKill)
			{
				kill(path,jarFile,false);
				isKill = true;
			}else {
				try {Thread.sleep(200);} catch (InterruptedException e) {}
				// Past 60 s the forced kill is the last step; the method returns without checking
				// again.
				if(n>1000*60)
				{
					kill(path,jarFile,true);
					return;
				}
			}
		}
	}
	
	private static void winstop(String path,String jarFile)
	{
		// Windows stop relies entirely on tomcat.pid; without it the failure is only logged and
		// nothing is killed.
		String pid = getTomcatPID(path);
		if(StringUtil.isNull(pid))
		{
			log.error("停止失败，获取pid失败："+path);
			return;
		}
		// taskkill /F ends the process at once, with no graceful phase like the kill then kill -9
		// sequence.
		winkill(pid);
	}
	
	private static void winkill(String pid) {
		ServerTools.exeCmd(String.format("taskkill /F /pid %s",pid));
	}

	private static void kill(String path,String key,boolean isForce)
	{
		// The pid from tomcat.pid is preferred. Otherwise ps output is searched for the jar path,
		// joined with exactly one slash whether or not path ends in one.
		String pid = getTomcatPID(path);
		if(StringUtil.isNull(pid))
		{
			String fn = path + "/"+key;
			if(path.endsWith("/"))
				fn = path+key;
			pid = getPid(fn);
			// If neither source yields a pid, no signal is sent.
			if(StringUtil.isNull(pid))
				return;
		}
		if(isForce)
		{
			ServerTools.exeCmd(String.format("kill -9 %s", pid));
		}else {
			ServerTools.exeCmd(String.format("kill %s", pid));
		}
	}
	
	private static String getPid(String k)
	{
		if(ServerTools.isWindows())
			return null;
		// Takes the first line of the grep-filtered ps -aux output that contains " java " with a
		// space on each side.
		String result =ServerTools.exeCmd(String.format("ps -aux | grep %s", k));
		result = result.trim();
		String[] ss = result.split("\n");
		for(String s:ss)
		{
			s = s.trim();
			if(s.indexOf(" java ")>0)
			{
				// ps -aux lines begin with USER then PID, so dropping up to the first space and
				// cutting at the next one leaves the PID.
				String s1 = s.substring(s.indexOf(" ")+1).trim();
				s1 = s1.substring(0,s1.indexOf(" ")).trim();
				return s1;
			}
		}
		return null;
	}
	
	public static void main(String[] args) {
		String s = "root     25618  2.5  6.6 5875668 1084312 ?     Sl   11:55   2:54 java -server -Xms512m -Xmx2048m -XX:PermSize=128m -Xss256k -Xmn256m -jar /data/apps/example/basicdata/example-basicdata.jar -X/data/apps/example/basicdata";
		// Same two substring steps as getPid applied to a sample ps line; it prints 25618.
		s = s.substring(s.trim().indexOf(" ")+1).trim();
		s = s.substring(0,s.indexOf(" ")).trim();
		System.out.println(s);
	}
	
	
	public static String getRunFileName(SystemInfo system)
	{
		// Example: systemId 7 gives gusenrun-7.jar, or gusenbasic-7.jar when getIsBasicSystem is
		// nonzero according to NumberTools.isNotZero.
		String runFile = "gusenrun";
		if(NumberTools.isNotZero(system.getIsBasicSystem()))
			runFile = "gusenbasic";
		runFile = String.format("%s-%s.jar",runFile,system.getSystemId());
		return runFile;
	}
	
	/**
	 * 是否运行中
	 * 
	 * @param path
	 * @param jarFileName
	 * @return
	 */
	public static boolean isGusenStart(String path,String jarFileName)
	{
		if(ServerTools.isWindows())
		{
			return isGusenStartWin(path);
		}
		
		// The pid file is read before path is reassigned, so it comes from the install directory
		// and not the jar path.
		String spid = getTomcatPID(path);
		if(path.endsWith("/"))
			path = path+jarFileName;
		else {
			path = path + "/" + jarFileName;
		}
		// Lines filtered by the full jar path count only if they contain "java " after position 0.
		String result =ServerTools.exeCmd(String.format("ps -aux | grep %s", path));
		result = result.trim();
		String[] ss = result.split("\n");
		for(String s:ss)
		{
			s = s.trim();
			if(s.indexOf("java ")>0)
			{
				// With no pid file any such java line counts as running; with one, the line must
				// also contain the pid text as a plain substring anywhere.
				if(!StringUtil.isNotNull(spid) || s.indexOf(spid)>=0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public static String getTomcatPID(String path)
	{
		try {
			// Returns the whole file content as one string, or null when reading throws
			// IOException; callers test the result with StringUtil.isNull.
			return FileUtil.readFileToString(new File(path,pidfile),"UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
	
	private static boolean isGusenStartWin(String path)
	{
		String spid = getTomcatPID(path);
		// No pid file means not running on Windows, and the process list is not read.
		if(StringUtil.isNull(spid))
			return false;
		
		List<WinProcess> process = WindowsTools.getProcess();
		if(null == process)
		{
			// Failure to list processes is raised as an error rather than reported as not running.
			BaseException.throwException("读取WIN进程命令失败");
		}
		// parseInt needs the file text to be a bare integer; otherwise NumberFormatException
		// propagates to the caller.
		int pid = Integer.parseInt(spid);
		for(WinProcess p : process)
		{
			if(p.getPid() == pid)
			{
				return true;
			}
		}
		return false;
	}
	
	public static List<String> getConfig(String path)
	{
		// A missing libs/application-conf.properties yields an empty list rather than null.
		String file = String.format("%s/libs/application-conf.properties",path);
		File f = new File(file);
		if(!f.exists())
			return new ArrayList<>();
		return ServerTools.readFileLine(file, null, null);
	}
	
	public static List<FileInfo> getFileList(String rootpath,String subpath,String path) {

		// Returns null, not an empty list, when rootpath/subpath does not exist.
		File root = new File(rootpath,subpath);
		if(!root.exists())
			return null;
		String dir = root.getPath();
		
		if(null == path)
			path = "";
		
		// A leading slash is added so concatenation gives one separator; e.g. root /srv/app/libs
		// with path "static" becomes /srv/app/libs/static.
		if(StringUtil.isNotNull(path))
		{
			if(!path.startsWith("/"))
				path = "/" + path;
			dir = dir + path;
		}
		// Listing happens only after the resolved directory is confirmed inside root, so a path
		// containing ".." cannot reach outside it.
		checkInsideDir(root, new File(dir));
		return FileUtil.getFilesInDir(dir);
	}

	public static int newFolder(String rootpath,String subpath,String path,String name) {

		File root = new File(rootpath,subpath);
		if(!root.exists())
			return 0;
		String dir = root.getPath();
		
		// The logs subdirectory never gets new folders from this method.
		if("logs".equals(subpath))
			BaseException.throwException("日志目录不允许创建文件夹");
		
		if(null == path)
			path = "";
		
		if(StringUtil.isNotNull(path))
		{
			if(!path.startsWith("/"))
				path = "/" + path;
			dir = dir + path;
		}
		
		if(StringUtil.isNull(name))
			BaseException.throwException("请传值文件名称");
		
		// Checking the final dir/name combination also catches a name that contains "..".
		File file = new File(dir,name);
		checkInsideDir(root, file);
		if(file.exists())
			BaseException.throwException("文件已存在，不可重复创建");
		
		// mkdirs also creates missing intermediate folders; the result is 1 on success and 0
		// otherwise.
		boolean b = file.mkdirs();
		return b?1:0;
	}

	public static int rename(String rootpath,String subpath,String path,String name,
			String newname) {

		File root = new File(rootpath,subpath);
		if(!root.exists())
			BaseException.throwException("父级目录[{}]不存在",root.getPath());
		String dir = root.getPath();
		
		if("logs".equals(subpath))
			BaseException.throwException("日志目录不允许修改文件名称");
		
		// Protection is checked here on the raw caller path and both names, then again below on
		// the canonical locations. A locked file is refused whether it is written literally or
		// reached through "..".
		checkFileIsProtect(subpath, path, name);
		checkFileIsProtect(subpath, path, newname);
		
		if(null == path)
			path = "";
		
		if(StringUtil.isNull(newname))
			BaseException.throwException("请传值目标名称");
		
		// Unlike getFileList, an empty path still becomes "/", so the directory is root plus a
		// trailing slash.
		if(!path.startsWith("/"))
			path = "/" + path;
		dir = dir + path;
		
		File file = new File(dir,name);
		checkInsideDir(root, file);
		checkFileIsProtect(subpath, root, file);
		if(!file.exists())
			BaseException.throwException("源文件[{}]不存在",name);
		
		File tagfile = new File(dir,newname);
		checkInsideDir(root, tagfile);
		checkFileIsProtect(subpath, root, tagfile);
		// A failed renameTo is reported as 0 rather than raised.
		boolean b = file.renameTo(tagfile);
		return b?1:0;
	}

	public static int rmFile(String rootpath,String subpath,String path,String name,
			String force) {

		File root = new File(rootpath,subpath);
		// A missing root is reported as 1, the same value as a successful delete.
		if(!root.exists())
			return 1;
		
		checkFileIsProtect(subpath, path, name);
		
		// In logs only names ending in log.gz may be removed, e.g. server.log.gz but not
		// server.log.
		if(StringUtil.equals("logs", subpath) && !name.endsWith("log.gz"))
			BaseException.throwException("不允许删除当前文件");
		String dir = root.getPath();
		
		if(StringUtil.isNull(name))
			BaseException.throwException("不允许删除修改根路径");
		
		if(null == path)
			path = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		dir = dir + path;
		
		File file = new File(dir,name);
		checkInsideDir(root, file);
		checkFileIsProtect(subpath, root, file);
		
		// A non-empty folder needs force equal to "1" and is then removed as a whole tree; files
		// and empty folders fall through to delete().
		if(file.isDirectory() && file.listFiles().length>0)
		{
			if(StringUtil.equals(force, "1"))
			{
				FileUtil.deleteDir(file);
				return 1;
			}else {
				BaseException.throwException("当前文件夹内还存在文件，不可删除；若真要删除，则选择强制删除。");
			}
		}
		
		boolean b = file.delete();
		return b?1:0;
	}

	public static int moveFile(String rootpath,String subpath,String path,
			String name,String tarpath) {

		File root = new File(rootpath,subpath);
		if(!root.exists())
			return 1;
		
		checkFileIsProtect(subpath, path, name);
		// The target folder is checked against the same name because a moved file keeps its name
		// unless tarpath names the file.
		checkFileIsProtect(subpath, tarpath, name);
		
		if(StringUtil.equals("logs", subpath) && !name.endsWith("log.gz"))
			BaseException.throwException("不允许移动当前文件");
		String dir = root.getPath();
		
		if(StringUtil.isNull(name))
			BaseException.throwException("不允许移动根路径");
		
		if(null == path)
			path = "";
		if(null == tarpath)
			tarpath = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		if(!tarpath.startsWith("/"))
			tarpath = "/" + tarpath;
		
		File sfile = new File(dir+path,name);
		File tfile = new File(dir+tarpath,name);
		
		// The extension starts at the first dot, so "a.tar.gz" gives ".tar.gz". If tarpath ends
		// with that extension it is taken as the full target file: moving a.txt with tarpath
		// "bak/b.txt" produces bak/b.txt, not bak/b.txt/a.txt.
		String fileExtName = null;
		if(name.indexOf(".")>0) {
			fileExtName = name.substring(name.indexOf(".")).toLowerCase();
		}
		if(StringUtil.isNotNull(fileExtName)) {
			if(tarpath.toLowerCase().endsWith(fileExtName)) {
				tfile = new File(dir+tarpath);
			}
		}
		checkInsideDir(root, sfile);
		checkInsideDir(root, tfile);
		checkFileIsProtect(subpath, root, sfile);
		checkFileIsProtect(subpath, root, tfile);
		if(!sfile.exists())
			BaseException.throwException("需要移动的文件不存在");
		
		// The target parent folders are created first so renameTo has an existing directory to
		// move into.
		tfile.getParentFile().mkdirs();
		boolean b = sfile.renameTo(tfile);
		return b?1:0;
	}
	
	public static boolean isZalvarioInstall(String path,String jarFileName) {
		// An install needs both the jar and service.sh in path; ".jar" is appended when absent, so
		// "app" is checked as app.jar.
		if(StringUtil.isNull(path) || StringUtil.isNull(jarFileName))
			return false;
		if(!jarFileName.toLowerCase().endsWith(".jar"))
			jarFileName = jarFileName + ".jar";
		File dir = new File(path);
		if(!dir.exists())
			return false;
		File jar = new File(path,jarFileName);
		if(!jar.exists())
			return false;
		
		File run = new File(path,"service.sh");
		if(!run.exists())
			return false;
		return true;
	}

	public static int cloneFile(String rootpath,String subpath,String path,
			String name,String tarpath) {

		File root = new File(rootpath,subpath);
		if(!root.exists())
			return 1;
		
		checkFileIsProtect(subpath, path, name);
		checkFileIsProtect(subpath, tarpath, name);
		
		if(StringUtil.equals("logs", subpath) && !name.endsWith("log.gz"))
			BaseException.throwException("不允许移动当前文件");
		String dir = root.getPath();
		
		if(StringUtil.isNull(name))
			BaseException.throwException("不允许复制根路径");
		
		if(null == path)
			path = "";
		if(null == tarpath)
			tarpath = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		if(!tarpath.startsWith("/"))
			tarpath = "/" + tarpath;
		
		File sfile = new File(dir+path,name);
		File tfile = new File(dir+tarpath,name);
		
		// Same extension rule as moveFile: a tarpath ending in the name's extension is the full
		// destination file.
		String fileExtName = null;
		if(name.indexOf(".")>0) {
			fileExtName = name.substring(name.indexOf(".")).toLowerCase();
		}
		if(StringUtil.isNotNull(fileExtName)) {
			if(tarpath.toLowerCase().endsWith(fileExtName)) {
				tfile = new File(dir+tarpath);
			}
		}
		checkInsideDir(root, sfile);
		checkInsideDir(root, tfile);
		checkFileIsProtect(subpath, root, sfile);
		checkFileIsProtect(subpath, root, tfile);
		if(!sfile.exists())
			BaseException.throwException("需要复制的文件不存在");
		
		tfile.getParentFile().mkdirs();
		// Files go through copyFile and folders through copyDir; either failure is rethrown as
		// BaseException, and success always returns 1.
		if(sfile.isFile()) {
			try {
				FileUtil.copyFile(sfile, tfile);
			} catch (IOException e) {
				BaseException.throwException("复制文件失败：{}",e.getMessage());
			}
		}else {
			try {
				FileUtil.copyDir(sfile.getPath(), tfile.getPath());
			} catch (Exception e) {
				BaseException.throwException("复制文件失败：{}",e.getMessage());
			}
		}
		return 1;
	}

	public static void removeTempFile(String tempFile) {

		// The name is resolved inside the upload temp area; a missing file is ignored and the
		// delete result is not checked.
		String filePath = FileUploadUtils.getTempFilePath(tempFile);
		File tempfile = new File(filePath);
		if(!tempfile.exists())
			return;
		tempfile.delete();
	}
		
	private static void checkInsideDir(File base, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links before the comparison.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling that shares the prefix: with base /data/libs,
			// /data/libs2/x fails while /data/libs/x and /data/libs itself pass.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if(!filePath.equals(basePath) && !filePath.startsWith(prefix))
				BaseException.throwException("路径[{}]不在目录[{}]内", file.getPath(), base.getPath());
		} catch (IOException e) {
			BaseException.throwException(e.getMessage());
		}
	}
	
	/**
	 * 按文件的规范路径取它在根目录下的相对目录与名称，再做保护检查；
	 * 子目录加 ".."、根路径写作 "/"、目标路径直接指向文件时也查得到
	 */
	private static void checkFileIsProtect(String subpath, File root, File file) {
		try {
			// Example: root /a/libs and file /a/libs/static/index.html give rel
			// "static/index.html", i.e. path "static" and name "index.html". A file directly in
			// root has no slash, so its path is null and only the list check applies.
			String rel = root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString().replace('\\', '/');
			int i = rel.lastIndexOf('/');
			checkFileIsProtect(subpath, i < 0 ? null : rel.substring(0, i), rel.substring(i + 1));
		} catch (IOException e) {
			BaseException.throwException(e.getMessage());
		}
	}
	
	/**
	 * This is called with the path exactly as the caller sent it, before the leading slash is
	 * added, and again through the overload above with the file's folder relative to the root
	 * (null at the root). So "static" and "/status" are compared literally. Only the libs
	 * subdirectory is checked.
	 */
	private static void checkFileIsProtect(String subpath,String path,String name) {
		if(!StringUtil.equals(subpath, "libs"))
			return;
		// With any folder path only index.html under "static" or "/status" is locked and the list
		// is skipped; libsProtectFiles names are locked only at the libs root.
		if(StringUtil.isNotNull(path)) {
			if(StringUtil.equals("static",path) 
				) {
				if(StringUtil.equals("index.html",name)) {
					BaseException.throwException("文件[{}]已被锁定不可编辑。", name);
				}
			}
			else if(StringUtil.equals("/status",path)) {
				if(StringUtil.equals("index.html",name)) {
					BaseException.throwException("文件[{}]已被锁定不可编辑。", name);
				}
			}
			return;
		}
		if(libsProtectFiles.contains(name)) {
			BaseException.throwException("文件[{}]已被锁定不可编辑。", name);
		}
	}

	public static void download(String rootpath,String subpath,String path,String name,
			boolean zip,HttpServletResponse response) {

		File root = new File(rootpath,subpath);
		if(!root.exists())
			BaseException.throwException("父级目录[{}]不存在",root.getPath());
		String dir = root.getPath();
		
		if(null == path)
			path = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		dir = dir + path;
		
		File parent = new File(dir);
		// Both the folder and the named entry must resolve inside root before anything is read or
		// zipped.
		checkInsideDir(root, parent);
		if(!parent.exists())
			BaseException.throwException("父级目录[{}]不存在",dir);
		checkInsideDir(root, new File(dir,name));
		downloadFile(dir,name,zip,response);
	}

	public static void downloadFile(String parentDir,String fileName,Boolean isZip,
			HttpServletResponse response) {
		
		File file = new File(parentDir,fileName);
		
		if(!file.exists())
			BaseException.throwException("目标文件[{}]不存在",file.getPath());
		
		// With isZip null, folders are zipped and files are sent raw; a folder is zipped even when
		// isZip is false, since only a file can be streamed directly.
		isZip = isZip==null?file.isDirectory():isZip;
		
		if(file.isFile() && !isZip)
		{
			download(file,response);
			return;
		}
		
		// The zip goes into a fresh GUID-named temp folder so concurrent downloads do not collide.
		// The finally block removes that whole folder even when zipping or streaming fails.
		String temp = String.format("/%s/%s.zip", StringUtil.GUID(),fileName);
		temp = FileUploadUtils.getTempFilePath(temp);
		File zipfile = new File(temp);
		zipfile.getParentFile().mkdirs();
		try {
			if(file.isFile())
			{
				try {
					// Errors zipping a single file are rewrapped with a message, while exceptions
					// from zipDir propagate as they are.
					Zip.fileZip(file.getParent(), file.getName(), temp);
				} catch (Exception e) {
					BaseException.throwException("压缩文件失败：{}",e.getMessage());
				}
			}else {
				Zip.zipDir(file.getPath(), temp);
			}
			download(zipfile,response);
		}finally {
			FileUtil.deleteDir(zipfile.getParentFile());
		}
	}

	public static void batchDownload(String rootpath,String subpath,String path,
			String files,HttpServletResponse response) {
		
		File root = new File(rootpath,subpath);
		if(!root.exists())
			BaseException.throwException("父级目录[{}]不存在",root.getPath());
		String dir = root.getPath();
		
		if(null == path)
			path = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		dir = dir + path;
		
		File parent = new File(dir);
		checkInsideDir(root, parent);
		if(!parent.exists())
			BaseException.throwException("父级目录[{}]不存在",dir);
		
		String temp = String.format("/%s/%s.zip", StringUtil.GUID(),parent.getName());
		temp = FileUploadUtils.getTempFilePath(temp);
		
		File zipfile = new File(temp);
		
		// Each listed name is copied under a "source" folder beside the zip, keeping its relative
		// subpath, and that folder is zipped as one archive. Names that do not exist are skipped;
		// names resolving outside the directory are rejected.
		List<String> cpfiles = StringUtil.strToList(files);
		if(StringUtil.isCollNull(cpfiles))
			BaseException.throwException("请指定需要下载的文件");
		// The source folder sits inside the GUID folder, so the cleanup in finally removes it
		// together with the zip.
		String srcpath = String.format("%s/source", zipfile.getParent());
		
		try {
			for(String fname:cpfiles)
			{
				String tempfile = String.format("%s/%s", srcpath,fname);
				String sourcefile = String.format("%s/%s", dir,fname);
				File sf = new File(sourcefile);
				checkInsideDir(parent, sf);
				if(!sf.exists())
					continue;
				File tf = new File(tempfile);
				tf.getParentFile().mkdirs();
				if(sf.isFile()) {
					FileUtil.copyFile(sourcefile, tempfile);
				}else {
					FileUtil.copyDir(sourcefile, tempfile);
				}
			}
			
			Zip.zipDir(srcpath, temp);
			download(zipfile,response);
		}finally {
			FileUtil.deleteDir(zipfile.getParentFile());
		}
	}
	
	private static void download(File file,HttpServletResponse response)
	{
		// Content-Length comes from the file size before any body is written. Copying uses 512 KiB
		// chunks until that many bytes are sent or read returns no data; a 1,200,000-byte file
		// takes three reads.
		long talcount = file.length();
		long count = 0;
		response.setHeader("Content-Length", new Long(talcount).toString());

		FileInputStream in = null;
		ServletOutputStream stream = null;
		try
		{
			stream = response.getOutputStream();
			in = new FileInputStream(file);
			byte[] buffer = new byte[512 * 1024];
			while (count < talcount)
			{
				int r = in.read(buffer);
				if (r <= 0)
				{
					break;
				}
				count += r;
				stream.write(buffer, 0, r);
			}
			stream.flush();
		} catch (Exception e)
		{
			BaseException.throwException("输出文件失败：{}",e.getMessage());
		} finally
		{
			FileUtil.close(in);
			FileUtil.close(stream);
		}
	}

	public static int unzip(String rootpath,String subpath,String path,
			String name) {
		
		if(StringUtil.isNull(name))
			BaseException.throwException("请指定需要解压缩的文件");
		// A .jar is also accepted because it uses the zip format.
		if(!name.toLowerCase().endsWith(".zip") && !name.toLowerCase().endsWith(".jar"))
			BaseException.throwException("只能解压缩[.zip]的文件");
		
		File root = new File(rootpath,subpath);
		if(!root.exists())
			BaseException.throwException("上级目录[{}]不存在",root.getPath());
		String dir = root.getPath();
		
		if(null == path)
			path = "";
		
		if(!path.startsWith("/"))
			path = "/" + path;
		dir = dir + path;
		
		File file = new File(dir,name);
		checkInsideDir(root, file);
		if(file.exists() && file.isDirectory())
			BaseException.throwException("需要解压的文件为目录，不能解压缩");
		// The format has a single %s, so only the GUID fills it and the temp folder is named by
		// the GUID alone.
		String tempdir = String.format("/%s", StringUtil.GUID(),name);
		tempdir = FileUploadUtils.getTempFilePath(tempdir);
		try {
			// The archive is extracted to the temp folder first, then merged into the archive's
			// own folder, so same-named files there are replaced; the temp folder is deleted in
			// every case.
			Zip.unzip(file.getPath(),tempdir);
			copyDir(tempdir,file.getParent());
		}finally {
			FileUtil.deleteDir(tempdir);
		}
		return 1;
	}
	
	private static void copyDir(String src, String dist)
	{
		// Nothing is copied when either path is null, the two are equal, the source is a file, or
		// the destination is an existing file.
		if(null == src || null == dist)
			return;
		if (src.equals(dist))
			return;
		File srcPath = new File(src);
		File distPath = new File(dist);
		if (srcPath.isFile())
		{
			return;
		} else if (distPath.exists() && distPath.isFile())
		{

			return;
		} else
		{
			if (!distPath.exists())
				distPath.mkdirs();
		}
		for (File srcFile : srcPath.listFiles())
		{
			String name = srcFile.getName();
			File distFile = new File(dist, name);
			// Per entry: a file/folder type clash stops the copy with an error, an existing folder
			// is merged recursively, and an existing file is deleted and then replaced by
			// copyFile.
			if (distFile.exists())
			{
				if (srcFile.isDirectory() && distFile.isFile())
				{
					BaseException.throwException("目录复制失败：源文件[{}]目标[{}]为目录", srcFile.getPath(), distFile.getPath());
				}
				if (srcFile.isFile() && distFile.isDirectory())
				{
					BaseException.throwException("目录复制失败：源目录[{}]目标[{}]为文件", srcFile.getPath(), distFile.getPath());
				}
				if (srcFile.isDirectory())
				{
					copyDir(srcFile.getPath(), distFile.getPath());
					continue;
				}
				distFile.delete();
			}else
			{
				// A new folder is created and filled recursively; new files fall through to
				// copyFile below.
				if (srcFile.isDirectory())
				{
					distFile.mkdir();
					copyDir(srcFile.getPath(), distFile.getPath());
					continue;
				}
			}
			FileUtil.copyFile(srcFile.getPath(), distFile.getPath());
		}
	}

}
