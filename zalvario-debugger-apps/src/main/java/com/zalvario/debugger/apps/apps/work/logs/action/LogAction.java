/*
 * Returns the log item list cached under the request's guid. When the first item is in status 1,
 * its error message is replaced with the time elapsed since it was created.
 */
package com.zalvario.debugger.apps.apps.work.logs.action;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.work.logs.bean.LogItem;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/debugger/logs/*")
public class LogAction extends BaseMobileAction {

    @Autowired
    private SessionCacheTools sessionCacheTools;

    /**
     * 构建列表
     */
    @RequestMapping(value = "list.htm")
    public String list(){
        String guid=(String) getParameter("guid");

        List<LogItem> list=sessionCacheTools.get(guid);

        setBean("list",list);

        // When no list is cached under the guid, or the list is empty, the elapsed-time step is
        // skipped.
        if(StringUtil.isCollNotNull(list)) {
            LogItem item = list.get(0);
            Date now = new Date();
            // Only the first item is checked; for example, one created 90000 ms ago gets
            // StringUtil.toTime(90000) as its message.
            if (item.getStatus().intValue() == 1) {
                long ct = now.getTime() - item.getCreateTime().getTime();
                item.setErrMsg(StringUtil.toTime(ct));
            }
        }

        return mobileAjaxReturn();
    }

}
