/*
 * Builds absolute paths under the files/temp folder of the path returned by
 * HttpUtils.getWebAppRealPath.
 */
package com.lorrilio.framework.boot.utils.net.file;

import com.lorrilio.framework.boot.webs.utils.HttpUtils;

/**
 * @Description: 上传文件工具
 */
public class FileUploadUtils {

    /**
     * 临时文件的绝对路径：运行目录/files/temp 下的相对路径，例如 "/guid/a.zip"
     */
    public static String getTempFilePath(String file) {
        // Adding the missing slash makes "a.zip" and "/a.zip" yield the same path.
        if (!file.startsWith("/")) {
            file = "/" + file;
        }
        return HttpUtils.getWebAppRealPath() + "/files/temp" + file;
    }

}
