package com.zalvario.plugins.debugger.action;

import com.lorrilio.faas.basic.api.user.bean.User;
import com.lorrilio.faas.core.apps.modules.service.ModulePageService;
import com.lorrilio.faas.core.apps.procedure.service.ProcedureService;
import com.lorrilio.faas.core.apps.uicomp.service.BaseUiCompService;
import com.lorrilio.faas.core.common.cache.comps.DebugServerCacheTools;
import com.lorrilio.faas.core.common.cache.comps.DevUserSessionTools;
import com.lorrilio.faas.core.common.cache.comps.bean.DebugServer;
import com.lorrilio.faas.core.domain.model.modules.GdModuleComps;
import com.lorrilio.faas.core.domain.model.modules.GdModulePage;
import com.lorrilio.faas.core.domain.model.modules.GdProcedure;
import com.lorrilio.faas.run.script.ScriptIdCreator;
import com.lorrilio.faas.run.script.debugger.DebuggerScriptService;
import com.lorrilio.faas.run.upgrade.base.BaseUpgradeAction;
import com.lorrilio.faas.script.comps.debug.GdScriptDebugger;
import com.lorrilio.faas.script.comps.debug.bean.DebugBreakPoint;
import com.lorrilio.framework.boot.core.runtime.RunTime;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.http.v3.HttpPost;
import com.lorrilio.framework.boot.webs.utils.HttpUtils;
import com.lorrilio.framework.boot.webs.utils.bean.BaseResult;
import com.google.common.collect.Lists;
import com.zalvario.plugins.debugger.comps.DebugCommandService;
import com.zalvario.plugins.debugger.util.DebuggerTools;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 调试插件前端请求接口
 **/
@Controller
@RequestMapping("/gdpaas/home/*")
public class DebugPluginAction extends BaseUpgradeAction {
    // 脚本调试点缓存KEY
    public static final String DEBUG_ID_HEAD = "DEBUG:";

    /**
     * Used only to push breakpoints into a debug session that is already running, when
     * putScriptBreakPoints receives an explicit script id.
     */
    private final GdScriptDebugger gdScriptDebugger;
    private final DevUserSessionTools devUserSessionTools;
    private final DebuggerScriptService debuggerScriptService;
    /**
     * Read by runDebugCommand, keyed by system id, client IP and host, and written by
     * putServiceDebugUrl, keyed by system id alone.
     */
    private final DebugServerCacheTools debugServerCacheTools;
    private final DebugCommandService debugCommandService;
    private final ProcedureService procedureService;
    private final ModulePageService modulePageService;
    private final BaseUiCompService baseUiCompService;

    /**
     * All eight collaborators are passed in through this single constructor and kept in final
     * fields.
     */
    public DebugPluginAction(GdScriptDebugger gdScriptDebugger,
                             ProcedureService procedureService,
                             DebugCommandService debugCommandService,
                             ModulePageService modulePageService,
                             DebugServerCacheTools debugServerCacheTools,
                             DebuggerScriptService debuggerScriptService,
                             DevUserSessionTools devUserSessionTools,
                             BaseUiCompService baseUiCompService) {
        this.gdScriptDebugger = gdScriptDebugger;
        this.debugServerCacheTools = debugServerCacheTools;
        this.debuggerScriptService = debuggerScriptService;
        this.devUserSessionTools = devUserSessionTools;
        this.debugCommandService = debugCommandService;
        this.procedureService = procedureService;
        this.modulePageService = modulePageService;
        this.baseUiCompService = baseUiCompService;
    }

