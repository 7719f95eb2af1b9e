/*
 * Forwards debugger requests from the browser to a remote debug system by HTTP POST and returns
 * that system's reply body as text. Each endpoint copies every request parameter into a string
 * map, appends a fixed path to the configured debug system URL, posts, and decodes the reply as
 * UTF-8. getScript first asks the debug system, through getScriptSystemUrl, which configured
 * system owns the script, and then posts to that system instead. errorResult turns exceptions
 * inside the try blocks into a JSON error body, wrapped for JSONP when a usable callback name is
 * present.
 */
package com.zalvario.debugger.apps.apps.debugger.action;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.http.v3.HttpPost;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.lorrilio.framework.boot.webs.utils.bean.BaseResult;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = {"/develop/debug/*"})
public class DebugAction
    extends BaseMobileAction
{
    
    @ResponseBody
    @RequestMapping(value = "getScriptDebugCache.htm")
    public String getScriptDebugCache()
    {
        Map<String , Object> params = super.getParameterMap(false) ;
        String url = SystemConfig.getInstance().getDebugSystemUrl() ;
        url += "/gdpaas/home/getScriptDebugCache.htm" ;
        try
        {
            // A null value is kept as a null entry rather than dropped, so HttpPost decides how
            // that key is sent; other values are forwarded as their toString text.
            Map<String , String> args = new HashMap<String , String>() ;
            for(String key : params.keySet())
            {
                Object value = params.get(key) ;
                if(null == value)
                {
                    args.put(key , null) ;
                    continue ;
                }
                args.put(key , value.toString()) ;
            }
            byte[] buffer = HttpPost.doPost(url , args) ;
            return new String(buffer , StandardCharsets.UTF_8) ;
        }
        catch (Exception e)
        {
            // Only exceptions inside the try reach here, so the config lookup and URL building
            // above can still fail with an ordinary exception.
            return errorResult(e) ;
        }
    }
    
    // Logs the exception and serializes a BaseResult with code 1 and the exception message.
    // jsoncallback is tried first and callback only when jsoncallback is missing or rejected, so
    // with jsoncallback=cb the body becomes cb({...}).
    private String errorResult(Exception e)
    {
        this.log.error(e.getMessage() , e) ;
        BaseResult br = new BaseResult() ;
        br.setCode(1) ;
        br.setMessage(e.getMessage()) ;
        String msg = super.toJsonString(br , true) ;
        String callback = (String) super.getParameter("jsoncallback") ;
        if(isSafeCallback(callback))
        {
            msg = callback + "(" + msg + ")" ;
        }
        else
        {
            callback = (String) super.getParameter("callback") ;
            if(isSafeCallback(callback))
            {
                msg = callback + "(" + msg + ")" ;
            }
        }
        return msg ;
    }
    
    // Only plain JavaScript identifiers (optionally dotted) are accepted as JSONP callback names
    private static boolean isSafeCallback(String callback)
    {
        // For example cb, $.handlers.done and _x1 match, while 1cb or a(b) do not and leave the
        // JSON unwrapped.
        return StringUtil.isNotNull(callback) && callback.matches("[A-Za-z_$][\\w$.]*") ;
    }
    
    @ResponseBody
    @RequestMapping(value = "putScriptBreakPoints.htm")
    public String putScriptBreakPoints()
    {
        Map<String , Object> params = super.getParameterMap(false) ;
        String url = SystemConfig.getInstance().getDebugSystemUrl() ;
        url += "/gdpaas/home/putScriptBreakPoints.htm" ;
        try
        {
            Map<String , String> args = new HashMap<String , String>() ;
            for(String key : params.keySet())
            {
                Object value = params.get(key) ;
                if(null == value)
                {
                    args.put(key , null) ;
                    continue ;
                }
                args.put(key , value.toString()) ;
            }
            byte[] buffer = HttpPost.doPost(url , args) ;
            return new String(buffer , StandardCharsets.UTF_8) ;
        }
        catch (Exception e)
        {
            return errorResult(e) ;
        }
    }
    
    @ResponseBody
    @RequestMapping(value = "getScript.htm")
    public String getScript()
    {
        Map<String , Object> params = super.getParameterMap(false) ;
        // scriptId is the only parameter read before forwarding, and it decides which system
        // receives the request.
        String scriptId = (String) params.get("scriptId") ;
        // This call sits outside the try, so a BaseException from resolving the target system
        // leaves getScript directly instead of becoming a JSON error through errorResult.
        String url = this.getScriptSystemUrl(scriptId) ;
        url += "/gdpaas/home/getDebugScript.htm" ;
        try
        {
            Map<String , String> args = new HashMap<String , String>() ;
            for(String key : params.keySet())
            {
                Object value = params.get(key) ;
                if(null == value)
                {
                    args.put(key , null) ;
                    continue ;
                }
                args.put(key , value.toString()) ;
            }
            byte[] buffer = HttpPost.doPost(url , args) ;
            return new String(buffer , StandardCharsets.UTF_8) ;
        }
        catch (Exception e)
        {
            return errorResult(e) ;
        }
    }
    
    // Posts the scriptId to the debug system's parseScriptId endpoint and maps the reply to a
    // configured SystemInfo whose URL is returned. It throws a BaseException on a non-zero reply
    // code, an unknown data source, an empty system id, or a system that has no running instance.
    private String getScriptSystemUrl(String scriptId)
    {
        String url = SystemConfig.getInstance().getDebugSystemUrl() ;
        url += "/gdpaas/home/parseScriptId.htm" ;
        try
        {
            Map<String , String> args = new HashMap<String , String>() ;
            args.put("scriptId" , scriptId) ;
            byte[] buffer = HttpPost.doPost(url , args) ;
            String msg = new String(buffer , StandardCharsets.UTF_8) ;
            BaseResult result = StringUtil.fromJson(msg , BaseResult.class) ;
            if(0 != result.getCode().intValue())
            {
                BaseException.throwException(result.getMessage()) ;
            }
            @SuppressWarnings("unchecked")
            Map<String , String> map = (Map<String , String>) result.getData() ;
            String systemId = map.get("systemId") ;
            String dataSourceId = map.get("dataSourceId") ;
            // When the reply names a data source, its system from getSystemInDataSource overrides
            // any systemId the reply carried.
            if(StringUtil.isNotNull(dataSourceId))
            {
                SystemInfo sourceSystem = SystemConfig.getInstance().getSystemInDataSource(dataSourceId) ;
                if(null == sourceSystem)
                {
                    BaseException.throwException("数据源[{}]下没有可用系统" , dataSourceId) ;
                }
                systemId = sourceSystem.getSystemId() ;
            }
            if(StringUtil.isNull(systemId))
            {
                BaseException.throwException("解析目标系统失败") ;
            }
            SystemInfo system = SystemConfig.getInstance().getSystem(systemId) ;
            if(null == system)
            {
                BaseException.throwException("系统[{}]未发现运行实例" , systemId) ;
            }
            return SystemConfig.getSystemUrl(system) ;
        }
        catch (BaseException e)
        {
            // BaseExceptions raised above keep their own message. Other failures, such as a
            // network error, a null reply code or data that is not a map, are rewrapped with a
            // generic prefix.
            throw e ;
        }
        catch (Exception e)
        {
            BaseException.throwException("获取目标系统失败：{}" , e.getMessage()) ;
            return null ;
        }
    }
    
    @ResponseBody
    @RequestMapping(value = "command.htm")
    public String command()
    {
        Map<String , Object> params = super.getParameterMap(false) ;
        String url = SystemConfig.getInstance().getDebugSystemUrl() ;
        url += "/gdpaas/home/runDebugCommand.htm" ;
        try
        {
            Map<String , String> args = new HashMap<String , String>() ;
            for(String key : params.keySet())
            {
                Object value = params.get(key) ;
                if(null == value)
                {
                    args.put(key , null) ;
                    continue ;
                }
                args.put(key , value.toString()) ;
            }
            byte[] buffer = HttpPost.doPost(url , args) ;
            return new String(buffer , StandardCharsets.UTF_8) ;
        }
        catch (Exception e)
        {
            return errorResult(e) ;
        }
    }
}
