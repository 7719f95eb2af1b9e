package com.lorrilio.faas.core.uibeans;

/**
 * 平台替身（stand-in）：代替平台的下拉类组件对象，即组件记录的 xml（JSON）：{"compScript":"..","superScript":".."}
 */
public class UiSelect {

    /** 组件脚本 */
    private String compScript;

    /** 产品（上级）组件脚本 */
    private String superScript;

    public String getCompScript() {
        return compScript;
    }

    public String getSuperScript() {
        return superScript;
    }

}
