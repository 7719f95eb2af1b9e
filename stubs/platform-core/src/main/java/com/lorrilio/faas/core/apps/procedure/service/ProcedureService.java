package com.lorrilio.faas.core.apps.procedure.service;

import com.lorrilio.faas.core.domain.model.modules.GdProcedure;

/**
 * 平台替身（stand-in）：代替平台的过程服务
 */
public interface ProcedureService {

    /**
     * 按过程编码或过程别名取过程及其函数，没有时返回 null
     */
    GdProcedure getProcedureInfoFromCache(String procedureId);

}
