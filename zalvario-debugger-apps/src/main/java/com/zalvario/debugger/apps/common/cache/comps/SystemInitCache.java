/*
 * On each Spring context refresh, runs a one-time startup step. It loads the organization cache
 * through OrgResult.load, copies the core version from the environment and the build version from
 * the classpath resource "/version" into GdCoreVar, then logs both. A static flag makes every
 * later refresh event return at once.
 */
package com.zalvario.debugger.apps.common.cache.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.common.utils.GdCoreVar;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class SystemInitCache extends BaseBusiness implements ApplicationListener<ContextRefreshedEvent>{
	
	/**
	 * Static, so the flag holds across instances and across several refresh events in one JVM.
	 */
	private static boolean isInit = false;
	private void init() {
		//加载组织机构缓存
		OrgResult.load();
		//读取核心包版本号
		GdCoreVar.MAIN_VERSION = environment.getProperty("golden.build.version");
		//读取编译版本号
		try{
			byte[] buffer = FileUtil.readResourceFile("/version");
			// A missing resource leaves DATE_VERSION unchanged; read or decode failures are only
			// logged, so startup continues.
			if( null != buffer ){
				String version = new String(buffer, "utf-8");
				// Trimming drops surrounding whitespace such as a trailing newline in the resource
				// file.
				version = version.trim();
				GdCoreVar.DATE_VERSION = version;
			}
		}catch(Exception e){
			log.error("读取编译版本失败：{}", e.getMessage());
		}
		
		log.info("GusenVersion: {}@{}", GdCoreVar.MAIN_VERSION, GdCoreVar.DATE_VERSION);
	}

	/**
	 * 系统启动后，初始化一系列的缓存数据
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if( isInit ){
			return;
		}else {
			// The flag is set before init runs, so a failure inside init is not retried on a later
			// refresh.
			isInit = true;
		}
		init();
	}
}
