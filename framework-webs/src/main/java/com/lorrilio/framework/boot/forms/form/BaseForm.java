package com.lorrilio.framework.boot.forms.form;

/**
 * @Description: 表单基类
 */
public class BaseForm {

}
