package com.lorrilio.framework.boot.core.components;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * @Description: 业务基类（Spring组件与普通类共用）
 */
public class BaseBusiness {

    /**
     * 日志：按实际子类创建，不依赖注入
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Spring环境配置：仅Spring组件中注入，普通类中为null
     */
    @Autowired(required = false)
    protected Environment environment;

}
