package com.lorrilio.faas.core.apps.procedure.service.impl;

import com.lorrilio.faas.core.apps.procedure.service.ProcedureService;
import com.lorrilio.faas.core.domain.model.modules.GdProcedure;
import com.lorrilio.faas.core.domain.model.modules.GdProcedureScript;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 平台替身（stand-in）：代替平台的过程服务实现；替身不做缓存，每次读平台数据库
 */
@Service
public class ProcedureServiceImpl implements ProcedureService {

    private final JdbcTemplate jdbcTemplate;

    public ProcedureServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public GdProcedure getProcedureInfoFromCache(String procedureId) {
        String sql = "SELECT PROCEDURE_ID,PROCEDURE_ALIAS_ID,DATA_SOURCE_ID FROM GD_PROCEDURE WHERE PROCEDURE_ID=? OR PROCEDURE_ALIAS_ID=?";
        List<GdProcedure> procs = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(GdProcedure.class), procedureId, procedureId);
        if (procs.isEmpty()) {
            return null;
        }
        GdProcedure proc = procs.get(0);
        sql = "SELECT PROCEDURE_ID,FUN_ID,FUN_SCRIPT,PROD_SCRIPT FROM GD_PROCEDURE_SCRIPT WHERE PROCEDURE_ID=? ORDER BY FUN_ID";
        proc.setFuns(jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(GdProcedureScript.class), proc.getProcedureId()));
        return proc;
    }

}
