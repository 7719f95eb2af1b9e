/*
 * Makes the platform system ID available from static code. Spring hands its Environment to this
 * bean, which keeps it in a static field. Until that happens, lookups fall back to JVM system
 * properties under the same key.
 */
package com.lorrilio.framework.boot.core.runtime;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * @Description: 运行时信息
 */
@Component
public class RunTime implements EnvironmentAware {

    /**
     * 平台的系统ID配置项（调试器写入 libs/application-conf.properties）
     */
    private static final String SYSTEM_ID_KEY = "golden.debug.systemId";

    private static Environment env;

    @Override
    public void setEnvironment(Environment environment) {
        // An instance callback writes to a static field, so static callers see the Spring settings
        // only after this bean has been created.
        env = environment;
    }

    /**
     * 获取当前平台的系统ID：未加载Spring环境时取Java系统属性
     */
    public static String getSystemId() {
        if (null != env) {
            return env.getProperty(SYSTEM_ID_KEY);
        }
        return System.getProperty(SYSTEM_ID_KEY);
    }
}
