/*
 * Empty Serializable base for data models, with a fixed serialVersionUID.
 */
package com.lorrilio.framework.boot.services.base.dao.batis.model;

import java.io.Serializable;

/**
 * 数据模型基类
 */
public class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;
}
