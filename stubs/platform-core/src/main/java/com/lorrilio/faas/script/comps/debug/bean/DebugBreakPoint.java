package com.lorrilio.faas.script.comps.debug.bean;

import java.util.List;

/**
 * 平台替身（stand-in）：代替平台的脚本断点
 */
public class DebugBreakPoint {

    private String scriptId;

    /** 断点行号 */
    private List<Integer> lineNumbers;

    /** 产品（上级）脚本的断点 */
    private DebugBreakPoint superPoints;

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public List<Integer> getLineNumbers() {
        return lineNumbers;
    }

    public void setLineNumbers(List<Integer> lineNumbers) {
        this.lineNumbers = lineNumbers;
    }

    public DebugBreakPoint getSuperPoints() {
        return superPoints;
    }

    public void setSuperPoints(DebugBreakPoint superPoints) {
        this.superPoints = superPoints;
    }

}
