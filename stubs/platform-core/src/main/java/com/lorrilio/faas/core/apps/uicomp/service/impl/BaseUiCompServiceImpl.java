package com.lorrilio.faas.core.apps.uicomp.service.impl;

import com.lorrilio.faas.core.apps.uicomp.service.BaseUiCompService;
import com.lorrilio.faas.core.domain.model.modules.GdModuleComps;
import com.lorrilio.faas.core.uibeans.UiSelect;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 平台替身（stand-in）：代替平台的界面组件服务实现；替身不做缓存，每次读平台数据库
 */
@Service
public class BaseUiCompServiceImpl implements BaseUiCompService {

    private final JdbcTemplate jdbcTemplate;

    public BaseUiCompServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public UiSelect getUiCompFromCache(String compId) {
        GdModuleComps comp = getModuleCompFromCache(compId);
        if (null == comp) {
            return null;
        }
        // xml 为空或不是 JSON 时按空组件处理
        UiSelect uiSelect = StringUtil.fromJson(comp.getXml(), UiSelect.class);
        return null == uiSelect ? new UiSelect() : uiSelect;
    }

    @Override
    public GdModuleComps getModuleCompFromCache(String compId) {
        String sql = "SELECT COMP_ID,DATA_SOURCE_ID,XML FROM GD_MODULE_COMPS WHERE COMP_ID=? OR COMP_ALIAS_ID=?";
        List<GdModuleComps> comps = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(GdModuleComps.class), compId, compId);
        return comps.isEmpty() ? null : comps.get(0);
    }

}
