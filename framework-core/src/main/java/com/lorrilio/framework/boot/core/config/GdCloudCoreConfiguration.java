/*
 * Empty Spring configuration class that declares no beans or settings itself.
 */
package com.lorrilio.framework.boot.core.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class GdCloudCoreConfiguration {

}
