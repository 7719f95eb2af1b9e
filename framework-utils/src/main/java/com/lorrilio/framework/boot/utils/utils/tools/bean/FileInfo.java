/*
 * Records the name, path, type and size of one file or directory at construction time.
 */
package com.lorrilio.framework.boot.utils.utils.tools.bean;

import java.io.File;

/**
 * 目录中的一个文件或子目录（按字段转为 JSON）
 *
 */
public class FileInfo {
    // 名称
    private String name;
    // 路径
    private String path;
    // 大小（字节），目录为 0
    private long size;
    // 是否目录
    private boolean isDir;

    public FileInfo(File file) {
        this.name = file.getName();
        this.path = file.getPath();
        this.isDir = file.isDirectory();
        // length() returns 0 for a file that does not exist, so a file that has disappeared also
        // reports size 0.
        this.size = isDir ? 0 : file.length();
    }
}
