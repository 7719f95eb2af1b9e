package com.lorrilio.faas.core.domain.model.modules;

/**
 * 平台替身（stand-in）：代替平台的页面记录（表 GD_MODULE_PAGE）；xml 列存页面定义的 JSON（见 UiPage）
 */
public class GdModulePage {

    private String pageId;

    private String pageAliasId;

    private String systemId;

    private String xml;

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

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

}
