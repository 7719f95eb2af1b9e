package com.lorrilio.faas.core.apps.modules.service;

import com.lorrilio.faas.core.domain.model.modules.GdModulePage;
import com.lorrilio.faas.core.uibeans.UiPage;

/**
 * 平台替身（stand-in）：代替平台的页面服务；页面可按页面编码（PG-开头）或页面别名查找
 */
public interface ModulePageService {

    /**
     * 取页面记录（含 xml），没有时返回 null
     */
    GdModulePage getPageModuleFromCache(String pageId);

    /**
     * 取页面记录的基本字段（不含 xml），没有时返回 null
     */
    GdModulePage getPageModuleBaseFieldFromCache(String pageId);

    /**
     * 取页面对象，没有时返回 null
     */
    UiPage getGdFaasBeanFromCache(String pageId);

    /**
     * 把页面记录的 xml（JSON）转成页面对象
     */
    UiPage convertPageObject(GdModulePage page);

}
