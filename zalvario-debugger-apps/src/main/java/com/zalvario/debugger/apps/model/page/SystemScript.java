/*
 * Plain mutable record of a system's script: its type, owning system, production flag, usage note
 * and two script bodies, with getters and setters and no checks.
 */
package com.zalvario.debugger.apps.model.page;

public class SystemScript {

	private Integer scriptType;//脚本类型
	private String systemId;//系统id
	private Integer isProduct;//是否生产
	private String useRemark;//使用命令
	/**
	 * Both script bodies are stored side by side; nothing in this class uses isProduct to choose
	 * between them.
	 */
	private String script;//开发脚本
	private String prodScript; //生产脚本
	
	public Integer getScriptType() {
		return scriptType;
	}
	public void setScriptType(Integer scriptType) {
		this.scriptType = scriptType;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public Integer getIsProduct() {
		return isProduct;
	}
	public void setIsProduct(Integer isProduct) {
		this.isProduct = isProduct;
	}
	public String getUseRemark() {
		return useRemark;
	}
	public void setUseRemark(String useRemark) {
		this.useRemark = useRemark;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public String getProdScript() {
		return prodScript;
	}
	public void setProdScript(String prodScript) {
		this.prodScript = prodScript;
	}
	
}
