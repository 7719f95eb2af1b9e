/*
 * Exposes a server-sent-events stream to a debugger client, plus the HTTP calls that push to it or
 * negotiate taking it offline. subscribe registers the emitter in SocketCache, and the other
 * handlers reach it through SocketCache.get and SocketCache.send. The offline exchange runs in
 * three steps. offlineNotify pushes a type 1020 message that carries a new guid. The client
 * answers through offlineReply, which stores the answer in SessionCacheTools under that guid. The
 * caller then polls getOnlineUserAsk with the guid to read the answer.
 */
package com.zalvario.debugger.apps.apps.websocket.action;

import com.lorrilio.faas.websocket.api.bean.WsData;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.websocket.cache.SocketBean;
import com.zalvario.debugger.apps.apps.websocket.cache.SocketCache;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Controller
@RequestMapping(value = "/api/websocket/*")
public class WebSocketServerAction extends BaseMobileAction {

    /**
     * 发送消息
     */
    @RequestMapping(value = "sendToUserToken.htm")
    public String sendToUserToken(@RequestBody Map<String, Object> params) {
        Object data=params.get("data");

        if(null==data){
            return errAjaxResult("数据为空");
        }

        // The reply is "0" when no client is subscribed and "1" only when the push succeeded.
        if (SocketCache.getCache().isEmpty()) {
            return okAjaxResult("0");
        }

        boolean b= SocketCache.send(data);

        return okAjaxResult(b?"1":"0");
    }

    /**
     * 连接
     */
    @GetMapping(value = "subscribe.htm")
    public SseEmitter subscribe() {
        String guid = StringUtil.GUID();

        // The subscriber that SocketCache.get returns is completed first, so the new subscription
        // takes over from the previous client.
        SocketBean sb=SocketCache.get();
        if (null != sb) {
            sb.getEmitter().complete();
        }

        // A timeout of 0 means the emitter never times out; it ends only through completion or
        // error.
        SseEmitter emitter = new SseEmitter(0L);
        SocketCache.put(guid, emitter);

        SocketCache.send(new WsData(9000, "hello"));
        return emitter;
    }

    /**
     * 获取在线用户数
     */
    @GetMapping(value = "getOnlineUserCount.htm")
    public String getOnlineUserCount() {
        // The hello push runs first because a failed send drops the dead emitter, so the count
        // covers only emitters that still accept data.
        SocketCache.send(new WsData(9000, "hello"));

        setBean("count",SocketCache.getCache().size());
        return mobileAjaxReturn();
    }

    /**
     * 离线通知
     */
    @GetMapping(value = "offlineNotify.htm")
    public String offlineNotify() {
        String remark=(String) getParameter("remark");
        String guid = StringUtil.GUID();

        Map<String,Object> map=new HashMap<>();
        map.put("remark",remark);
        map.put("guid",guid);
        WsData data = new WsData(1020, map);
        boolean b = SocketCache.send(data);
        setBean("count",b?1:0);
        setBean("guid", guid);
        return mobileAjaxReturn();
    }

    /**
     * 离线响应
     */
    @GetMapping(value = "offlineReply.htm")
    public String offlineReply() {
        String guid=(String) getParameter("guid");
        String status=(String) getParameter("status");
        String remark=(String) getParameter("remark");

        Map<String,Object> map=new HashMap<>();
        map.put("remark",remark);
        map.put("guid",guid);
        map.put("status",status);

        // The reply is stored with 60 as its lifetime argument, so getOnlineUserAsk has to read it
        // within that window.
        SessionCacheTools.getInstance().put(guid,map,60);

        // Only status "1" closes the current stream; any other status just leaves the stored
        // answer for polling.
        if(StringUtil.equals("1",status)){
            SocketBean sb = SocketCache.get();
            if (null != sb) {
                sb.getEmitter().complete();
            }
        }

        return mobileAjaxReturn();
    }

    /**
     * 获取在线用户询问
     */
    @GetMapping(value = "getOnlineUserAsk.htm")
    public String getOnlineUserAsk() {
        String guid=(String) getParameter("guid");
        Object map=SessionCacheTools.getInstance().get(guid);

        setBean("bean",map);

        return mobileAjaxReturn();
    }

}
