package com.lorrilio.faas.core.uibeans.base.item.events;

/**
 * 平台替身（stand-in）：代替平台按钮的服务事件；每个字段是一个服务函数的脚本，调试时按函数名反射读取
 */
public class UiButtonServiceEvent {

    /** 执行前 */
    private String before;

    /** 执行 */
    private String run;

    /** 执行后 */
    private String after;

}
