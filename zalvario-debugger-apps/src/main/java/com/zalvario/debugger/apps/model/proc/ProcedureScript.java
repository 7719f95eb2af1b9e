/*
 * Mutable holder for one script entry of a procedure, carrying Integer flags, check-out and
 * check-in details, error text and two script texts. Parameters live in two forms: funParams holds
 * them as JSON text and params holds a parsed list. Only createParams links the two, parsing
 * funParams into params with Gson. setFunParams and setParams each change one form and leave the
 * other as it was, so params can lag behind funParams until createParams runs again.
 */
package com.zalvario.debugger.apps.model.proc;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class ProcedureScript {

    private String procedureId;
    private String funId;
    private String funName;
    private Integer isTran;
    private Date updateTime;
    private Integer isReturn;
    private Integer isProduct;
    private String versionMac;
    private String productMac;
    private Integer isError;
    private String errMsg;
    private String checkOutUserId;
    private Date checkOutDate;
    private Date checkInDate;

    /**
     * JSON array text that createParams turns into the params list; setting it does not refresh
     * params.
     */
    private String funParams;
    private String funScript;
    private String prodScript;
    /**
     * Primitive int, so unlike the boxed flags it reads 0 rather than null before any setter call.
     */
    private int isChange;
    /**
     * Parsed form of funParams, filled either by setParams or by createParams.
     */
    private List<ProcedureScriptParam> params;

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

    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public Integer getIsTran() {
        return isTran;
    }

    public void setIsTran(Integer isTran) {
        this.isTran = isTran;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(Integer isReturn) {
        this.isReturn = isReturn;
    }

    public Integer getIsProduct() {
        return isProduct;
    }

    public void setIsProduct(Integer isProduct) {
        this.isProduct = isProduct;
    }

    public String getVersionMac() {
        return versionMac;
    }

    public void setVersionMac(String versionMac) {
        this.versionMac = versionMac;
    }

    public String getProductMac() {
        return productMac;
    }

    public void setProductMac(String productMac) {
        this.productMac = productMac;
    }

    public Integer getIsError() {
        return isError;
    }

    public void setIsError(Integer isError) {
        this.isError = isError;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getCheckOutUserId() {
        return checkOutUserId;
    }

    public void setCheckOutUserId(String checkOutUserId) {
        this.checkOutUserId = checkOutUserId;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(Date checkInDate) {
        this.checkInDate = checkInDate;
    }

    public String getFunParams() {
        return funParams;
    }

    public void setFunParams(String funParams) {
        this.funParams = funParams;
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

    public List<ProcedureScriptParam> getParams() {
        return params;
    }

    public void setParams(List<ProcedureScriptParam> params) {
        this.params = params;
    }

    public List<ProcedureScriptParam> createParams() {
        // When StringUtil.isNull reports funParams as missing, null is returned and params keeps
        // whatever it held before.
        if(StringUtil.isNull(getFunParams())) {
            return null;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ProcedureScriptParam objects instead of generic maps.
        Type type = new TypeToken<List<ProcedureScriptParam>>() {
        }.getType();
        // A JSON array holding two objects yields a two-element list. Malformed JSON makes Gson
        // throw before the assignment, leaving params unchanged.
        params = gson.fromJson(getFunParams(), type);
        return params;
    }

    public int getIsChange() {
        return isChange;
    }

    public void setIsChange(int isChange) {
        this.isChange = isChange;
    }
}
