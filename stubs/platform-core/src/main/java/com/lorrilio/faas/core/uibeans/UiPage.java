package com.lorrilio.faas.core.uibeans;

import com.lorrilio.faas.core.uibeans.base.UiBaseControl;
import com.lorrilio.faas.core.uibeans.base.UiComponent;
import com.lorrilio.faas.core.uibeans.base.item.UiButton;

import java.util.List;

/**
 * 平台替身（stand-in）：代替平台的页面对象，由页面记录的 xml（JSON）转换而来，例如
 * {"superScript":"..","compScript":"..","controls":[{"id":"c1","params":{"serviceEvents":{"fun":".."}}}],
 * "components":[{"id":"g1","datasource":{"script":"..","superScript":".."}}],
 * "buttons":[{"id":"b1","serviceEvents":{"run":".."}}]}
 */
public class UiPage {

    private String pageId;

    private String pageAliasId;

    /** 产品（上级）页面脚本 */
    private String superScript;

    /** 页面脚本 */
    private String compScript;

    /** 普通控件 */
    private List<UiBaseControl> controls;

    /** 带数据源的组件 */
    private List<UiComponent> components;

    private List<UiButton> buttons;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageAliasId() {
        return pageAliasId;
    }

    public void setPageAliasId(String pageAliasId) {
        this.pageAliasId = pageAliasId;
    }

    public String getSuperScript() {
        return superScript;
    }

    public String getCompScript() {
        return compScript;
    }

    public List<UiBaseControl> getControls() {
        return controls;
    }

    public List<UiComponent> getComponents() {
        return components;
    }

    public List<UiButton> getButtons() {
        return buttons;
    }

}
