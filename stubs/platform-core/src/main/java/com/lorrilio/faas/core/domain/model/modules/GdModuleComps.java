package com.lorrilio.faas.core.domain.model.modules;

/**
 * 平台替身（stand-in）：代替平台的界面组件记录（表 GD_MODULE_COMPS）；xml 列存组件定义的 JSON（见 UiSelect）
 */
public class GdModuleComps {

    private String compId;

    private String dataSourceId;

    private String xml;

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

}
