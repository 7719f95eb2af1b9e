/*
 * Plain mutable record for one page: ids, title, type, links to a system and to mkId, access and
 * behaviour flags, content type and an XML body. Every field has a getter and a setter with no
 * checks, and nothing in the class ties one field to another.
 */
package com.zalvario.debugger.apps.model.page;

public class ModulePage {

	private String pageId;
	private String pageAliasId;
	private String pageName;
	private String title;
	/**
	 * The Integer fields here stay null until they are set, so callers must check for null before
	 * unboxing.
	 */
	private Integer pageType;
	private String mkId;
	/**
	 * systemId and systemName are set separately; nothing here keeps the name in step with the id.
	 */
	private String systemId;
	private Integer accessTag;
	private String bntAuth;
	private Integer runInTran;
	private String versionMac;
	private Integer isCanInter;
	private Integer isTextResponse;
	private String contextType;
	private Integer isProduct;
	private String xml;
	/**
	 * A primitive int, so it defaults to 0 and cannot be null, unlike the Integer flags.
	 */
	private int isChange;
	private String systemName;
	/**
	 * Like systemName, this is filled in apart from mkId, and the class does not check that the
	 * two agree.
	 */
	private String mkName;
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getPageAliasId() {
		return pageAliasId;
	}
	public void setPageAliasId(String pageAliasId) {
		this.pageAliasId = pageAliasId;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getPageType() {
		return pageType;
	}
	public void setPageType(Integer pageType) {
		this.pageType = pageType;
	}
	public String getMkId() {
		return mkId;
	}
	public void setMkId(String mkId) {
		this.mkId = mkId;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public Integer getAccessTag() {
		return accessTag;
	}
	public void setAccessTag(Integer accessTag) {
		this.accessTag = accessTag;
	}
	public String getBntAuth() {
		return bntAuth;
	}
	public void setBntAuth(String bntAuth) {
		this.bntAuth = bntAuth;
	}
	public Integer getRunInTran() {
		return runInTran;
	}
	public void setRunInTran(Integer runInTran) {
		this.runInTran = runInTran;
	}
	public String getVersionMac() {
		return versionMac;
	}
	public void setVersionMac(String versionMac) {
		this.versionMac = versionMac;
	}
	public Integer getIsCanInter() {
		return isCanInter;
	}
	public void setIsCanInter(Integer isCanInter) {
		this.isCanInter = isCanInter;
	}
	public Integer getIsTextResponse() {
		return isTextResponse;
	}
	public void setIsTextResponse(Integer isTextResponse) {
		this.isTextResponse = isTextResponse;
	}
	public String getContextType() {
		return contextType;
	}
	public void setContextType(String contextType) {
		this.contextType = contextType;
	}
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	public Integer getIsProduct() {
		return isProduct;
	}
	public void setIsProduct(Integer isProduct) {
		this.isProduct = isProduct;
	}
	public int getIsChange() {
		return isChange;
	}
	public void setIsChange(int isChange) {
		this.isChange = isChange;
	}
	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	public String getMkName() {
		return mkName;
	}
	public void setMkName(String mkName) {
		this.mkName = mkName;
	}
	
	
}
