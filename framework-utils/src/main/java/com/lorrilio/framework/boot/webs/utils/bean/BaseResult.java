/*
 * Holds the code, message and data of one response; BaseMobileAction fills it, and Gson turns it
 * into JSON under these field names.
 */
package com.lorrilio.framework.boot.webs.utils.bean;

/**
 * 统一应答对象：code 为 0 表示成功，非 0 表示失败
 *
 */
public class BaseResult {
    // 结果编码
    private Integer code;
    // 提示信息
    private String message;
    // 返回数据
    private Object data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
