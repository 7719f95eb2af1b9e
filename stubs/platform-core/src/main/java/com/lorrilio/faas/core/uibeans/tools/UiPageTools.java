package com.lorrilio.faas.core.uibeans.tools;

import com.lorrilio.faas.core.uibeans.UiPage;
import com.lorrilio.faas.core.uibeans.base.UiBaseControl;
import com.lorrilio.faas.core.uibeans.base.item.UiButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台替身（stand-in）：代替平台的页面对象工具
 */
public class UiPageTools {

    /**
     * 按编码取页面的控件或组件，没有时返回 null
     */
    public static UiBaseControl getControlFromId(UiPage page, String ctrlId) {
        List<UiBaseControl> all = new ArrayList<>();
        if (null != page.getControls()) {
            all.addAll(page.getControls());
        }
        if (null != page.getComponents()) {
            all.addAll(page.getComponents());
        }
        for (UiBaseControl control : all) {
            if (control.getId().equals(ctrlId)) {
                return control;
            }
        }
        return null;
    }

    /**
     * 按编码取页面的按钮，没有时返回 null
     */
    public static UiButton getButtonFromPageBean(UiPage page, String bntId) {
        if (null == page.getButtons()) {
            return null;
        }
        for (UiButton button : page.getButtons()) {
            if (button.getId().equals(bntId)) {
                return button;
            }
        }
        return null;
    }

}
