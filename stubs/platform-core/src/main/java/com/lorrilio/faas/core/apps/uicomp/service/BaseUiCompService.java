package com.lorrilio.faas.core.apps.uicomp.service;

import com.lorrilio.faas.core.domain.model.modules.GdModuleComps;
import com.lorrilio.faas.core.uibeans.UiSelect;

/**
 * 平台替身（stand-in）：代替平台的界面组件服务
 */
public interface BaseUiCompService {

    /**
     * 按组件编码或组件别名取组件对象，没有时返回 null
     */
    UiSelect getUiCompFromCache(String compId);

    /**
     * 按组件编码或组件别名取组件记录（含 xml），没有时返回 null
     */
    GdModuleComps getModuleCompFromCache(String compId);

}
