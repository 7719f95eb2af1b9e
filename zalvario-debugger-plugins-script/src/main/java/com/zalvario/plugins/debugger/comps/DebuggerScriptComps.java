/*
 * Maps debugger script ids to script text, and page, object and type inputs back to script ids.
 * getScript parses an id with ScriptIdCreator and sends its "type" to one lookup per script kind,
 * each reading the cached page, procedure or ui-component bean. getScriptId goes the other way: it
 * turns a numeric script-type code into the matching ScriptIdCreator factory call. Page and
 * ui-component reads go through the same service methods that DebuggerScriptAspect advises. So
 * when that aspect applies to the injected beans, local override files under the run path change
 * the scripts returned here.
 */
package com.zalvario.plugins.debugger.comps;

import com.lorrilio.faas.core.apps.modules.service.ModulePageService;
import com.lorrilio.faas.core.apps.procedure.service.ProcedureService;
import com.lorrilio.faas.core.apps.uicomp.service.BaseUiCompService;
import com.lorrilio.faas.core.domain.model.modules.GdProcedure;
import com.lorrilio.faas.core.domain.model.modules.GdProcedureScript;
import com.lorrilio.faas.core.uibeans.UiPage;
import com.lorrilio.faas.core.uibeans.UiSelect;
import com.lorrilio.faas.core.uibeans.base.UiBaseControl;
import com.lorrilio.faas.core.uibeans.base.UiComponent;
import com.lorrilio.faas.core.uibeans.base.item.UiButton;
import com.lorrilio.faas.core.uibeans.base.item.events.UiButtonServiceEvent;
import com.lorrilio.faas.core.uibeans.item.UiDataSource;
import com.lorrilio.faas.core.uibeans.tools.UiPageTools;
import com.lorrilio.faas.run.script.ScriptIdCreator;
import com.lorrilio.faas.run.script.debugger.DebuggerScriptService;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "debuggerScriptComps", and only when the named class is absent
 * from the classpath.
 */
@Component("debuggerScriptComps")
@ConditionalOnMissingClass("com.lorrilio.faas.run.script.debugger.comps.DebuggerScriptComps")
public class DebuggerScriptComps extends BaseBusiness implements DebuggerScriptService {

    /**
     * The three services are supplied by constructor injection and only read afterwards.
     */
    private final ProcedureService procedureService;
    private final ModulePageService modulePageService;
    private final BaseUiCompService baseUiCompService;

    /**
     * The ui-component service is the second parameter but is stored last; callers that build this
     * by hand must follow the parameter order.
     */
    public DebuggerScriptComps(ProcedureService procedureService, BaseUiCompService uiCompService, ModulePageService modulePageService) {
        this.procedureService = procedureService;
        this.modulePageService = modulePageService;
        this.baseUiCompService = uiCompService;
    }

    @Override
    public String getScript(String scriptId, int isSuperScript) {
        // The "type" entry picks the lookup; an unknown type returns null rather than failing, and
        // a missing type throws NullPointerException.
        Map<String, String> param = ScriptIdCreator.parseScriptId(scriptId);
        String type = param.get("type");
        String script = null;
        if (type.equals("Bnt")) {
            script = this.getBntScript(param, isSuperScript);
        } else if (type.equals("Ctl")) {
            script = this.getCtrScript(param, isSuperScript);
        } else if (type.equals("Pro")) {
            script = this.getProScript(param, isSuperScript);
        } else if (type.equals("Cmp")) {
            script = this.getCmpScript(param, isSuperScript);
        } else if (type.equals("Dsc")) {
            script = this.getDsScript(param, isSuperScript);
        } else if (type.equals("Sel")) {
            script = this.getSelScript(param, isSuperScript);
        }
        return script;
    }

    /**
     * The ctrlId entry is used as the ui-component id, and no page is looked up for this kind.
     */
    private String getSelScript(Map<String, String> param, int isSuperScript) {
        String ctrlId = param.get("ctrlId");

        UiSelect uiSelect = this.getUiComp(ctrlId);
        if (null == uiSelect) {
            BaseException.throwException("未找到对应的下拉组件[{}]", ctrlId);
        }

        // Any value other than 0 selects the super script here, while getCmpScript and
        // getProScript pick it only for exactly 1.
        if (0 == isSuperScript) {
            return uiSelect.getCompScript();
        }
        return uiSelect.getSuperScript();
    }

