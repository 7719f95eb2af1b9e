/*
 * Keeps a progress log for each guid in the session cache, with the newest entry always at index
 * 0. addEventLog and completeEventLog add an entry with status 1 or 100 and close out the previous
 * front entry with status 2, its run time and a formatted duration. errorEventLog marks the front
 * entry as failed with status 0 and the given message. Entries are only read from and written to
 * the list stored under the guid, so callers must use the same guid for one task.
 */
package com.zalvario.debugger.apps.apps.work.logs.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.zalvario.debugger.apps.apps.work.logs.bean.LogItem;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 此类描述的是：日志列表处理
 * @ClassName:      LoglistService
 */
@Component
public class LoglistService extends BaseBusiness {

	@Autowired
	private SessionCacheTools sessionCacheTools;

	public void addEventLog(String guid, String msg) {
		addEventLog(guid, msg, 1);
	}

	public void completeEventLog(String guid, String msg) {
		addEventLog(guid, msg, 100);
	}

	private void addEventLog(String guid, String msg, int status) {
		// The first call for a guid creates the list and stores it, so later calls change that
		// same list in place.
		List<LogItem> list = sessionCacheTools.get(guid);
		if (null == list) {
			// 日志列表接口读取、序列化本列表时，后台线程可能仍在追加
			list = new CopyOnWriteArrayList<>();
			sessionCacheTools.put(guid, list, 1800);
		}
		LogItem log = new LogItem();
		log.setCreateTime(new Date());
		log.setStatus(status);
		log.setLogText(msg);
		log.setErrMsg(100 == status ? "已完成" : "正在进行");
		// pkid is the size before the insert, so entries get 0, 1, 2 in the order they were added,
		// while the newest sits at the front.
		log.setPkid(list.size());
		if (!list.isEmpty()) {
			// The front entry is the one still open. For example, an entry created at 10:00:00
			// followed by one at 10:00:03 gets a runTime of 3000 ms.
			LogItem last = list.get(0);
			last.setStatus(2);
			last.setRunTime(log.getCreateTime().getTime() - last.getCreateTime().getTime());
			last.setErrMsg(StringUtil.toTime(last.getRunTime()));
			last.setCreateTime(null);
		}
		list.add(0, log);
	}

	public void errorEventLog(String guid, String message) {
		List<LogItem> list = sessionCacheTools.get(guid);
		if (StringUtil.isCollNull(list)) {
			return;
		}
		// Only the newest entry is marked failed, and nothing happens if no log exists yet for
		// this guid.
		LogItem last = list.get(0);
		last.setStatus(0);
		last.setErrMsg(message);
		last.setCreateTime(null);
	}
}