    /**
     * 获取指定脚本调试断点信息
     */
    @RequestMapping(value = "getScriptDebugCache.htm")
    public String getScriptDebugCache() {
        boolean canAccess = checkIsCanAccess();
        if (!canAccess) {
            return null;
        }
        try {
            // When ctrlType is "7", the response carries no breakpoint data at all.
            String ctrlType = (String) getParameter("ctrlType");
            if (StringUtil.equals("7", ctrlType)) {
                return mobileAjaxReturn();
            }
            // An explicit scriptId parameter takes priority; otherwise the id is derived from the
            // page, control and function parameters.
            String scriptId = (String) getParameter("scriptId");
            if (StringUtil.isNull(scriptId)) {
                scriptId = getScriptId();
            }

            // If no id can be found, the result is an empty success rather than an error.
            if (StringUtil.isNull(scriptId)) {
                return mobileAjaxReturn();
            }
            String strIsSuperScript = (String) getParameter("isSuperScript");
            // A missing flag defaults to "0", and only the value 1 selects the super-script
            // points.
            int isSuperScript = Integer.parseInt((String)StringUtil.ifNull(strIsSuperScript, "0"));
            // 用户信息
            User user = DebuggerTools.createUser();
            // This is null when no breakpoints were ever stored for this script in the user's
            // session.
            DebugBreakPoint breakPoint = getScriptBreakPoints(user, scriptId);
            // In super mode, nothing is set when there is no entry; in normal mode the bean is set
            // even when the breakpoint is null.
            if (1 == isSuperScript) {
                if (null != breakPoint) {
                    setBean("breakPoint", breakPoint.getSuperPoints());
                }
            } else {
                setBean("breakPoint", breakPoint);
            }
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 设置脚本断点
     */
    @RequestMapping(value = "putScriptBreakPoints.htm")
    public String putScriptBreakPoints() {
        boolean canAccess = checkIsCanAccess();
        if (!canAccess) {
            return null;
        }
        try {
            String scriptId = (String) getParameter("scriptId");
            // An explicit id means breakpoints are being added during a live debug; a derived id
            // means they are only saved for later.
            boolean isDebugAddPoint = false;
            if (StringUtil.isNull(scriptId)) {
                scriptId = getScriptId();
            } else {
                // 调试过程中单独添加断点
                isDebugAddPoint = true;
            }
            if (StringUtil.isNull(scriptId)) {
                return mobileAjaxReturn();
            }
            // Missing parameters become empty strings, so parseLines returns empty lists instead
            // of failing on null.
            String lines = (String) StringUtil.ifNull(getParameter("lines"), "");
            String superLines = (String) StringUtil.ifNull(getParameter("superLines"), "");
            // 用户信息
            User user = DebuggerTools.createUser();
            DebugBreakPoint bp = new DebugBreakPoint();
            bp.setScriptId(scriptId);
            // For example, lines "3, 7,12" yields [3, 7, 12], because each piece is trimmed before
            // parsing.
            List<Integer> lineNumbers = parseLines(lines);
            List<Integer> superLineNumbers = parseLines(superLines);
            bp.setLineNumbers(lineNumbers);
            // Super points are attached only when at least one super line was given; otherwise
            // they are left unset.
            if (!superLineNumbers.isEmpty()) {
                DebugBreakPoint superbp = new DebugBreakPoint();
                superbp.setScriptId(scriptId);
                superbp.setLineNumbers(superLineNumbers);
                bp.setSuperPoints(superbp);
            }
            // Stored under the same session key that getScriptDebugCache reads.
            putDebugBreakPoints(user, bp);
            // Only in the live-debug case are the points also sent to the running debugger, using
            // the user's id and token id.
            if (isDebugAddPoint) {
                // 单独追加调试点，则添加
                gdScriptDebugger.addBreakPoints(user.getUserId(), user.getWsTokenId(), scriptId, bp);
            }
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        }
    }

    @RequestMapping(value = "runDebugCommand.htm")
    public String runDebugCommand() {
        boolean canAccess = checkIsCanAccess();
        if (!canAccess) {
            return null;
        }
        // The target system id is required to choose between local handling and forwarding.
        String systemId = (String)getParameter("systemId");
        // 校验参数
        if (StringUtil.isNull(systemId)) {
            return errAjaxResult("目标系统编码参数丢失");
        }
        String curSystemId = RunTime.getSystemId();
        // 转发请求
        if (StringUtil.equals(systemId, curSystemId)) {
            this.debugCommandService.forward();
            return null;
        }
        // 获取用户IP地址
        String clientIp = HttpUtils.getIpAddr();
        String host = HttpUtils.getHost();
        if (StringUtil.isNull(clientIp)) {
            clientIp = "127.0.0.1";
        }
        if (StringUtil.isNull(host)) {
            host = "";
        }

        // No matching server in the cache, or one put there by putServiceDebugUrl, produces an
        // error that names the system id.
        DebugServer ds = debugServerCacheTools.get(systemId, clientIp, host);
        if (null == ds) {
            return errAjaxResult("未发现可用微服务["+systemId+"]，请确认您已安装并配置完成");
        }
        // 取所参数
        Map<String, Object> params = getParameterMap(false);

        String url = ds.getUrl();
        // The command path is appended directly to the server's base URL, so that URL must not end
        // in a slash.
        url += "/gdpaas/debugger/command.htm";
        try {
            // 发出请求
            Map<String, String> args = new HashMap<>();
            // Null values stay null in the form arguments; all others are sent as their toString
            // text.
            for (String k : params.keySet()) {
                Object v = params.get(k);
                if (null == v) {
                    args.put(k, null);
                } else {
                    args.put(k, v.toString());
                }
            }
            // The reply body is decoded as UTF-8 before it is checked for an empty value.
            byte[] buffer = HttpPost.doPost(url, args);
            String msg = new String(buffer, StandardCharsets.UTF_8);
            if (StringUtil.isNull(msg)) {
                return errAjaxResult("转发请求失败：服务器返回为空");
            }
            // 只剥去 JSONP 的回调外壳；普通 JSON 的消息文字里也可能有括号
            if (!msg.startsWith("{") && msg.indexOf("(") > 0) {
                // For example, cb({"code":0}) has "(" at index 2, so the substring from 3 to
                // length minus 1 leaves {"code":0}.
                msg = msg.substring(msg.indexOf("(") + 1, msg.length() - 1);
            }
            BaseResult result = StringUtil.fromJson(msg, BaseResult.class);
            if (null == result) {
                return errAjaxResult("转发请求失败");
            }
            // Only a code of 0 counts as success; any other code returns the remote service's
            // message as an error.
            if (0 == result.getCode().intValue()) {
                return mobileAjaxReturn();
            } else {
                return errAjaxResult(result.getMessage());
            }
        } catch (Exception e) {
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 手工配置服务调试地址
     */
    @RequestMapping(value = "putServiceDebugUrl.htm")
    public String putServiceDebugUrl() {
        boolean canAccess = checkIsCanAccess();
        if (!canAccess) {
            return null;
        }
        // Neither parameter is checked, and the entry is stored as a one-element list with the
        // client IP set to "*".
        String systemId = (String) getParameter("systemId");
        String url = (String) getParameter("url");
        List<DebugServer> result = Lists.newArrayList();
        DebugServer item = new DebugServer();
        item.setSystemId(systemId);
        item.setClientIp("*");
        item.setUrl(url);
        result.add(item);
        debugServerCacheTools.put(systemId, result);
        return mobileAjaxReturn();
    }

    @RequestMapping(value = "parseScriptId.htm")
    public String parseScriptId() {
        boolean canAccess = checkIsCanAccess();
        if (!canAccess) {
            return null;
        }
        // BaseException messages are returned as they are, while any other exception is logged
        // with its stack trace first.
        String scriptId = (String)getParameter("scriptId");
        try {
            parseScriptId(scriptId);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    private void parseScriptId(String scriptId) {
        if (StringUtil.isNull(scriptId)) {
            BaseException.throwException("脚本编码不允许为空");
        }
        // The parsed map is read by different keys depending on its "type" entry.
        Map<String, String> param = ScriptIdCreator.parseScriptId(scriptId);
        String type = param.get("type");
        // These four types resolve through a page and report its systemId, while "Pro" and "Sel"
        // report a dataSourceId instead.
        List<String> hasPageId = Arrays.asList("Bnt","Ctl","Dsc","Cmp");
        if (hasPageId.contains(type)) {
            String pageId = param.get("pageId");
            GdModulePage page = this.modulePageService.getPageModuleBaseFieldFromCache(pageId);
            if (null == page) {
                // The next line relies on throwException always throwing; otherwise a null page
                // would be dereferenced.
                BaseException.throwException("页面[{}]不存在", pageId);
            }
            setBean("systemId", page.getSystemId());
        } else if (StringUtil.equals(type, "Pro")) {
            // 过程编码
            String procedureAliasId = param.get("procedureAliasId");
            GdProcedure proc = this.procedureService.getProcedureInfoFromCache(procedureAliasId);
            if (null == proc) {
                // Like the page branch, this relies on throwException so that proc is never used
                // while null.
                BaseException.throwException("过程函数[{}]不存在", procedureAliasId);
            }
            setBean("dataSourceId", proc.getDataSourceId());
        } else if (StringUtil.equals(type, "Sel")) {
            // 下拉类组件
            String ctrlId =param.get("ctrlId");
            GdModuleComps comp = baseUiCompService.getModuleCompFromCache(ctrlId);
            if (null == comp) {
                BaseException.throwException("下拉组件[{}]不存在", ctrlId);
            }
            setBean("dataSourceId", comp.getDataSourceId());
        } else {
            // Any other type, including a null type, ends in an error naming that type.
            BaseException.throwException("不支持[{}]类型调试服务", type);
        }
    }

    /**
     * Builds the id from the ctrlType, pageId, ctrlId and funName request parameters, and may
     * return null, which both callers check.
     */
    private String getScriptId() {
        String ctrlType = (String)getParameter("ctrlType");
        String pageId = (String)getParameter("pageId");
        String ctrlId = (String)getParameter("ctrlId");
        String funName = (String)getParameter("funName");
        return debuggerScriptService.getScriptId(pageId, ctrlId,
                ctrlType, funName);
    }

    /**
     * Empty input returns an empty list; a blank piece, such as the middle of "3,,4", makes
     * Integer.parseInt throw NumberFormatException.
     */
    private List<Integer> parseLines(String lines) {
        List<Integer> lineNumbers = Lists.newArrayList();
        if (StringUtil.isNull(lines)) {
            return lineNumbers;
        }
        String[] alines = lines.split(",");
        for (String n : alines) {
            lineNumbers.add(Integer.parseInt(n.trim()));
        }
        return lineNumbers;
    }

    private DebugBreakPoint getScriptBreakPoints(User user, String scriptId) {
        // The cast assumes only DebugBreakPoint objects are stored under keys with this prefix.
        return (DebugBreakPoint) devUserSessionTools.getAttribute(user, DEBUG_ID_HEAD+ scriptId);
    }

    /**
     * The key is built from the breakpoint's own script id, so it matches the key used by
     * getScriptBreakPoints.
     */
    private void putDebugBreakPoints(User user, DebugBreakPoint bp) {
        // 存入用户会话期
        devUserSessionTools.setAttribute(user, DEBUG_ID_HEAD+ bp.getScriptId(), bp);
    }


}
