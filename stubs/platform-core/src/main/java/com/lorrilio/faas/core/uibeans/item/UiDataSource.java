package com.lorrilio.faas.core.uibeans.item;

/**
 * 平台替身（stand-in）：代替平台组件的数据源
 */
public class UiDataSource {

    private String script;

    /** 产品（上级）数据源脚本 */
    private String superScript;

    public String getScript() {
        return script;
    }

    public String getSuperScript() {
        return superScript;
    }

}
