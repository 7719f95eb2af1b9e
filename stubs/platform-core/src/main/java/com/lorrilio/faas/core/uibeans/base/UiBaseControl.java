package com.lorrilio.faas.core.uibeans.base;

import java.util.Map;

/**
 * 平台替身（stand-in）：代替平台的页面控件；params 中 serviceEvents / superServiceEvents 为按函数名存放的服务脚本
 */
public class UiBaseControl {

    private String id;

    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public Map<String, Object> getParams() {
        return params;
    }

}
