package com.lorrilio.faas.core.domain.model.modules;

import java.util.List;

/**
 * 平台替身（stand-in）：代替平台的过程记录（表 GD_PROCEDURE）及其函数
 */
public class GdProcedure {

    private String procedureId;

    private String procedureAliasId;

    private String dataSourceId;

    private List<GdProcedureScript> funs;

    public String getProcedureId() {
        return procedureId;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public String getProcedureAliasId() {
        return procedureAliasId;
    }

    public void setProcedureAliasId(String procedureAliasId) {
        this.procedureAliasId = procedureAliasId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<GdProcedureScript> getFuns() {
        return funs;
    }

    public void setFuns(List<GdProcedureScript> funs) {
        this.funs = funs;
    }

    /**
     * 按函数名（FUN_ID）取函数，没有时返回 null
     */
    public GdProcedureScript getFun(String funId) {
        if (null == funs) {
            return null;
        }
        for (GdProcedureScript fun : funs) {
            if (fun.getFunId().equals(funId)) {
                return fun;
            }
        }
        return null;
    }

}
