/*
 * Writes zip archives from a single file or a directory tree, and extracts archives into a
 * directory; add does the recursive writing for both zip methods. Entry names use "/" separators.
 * Directories are stored as entries ending in "/", so empty directories survive a round trip
 * through unzip. An IOException at any step is converted to BaseException.
 */
package com.lorrilio.framework.boot.utils.utils.zip;

import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip 压缩和解压缩，出错时抛出 BaseException
 *
 */
public class Zip {

    /**
     * 把目录 dir 下的文件 fileName 压缩到 zipPath，压缩包中只有这一个文件
     */
    public static void fileZip(String dir, String fileName, String zipPath) {
        // The output file is created or truncated before add runs, so a failure leaves a partial
        // archive behind.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The entry name is fileName as given, so a fileName of "sub/a.txt" keeps that path
            // inside the archive; a directory is added recursively.
            add(out, new File(dir, fileName), fileName);
        } catch (IOException e) {
            BaseException.throwException("压缩文件[{}]失败：{}", fileName, e.getMessage());
        }
    }

    /**
     * 把目录 dir 下的全部内容压缩到 zipPath，条目路径相对于 dir（不含 dir 本身的名称）
     */
    public static void zipDir(String dir, String zipPath) {
        File[] files = new File(dir).listFiles();
        // Checked before the output is opened, so no archive is created for a missing directory.
        // An empty directory yields an archive with no entries.
        if (null == files) {
            BaseException.throwException("目录[{}]不存在", dir);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File f : files) {
                add(out, f, f.getName());
            }
        } catch (IOException e) {
            BaseException.throwException("压缩目录[{}]失败：{}", dir, e.getMessage());
        }
    }

    /**
     * 解压缩到目录 destDir（不存在时创建），同名文件覆盖
     */
    public static void unzip(String zipPath, String destDir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            File root = new File(destDir);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // File accepts entry names containing "/" on any platform.
                File f = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent directories are created for each file because an archive need not contain
                // directory entries; this also creates destDir on the first file.
                f.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            BaseException.throwException("解压缩文件[{}]失败：{}", zipPath, e.getMessage());
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A trailing "/" is what makes ZipEntry.isDirectory true on extraction: a directory
            // d/x holding y.txt becomes the entries "x/" and "x/y.txt".
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    add(out, f, name + "/" + f.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        // Streams the file into the current entry with the default DEFLATED method; closeEntry
        // finishes it before the next putNextEntry.
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }
}
