/*
 * Holds the project configuration as a singleton and persists it as a serialized, DES-encrypted
 * ProjectBean in libs/config.db under the run path. init builds a fresh bean holding the MD5 of
 * the password and saves it. load decrypts with the first 8 characters of the MD5 of the given
 * password, and save encrypts with the first 8 characters of the stored hash, so the two keys
 * match. Until load, init or initProject runs, data is null and the lookups return null. The
 * lookups walk datasources and their systems to find systems, datasources and the debug system,
 * whose local URL getSystemUrl builds.
 */
package com.zalvario.debugger.apps.common.config;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.os.JavaRuntimeInfo;
import com.lorrilio.framework.boot.utils.os.OsInfo;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.SerializableUtil;
import com.lorrilio.framework.boot.utils.utils.tools.SignTools;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GdFilePath;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取和保存加密的配置文件
 *
 */
public class SystemConfig {
	
	/**
	 * Created eagerly when the class loads, so the run path is resolved at that moment.
	 */
	private static SystemConfig instance = new SystemConfig();
	private Logger log = LoggerFactory.getLogger(SystemConfig.class);
	/** 配置文件属性集合 */
	private ProjectBean data = null;
	/** 配置文件对象 */
	private File configFile = null;
	
	private SystemConfig() {
		String root = GdFilePath.getRunPath() + "/libs";
		configFile = new File(root, "config.db");
	}
	
	public static SystemConfig getInstance() {
		return instance;
	}
	
	public boolean isInit() {
		// Checks only that the file exists, not that it can be decrypted with any password.
		if( configFile.exists() ) {
			return true;
		}else {
			return false;
		}
	}
	
	public void load(String pass) {
		pass = StringUtil.getMd5(pass);
		// These 8 characters are the DES key; they must equal the first 8 characters of the hash
		// init stored, which save uses.
		pass = pass.substring(0, 8);
		try {
			byte[] buffer = FileUtil.readFile(configFile);
			buffer = SignTools.DESDecrypt(buffer, pass);
			data = (ProjectBean) SerializableUtil.GetObject(buffer);
		}catch(Exception e) {
			// Any failure while reading, decrypting, deserializing or casting is reported as a
			// wrong password, and data keeps its previous value.
			BaseException.throwException("保护密码错误");
		}
	}
	
	public void init(String pass) {
		pass = StringUtil.getMd5(pass);
		data = new ProjectBean();
		// The full hash is kept; save later derives the key from its first 8 characters.
		data.setPassword(pass);
		
		JavaRuntimeInfo runtime = new JavaRuntimeInfo();
		// By default the JDK 8 home is the home directory of the running JVM.
		data.setJdk8Home( runtime.getHomeDir() );
		
		OsInfo os = new OsInfo();
		if( os.isLinux() ) {//Linux下若存在默认安装目录，则使用默认的jdk8/jdk17目录
			File jdk17Dir = new File("/opt/zalvario/servo-client/jdk17");
			// The jdk17 directory's presence alone selects both fixed paths; the jdk8 directory is
			// not checked.
			if( jdk17Dir.exists() ) {
				data.setJdk8Home("/opt/zalvario/servo-client/jdk8");
				data.setJdk17Home("/opt/zalvario/servo-client/jdk17");
			}
		}
		
		save();
	}
	
	public void save() {
		if( null == data ) {
			// With no data, the file is deleted, so isInit then returns false.
			configFile.delete();
			return;
		}
		try {
			byte[] buffer = SerializableUtil.GetSerializable(data);
			String pas = data.getPassword();
			buffer = SignTools.DESEncrypt(buffer, pas.substring(0, 8));
			FileUtil.writeByteArrayToFile(configFile, buffer);
		}catch(Exception e) {
			log.error("保存配置文件[{}]失败：{}", configFile.getPath(), e.getMessage(), e);
			// The error is logged with its stack trace, then raised again as a BaseException.
			BaseException.throwException("保存配置文件失败：{}", e.getMessage());
		}
	}
	
	public ProjectBean getProject() {
		return data;
	}
	
	public String getDebugSystemUrl() {
		SystemInfo system = getDebugSystem();
		if( null == system ) {
			BaseException.throwException("获取调试服务失败，请核实您是否已经指定调试服务");
		}
		return getSystemUrl(system);
	}
	
	public static String getSystemUrl(SystemInfo system) {
		String url = String.format("http://127.0.0.1:%d", system.getPort());
		String path = system.getServletPath();
		if( StringUtil.isNotNull(path) ) {
			if( path.equals("/") ) {
				path = "";
			}else if(system.getServletPath().startsWith("/")){
				url += system.getServletPath();
			}else {
				url += "/" + system.getServletPath();
			}
		}
		return url;
	}
	
