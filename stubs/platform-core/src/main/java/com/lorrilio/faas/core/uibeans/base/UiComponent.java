package com.lorrilio.faas.core.uibeans.base;

import com.lorrilio.faas.core.uibeans.item.UiDataSource;

/**
 * 平台替身（stand-in）：代替平台带数据源的页面组件
 */
public class UiComponent extends UiBaseControl {

    private UiDataSource datasource;

    public UiDataSource getDatasource() {
        return datasource;
    }

}
