package com.lorrilio.faas.core.uibeans.base.item;

import com.lorrilio.faas.core.uibeans.base.item.events.UiButtonServiceEvent;

/**
 * 平台替身（stand-in）：代替平台的页面按钮
 */
public class UiButton {

    private String id;

    private UiButtonServiceEvent serviceEvents;

    /** 产品（上级）服务事件 */
    private UiButtonServiceEvent superServiceEvents;

    public String getId() {
        return id;
    }

    public UiButtonServiceEvent getServiceEvents() {
        return serviceEvents;
    }

    public UiButtonServiceEvent getSuperServiceEvents() {
        return superServiceEvents;
    }

}
