package com.lorrilio.faas.script.comps.debug;

import com.lorrilio.faas.script.comps.debug.bean.DebugBreakPoint;
import com.lorrilio.faas.websocket.api.GdWebSocket;
import com.lorrilio.faas.websocket.api.bean.WsData;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.core.runtime.RunTime;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 平台替身（stand-in）：代替平台的脚本调试器。替身不执行脚本：调试命令与调试中追加的断点都推送到
 * golden.debugger.websocket-server-url 指向的调试控制台。
 */
@Component
public class GdScriptDebugger extends BaseBusiness {

    /** 推送给调试控制台的调试消息类型 */
    public static final int WS_TYPE_DEBUG = 1100;

    /**
     * 调试中追加断点：推送给该用户的调试页面；推送失败只记日志
     */
    public void addBreakPoints(String userId, String wsTokenId, String scriptId, DebugBreakPoint breakPoint) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", "addBreakPoints");
        data.put("scriptId", scriptId);
        data.put("breakPoint", breakPoint);
        try {
            push(userId, wsTokenId, data);
        } catch (Exception e) {
            log.error("推送断点失败：{}", e.getMessage());
        }
    }

    /**
     * 执行调试命令：把命令参数推送给用户（userId、wsTokenId 为空时推给所有调试页面），返回收到的页面数
     */
    public int command(String userId, String wsTokenId, Map<String, Object> params) {
        return push(userId, wsTokenId, params);
    }

    private int push(String userId, String wsTokenId, Map<String, Object> data) {
        String url = environment.getProperty("golden.debugger.websocket-server-url");
        if (StringUtil.isNull(url)) {
            BaseException.throwException("未配置调试推送地址[golden.debugger.websocket-server-url]");
        }
        GdWebSocket ws = GdWebSocket.getInstance();
        ws.init(url, RunTime.getSystemId());
        return ws.sendToUserToken(userId, wsTokenId, new WsData(WS_TYPE_DEBUG, data));
    }

}
