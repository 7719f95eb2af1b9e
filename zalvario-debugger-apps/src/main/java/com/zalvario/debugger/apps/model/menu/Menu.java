/*
 * Mutable bean for one menu entry: its id, its display name, the modelId of the menu directory it
 * belongs to, and the list of pages attached to it. It has no behaviour beyond getters and
 * setters.
 */
package com.zalvario.debugger.apps.model.menu;

import com.zalvario.debugger.apps.model.page.ModulePage;

import java.util.List;

/**
 * 菜单（GD_AUTH的一条记录），pages为挂在该菜单下的页面
 */
public class Menu {

	private String mkId;
	private String mkName;
	private String modelId;
	private List<ModulePage> pages;
	public String getMkId() {
		return mkId;
	}
	public void setMkId(String mkId) {
		this.mkId = mkId;
	}
	public String getMkName() {
		return mkName;
	}
	public void setMkName(String mkName) {
		this.mkName = mkName;
	}
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public List<ModulePage> getPages() {
		return pages;
	}
	public void setPages(List<ModulePage> pages) {
		this.pages = pages;
	}
}