    /**
     * Reads the page-wide component script; any flag other than 1 returns the normal component
     * script.
     */
    private String getCmpScript(Map<String, String> param, int isSuperScript) {
        String pageId = param.get("pageId");
        UiPage page = this.getGdFaasBean(pageId);
        if (null == page) {
            BaseException.throwException("未找到对应的页面[{}]", pageId);
        }
        if (1 == isSuperScript) {
            return page.getSuperScript();
        }
        return page.getCompScript();
    }

    /**
     * Procedures are found by their alias id, which is the value getScriptId puts into procedure
     * script ids for type "4".
     */
    private String getProScript(Map<String, String> param, int isSuperScript) {
        String procedureAliasId = param.get("procedureAliasId");
        String funName = param.get("funName");
        GdProcedure procedure = procedureService.getProcedureInfoFromCache(procedureAliasId);
        // procedure is not null-checked; a missing procedure alias throws NullPointerException
        // instead of a BaseException.
        GdProcedureScript funScript = procedure.getFun(funName);
        // A function name the procedure does not contain gives null, not an error.
        if (null == funScript) {
            return null;
        }
        if (1 == isSuperScript) {
            return funScript.getProdScript();
        }
        return funScript.getFunScript();
    }

    /**
     * Works in order: the page, then the control in the page, then its params map, then the event
     * map, then the entry for the function name; a null params map or event map gives null.
     */
    private String getCtrScript(Map<String, String> param, int isSuperScript) {
        String pageId = param.get("pageId");
        String ctrlId = param.get("ctrlId");
        String funName = param.get("funName");

        UiPage page = this.getGdFaasBean(pageId);
        if (null == page) {
            BaseException.throwException("未找到对应的页面[{}]", pageId);
        }

        UiBaseControl control = UiPageTools.getControlFromId(page, ctrlId);
        if (null == control) {
            BaseException.throwException("页面[{}]未包含控件[{}]", pageId, ctrlId);
        }

        Map<String, Object> ctrlparams = control.getParams();
        if (null == ctrlparams) {
            return null;
        }
        String eventsKey = "serviceEvents";
        // The control's params map holds plain script maps under "serviceEvents" or
        // "superServiceEvents", keyed by function name.
        if (1 == isSuperScript) {
            eventsKey = "superServiceEvents";
        }
        // The cast is unchecked, so a value under this key that is not a Map fails with
        // ClassCastException.
        Map<String, Object> serviceEvents = (Map<String, Object>) ctrlparams.get(eventsKey);
        if (null == serviceEvents) {
            return null;
        }

        // A function name absent from the event map returns null; a non-String value fails the
        // cast.
        return (String) serviceEvents.get(funName);
    }

    private String getDsScript(Map<String, String> param, int isSuperScript) {
        String pageId = param.get("pageId");
        String ctrlId = param.get("ctrlId");

        UiPage page = this.getGdFaasBean(pageId);
        if (null == page) {
            BaseException.throwException("未找到对应的页面[{}]", pageId);
        }
        UiBaseControl control = UiPageTools.getControlFromId(page, ctrlId);
        if (null == control) {
            BaseException.throwException("页面[{}]未包含控件[{}]", pageId, ctrlId);
        }
        // Only UiComponent controls carry a data source; others have no script.
        if (!(control instanceof UiComponent)) {
            return null;
        }
        UiComponent component = (UiComponent) control;
        UiDataSource dataSource = component.getDatasource();
        // As in getSelScript, 0 picks the normal script and any other value picks the super
        // script.
        if (0 == isSuperScript) {
            return dataSource.getScript();
        }
        return dataSource.getSuperScript();
    }

