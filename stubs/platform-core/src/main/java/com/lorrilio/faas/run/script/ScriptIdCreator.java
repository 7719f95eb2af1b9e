package com.lorrilio.faas.run.script;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台替身（stand-in）：代替平台的脚本编码工具。
 * 脚本编码为“类型|值1|值2...”，各类型的值依次为：
 * Bnt（按钮）pageId,pageAliasId,bntId,funName；Ctl（控件）与 Dsc（数据源）pageId,pageAliasId,ctrlId,funName；
 * Cmp（页面脚本）pageId,pageAliasId；Pro（过程）procedureAliasId,funName；Sel（下拉组件）ctrlId。
 */
public class ScriptIdCreator {

    private static final String SEP = "|";

    private static final Map<String, String[]> KEYS = new HashMap<>();

    static {
        KEYS.put("Bnt", new String[]{"pageId", "pageAliasId", "bntId", "funName"});
        KEYS.put("Ctl", new String[]{"pageId", "pageAliasId", "ctrlId", "funName"});
        KEYS.put("Dsc", new String[]{"pageId", "pageAliasId", "ctrlId", "funName"});
        KEYS.put("Cmp", new String[]{"pageId", "pageAliasId"});
        KEYS.put("Pro", new String[]{"procedureAliasId", "funName"});
        KEYS.put("Sel", new String[]{"ctrlId"});
    }

    public static String createButtonScriptId(String pageId, String pageAliasId, String bntId, String funName) {
        return create("Bnt", pageId, pageAliasId, bntId, funName);
    }

    public static String createControlScriptId(String pageId, String pageAliasId, String ctrlId, String funName) {
        return create("Ctl", pageId, pageAliasId, ctrlId, funName);
    }

    public static String createDataSourceScriptId(String pageId, String pageAliasId, String ctrlId, String funName) {
        return create("Dsc", pageId, pageAliasId, ctrlId, funName);
    }

    public static String createJsCompScriptId(String pageId, String pageAliasId) {
        return create("Cmp", pageId, pageAliasId);
    }

    public static String createProcScriptId(String procedureAliasId, String funName) {
        return create("Pro", procedureAliasId, funName);
    }

    public static String createUiCompScriptId(String ctrlId) {
        return create("Sel", ctrlId);
    }

    /**
     * 拆开脚本编码：type 为类型，其余按类型取名；空值不放入；不认识的类型只有 type
     */
    public static Map<String, String> parseScriptId(String scriptId) {
        String[] parts = scriptId.split("\\" + SEP, -1);
        Map<String, String> param = new HashMap<>();
        param.put("type", parts[0]);
        String[] keys = KEYS.get(parts[0]);
        if (null == keys) {
            return param;
        }
        for (int i = 0; i < keys.length && i + 1 < parts.length; i++) {
            if (!parts[i + 1].isEmpty()) {
                param.put(keys[i], parts[i + 1]);
            }
        }
        return param;
    }

    /**
     * 空值写成空串，拆开时不放入
     */
    private static String create(String type, String... values) {
        StringBuilder sb = new StringBuilder(type);
        for (String v : values) {
            sb.append(SEP).append(null == v ? "" : v);
        }
        return sb.toString();
    }

}
