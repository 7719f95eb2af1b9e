/*
 * Plain mutable holder for one procedure record: ids, a name, a data source id, an update time, an
 * Integer flag and a list of ProcedureScript entries, with getters and setters that read and write
 * each field directly, without checks or copies.
 */
package com.zalvario.debugger.apps.model.proc;

import java.util.Date;
import java.util.List;

public class Procedure {
    private String procedureId;
    private String procedureAliasId;
    private String procedureName;
    private String dataSourceId;
    private Date updateTime;
    /**
     * Boxed, so it stays null until set; unboxing it without a null check would throw
     * NullPointerException.
     */
    private Integer isProduct;
    private List<ProcedureScript> funs;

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

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getIsProduct() {
        return isProduct;
    }

    public void setIsProduct(Integer isProduct) {
        this.isProduct = isProduct;
    }

    public List<ProcedureScript> getFuns() {
        return funs;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getFuns.
     */
    public void setFuns(List<ProcedureScript> funs) {
        this.funs = funs;
    }
}