    /**
     * The map entry is read as "bntId", not "ctrlId"; only UiPageTools.getButtonFromPageBean
     * resolves it within the page.
     */
    private String getBntScript(Map<String, String> param, int isSuperScript) {
        String pageId = param.get("pageId");
        UiPage page = this.getGdFaasBean(pageId);
        if (null == page) {
            BaseException.throwException("未找到对应的页面[{}]", pageId);
        }
        String bntId = param.get("bntId");
        UiButton button = UiPageTools.getButtonFromPageBean(page, bntId);
        if (null == button) {
            BaseException.throwException("页面[{}]未包含此按钮[{}]", pageId, bntId);
        }
        // For example, isSuperScript 2 selects getSuperServiceEvents, because only 0 selects the
        // normal events.
        UiButtonServiceEvent serviceEvents = 0 == isSuperScript ? button.getServiceEvents() : button.getSuperServiceEvents();
        if (null == serviceEvents) {
            return null;
        }
        String funName = param.get("funName");
        // funName is used as a field name on the event bean, so it must match a field of
        // UiButtonServiceEvent; the script is that field's value.
        return (String) BeanUtil.getFieldValueSafe(serviceEvents, funName);
    }


    /**
     * Script-type codes: 1 button, 2 control, 3 page component, 4 procedure, 5 data source, 6 ui
     * component, 7 report template, which is rejected. A null or empty type is reported before any
     * lookup.
     */
    @Override
    public String getScriptId(String pageId, String objectId, String scriptType, String funName) {
        if (StringUtil.isNull(scriptType)) {
            BaseException.throwException("请传值脚本类型");
        }

        // Types 4, 6 and 7 need no page, so they are settled before the page lookup.
        if ("4".equals(scriptType)) {
            // objectId is the key for the procedure cache, but the id is built from the alias id
            // stored on the procedure bean, so any accepted key gives the same id.
            GdProcedure procedure = procedureService.getProcedureInfoFromCache(objectId);
            if (null == procedure) {
                BaseException.throwException("过程脚本[{}]不存在", objectId);
            }
            return ScriptIdCreator.createProcScriptId(procedure.getProcedureAliasId(), funName);
        }

        if ("6".equals(scriptType)) {
            // Only objectId feeds the id for this type; pageId and funName are ignored.
            return ScriptIdCreator.createUiCompScriptId(objectId);
        }

        if ("7".equals(scriptType)) {
            BaseException.throwException("报表模板脚本不支持断点调试");
            // Reached only if throwException returns, which the caller must not rely on.
            return null;
        }


        // For page-based types an unknown page is only logged and yields null, not an exception.
        UiPage page = this.getGdFaasBean(pageId);
        if (null == page) {
            log.error("获取脚本调试断点失败，页面编码：[" + pageId + "]为空");
            return null;
        }

        if ("1".equals(scriptType)) {
            // The page id and alias id come from the resolved page, not from the pageId argument,
            // so any key the page cache accepts yields the page's own ids.
            return ScriptIdCreator.createButtonScriptId(page.getPageId(), page.getPageAliasId(), objectId, funName);
        }

        if ("2".equals(scriptType)) {
            return ScriptIdCreator.createControlScriptId(page.getPageId(), page.getPageAliasId(), objectId, funName);
        }

        if ("3".equals(scriptType)) {
            // objectId and funName play no part for this type; one id covers the whole page.
            return ScriptIdCreator.createJsCompScriptId(page.getPageId(), page.getPageAliasId());
        }

        if ("5".equals(scriptType)) {
            return ScriptIdCreator.createDataSourceScriptId(page.getPageId(), page.getPageAliasId(), objectId, funName);
        }
        // Any other code, such as "0" or "8", reaches this error.
        BaseException.throwException("无法识别脚本类型:{}", scriptType);
        return null;
    }


    /**
     * Every page lookup in this class goes through this single call, so all page-based script
     * kinds see the same cached or rebuilt UiPage.
     */
    private UiPage getGdFaasBean(String pageId) {
        return modulePageService.getGdFaasBeanFromCache(pageId);
    }


    /**
     * Protected, so a subclass can replace the ui-component lookup used by getSelScript.
     */
    protected UiSelect getUiComp(String uiCompId) {
        return baseUiCompService.getUiCompFromCache(uiCompId);
    }


}