	public SystemInfo getSystem(String systemId) {
		if( null == data ) {
			return null;
		}
		if( StringUtil.isCollNull(data.getDatasources()) ) {
			return null;
		}
		for( DataSourceInfo ds : data.getDatasources() ) {
			if( StringUtil.isCollNull(ds.getSystems()) ) {
				continue;
			}
			for( SystemInfo system : ds.getSystems() ) {
				// The first match in datasource order, then system order, wins.
				if( StringUtil.equals(systemId, system.getSystemId()) ) {
					return system;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取指定数据源中的调试客户端<br/>
	 * @param dataSourceId
	 * @return
	 */
	public SystemInfo getSystemInDataSource(String dataSourceId) {
		return getSystemInDataSource(dataSourceId, true);
	}
	
	/**
	 * 获取指定数据源中的调试客户端<br/>
	 * @param dataSourceId
	 * @param mustInstall 是否必须已经安装过了。true-必须是已经安装过的
	 * @return
	 */
	public SystemInfo getSystemInDataSource(String dataSourceId, boolean mustInstall) {
		SystemInfo debugsys = getDebugSystem();
		if( null == debugsys ) {
			return null;
		}
		//在判定是否是主数据源，如果当前数据源下的客户端就是这么一台主服务的话，则直接返回它
		if( StringUtil.equals(debugsys.getDataSourceId(), dataSourceId) ) {
			return debugsys;
		}
		//执行其他数据源逻辑的处理
		DataSourceInfo ds = getDataSource(dataSourceId);
		if( null == ds || StringUtil.isCollNull(ds.getSystems()) ) {
			return null;
		}
		for( SystemInfo system : ds.getSystems() ) {
			// Only systems whose master is the debug system qualify; the first qualifying one is
			// returned.
			if( ! StringUtil.equals(system.getMasterSystemId(), debugsys.getSystemId()) ) {
				continue;
			}
			if( mustInstall ) {
				// A run status of zero counts as not installed, so such systems are skipped when
				// mustInstall is true.
				if( NumberTools.isZero(system.getRunStatus()) ) {
					continue;
				}else {
					return system;
				}
			}else {
				return system;
			}
		}
		return null;
	}
	
	public List<DataSourceInfo> getDataSources(){ 
		if( null == data ) {
			return null;
		}
		// Returns the bean's own list, so changes to it persist on the next save.
		return data.getDatasources();
	}
	
	public DataSourceInfo getDataSource(String dataSourceId) { 
		if( null == data ) {
			return null;
		}
		if( StringUtil.isCollNull(data.getDatasources()) ) {
			return null;
		}
		for( DataSourceInfo ds : data.getDatasources() ) {
			if( StringUtil.equals(ds.getDataSourceId(), dataSourceId) ) {
				return ds;
			}
		}
		return null;
	}
	
	/**
	 * 根据系统标识，获取其数据源<br/>
	 * @param systemId 应用程序的标识
	 * @return
	 */
	public DataSourceInfo getDataSourceFromSystem(String systemId) {
		if( null == data ) {
			return null;
		}
		if( StringUtil.isCollNull(data.getDatasources()) ) {
			return null;
		}
		for( DataSourceInfo ds : data.getDatasources() ) {
			if( StringUtil.isCollNull(ds.getSystems()) ) {
				continue;
			}
			for( SystemInfo system : ds.getSystems() ) {
				if( StringUtil.equals(systemId, system.getSystemId()) ) {
					return ds;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取正常的调试服务
	 * @return
	 */
	public SystemInfo getDebugSystem() {
		if( null == data ) {
			return null;
		}
		if( StringUtil.isCollNull(data.getDatasources()) ) {
			return null;
		}
		for( DataSourceInfo ds : data.getDatasources() ) {
			if( StringUtil.isCollNull(ds.getSystems()) ) {
				continue;
			}
			for( SystemInfo system : ds.getSystems() ) {
				// A system must have both the basic and the debug flag non-zero; the first such
				// system in datasource order is returned.
				if( NumberTools.isZero(system.getIsBasicSystem()) ) {
					continue;
				}
				if( NumberTools.isZero(system.getIsDebug()) ) {
					continue;
				}
				return system;
			}
		}
		return null;
	}

	public void initProject() {
		// Replaces data with an empty bean in memory only; the file changes only when save is
		// called.
		data = new ProjectBean();
	}
}
