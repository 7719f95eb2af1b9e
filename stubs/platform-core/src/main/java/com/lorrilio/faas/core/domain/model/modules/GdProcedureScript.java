package com.lorrilio.faas.core.domain.model.modules;

/**
 * 平台替身（stand-in）：代替平台的过程函数记录（表 GD_PROCEDURE_SCRIPT）
 */
public class GdProcedureScript {

    private String procedureId;

    private String funId;

    /** 开发中的脚本 */
    private String funScript;

    /** 产品（上级）脚本 */
    private String prodScript;

    public String getProcedureId() {
        return procedureId;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public String getFunId() {
        return funId;
    }

    public void setFunId(String funId) {
        this.funId = funId;
    }

    public String getFunScript() {
        return funScript;
    }

    public void setFunScript(String funScript) {
        this.funScript = funScript;
    }

    public String getProdScript() {
        return prodScript;
    }

    public void setProdScript(String prodScript) {
        this.prodScript = prodScript;
    }

}
