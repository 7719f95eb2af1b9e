/*
 * A parameter is just a map whose JSON keys keep their insertion order, because the class extends
 * LinkedHashMap.
 */
package com.zalvario.debugger.apps.model.proc;

import java.util.LinkedHashMap;

/**
 * 存储过程方法的一个参数，由ProcedureScript.createParams用Gson从funParams(JSON数组)创建。
 * 仓库中没有代码读取参数的字段，也看不到该JSON的键，所以按键值保存，原样随方法信息返回。
 */
public class ProcedureScriptParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

}
