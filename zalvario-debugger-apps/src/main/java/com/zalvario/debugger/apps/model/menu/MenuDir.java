/*
 * Mutable node of a menu-directory tree. Children nest recursively through childs, and the menus
 * of the directory sit in auths. The node also keeps parentModelId and mdLevel as plain values.
 */
package com.zalvario.debugger.apps.model.menu;

import java.util.List;

/**
 * 菜单目录（GD_SYS_MODEL的一条记录），childs为下级目录，auths为目录下的菜单
 */
public class MenuDir {

	private String modelId;
	private String modelName;
	private String systemId;
	/**
	 * Boxed Integer, like mdLevel, so it may be null when unset. Code that compares or sorts on it
	 * must handle that case.
	 */
	private Integer orderNo;
	/**
	 * This upward link by id is stored independently of the childs list. Nothing here keeps the
	 * two in step, so whoever builds the tree must set both consistently.
	 */
	private String parentModelId;
	private Integer mdLevel;
	private List<MenuDir> childs;
	private List<Menu> auths;
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public Integer getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(Integer orderNo) {
		this.orderNo = orderNo;
	}
	public String getParentModelId() {
		return parentModelId;
	}
	public void setParentModelId(String parentModelId) {
		this.parentModelId = parentModelId;
	}
	public Integer getMdLevel() {
		return mdLevel;
	}
	public void setMdLevel(Integer mdLevel) {
		this.mdLevel = mdLevel;
	}
	public List<MenuDir> getChilds() {
		return childs;
	}
	public void setChilds(List<MenuDir> childs) {
		this.childs = childs;
	}
	public List<Menu> getAuths() {
		return auths;
	}
	public void setAuths(List<Menu> auths) {
		this.auths = auths;
	}
}
