package com.lorrilio.framework.boot.core.components;

/**
 * @Description: 公共包Component基类
 */
public class BaseComponent extends BaseBusiness {

}
