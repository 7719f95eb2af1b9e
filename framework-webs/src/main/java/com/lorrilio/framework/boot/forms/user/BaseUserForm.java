package com.lorrilio.framework.boot.forms.user;

import com.lorrilio.framework.boot.forms.form.BaseForm;

/**
 * @Description: 登录用户表单基类
 */
public class BaseUserForm extends BaseForm {

}
