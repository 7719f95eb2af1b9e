/*
 * A stored database view: its identifier, the SQL that defines it and an integer status, plus
 * whatever fields BaseModel adds.
 */
package com.lorrilio.tools.db.bean;

import com.lorrilio.framework.boot.services.base.dao.batis.model.BaseModel;

public class TablesViewForm extends BaseModel {
    private String viewId;

    /**
     * The view's defining SQL text, kept as given with no trimming or checks here.
     */
    private String viewSql;

    private Integer status;

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewSql() {
        return viewSql;
    }

    public void setViewSql(String viewSql) {
        this.viewSql = viewSql;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
