package com.lorrilio.faas.core.apps.modules.service.impl;

import com.lorrilio.faas.core.apps.modules.service.ModulePageService;
import com.lorrilio.faas.core.domain.model.modules.GdModulePage;
import com.lorrilio.faas.core.uibeans.UiPage;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 平台替身（stand-in）：代替平台的页面服务实现；替身不做缓存，每次读平台数据库
 */
@Service
public class ModulePageServiceImpl implements ModulePageService {

    private static final String BASE_COLUMNS = "PAGE_ID,PAGE_ALIAS_ID,SYSTEM_ID";

    private final JdbcTemplate jdbcTemplate;

    public ModulePageServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public GdModulePage getPageModuleFromCache(String pageId) {
        return findPage(BASE_COLUMNS + ",XML", pageId);
    }

    @Override
    public GdModulePage getPageModuleBaseFieldFromCache(String pageId) {
        return findPage(BASE_COLUMNS, pageId);
    }

    @Override
    public UiPage getGdFaasBeanFromCache(String pageId) {
        GdModulePage page = getPageModuleFromCache(pageId);
        if (null == page) {
            return null;
        }
        return convertPageObject(page);
    }

    @Override
    public UiPage convertPageObject(GdModulePage page) {
        // xml 为空或不是 JSON 时按空页面处理
        UiPage uiPage = StringUtil.fromJson(page.getXml(), UiPage.class);
        if (null == uiPage) {
            uiPage = new UiPage();
        }
        uiPage.setPageId(page.getPageId());
        uiPage.setPageAliasId(page.getPageAliasId());
        return uiPage;
    }

    private GdModulePage findPage(String columns, String pageId) {
        String sql = String.format("SELECT %s FROM GD_MODULE_PAGE WHERE PAGE_ID=? OR PAGE_ALIAS_ID=?", columns);
        List<GdModulePage> pages = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(GdModulePage.class), pageId, pageId);
        return pages.isEmpty() ? null : pages.get(0);
    }

}
