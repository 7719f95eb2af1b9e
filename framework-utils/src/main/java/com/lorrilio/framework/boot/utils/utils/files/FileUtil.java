/*
 * Thin wrappers over java.nio.file.Files and java.io.File for reading, writing, copying, deleting
 * and listing files, plus reading single entries from the classpath or a zip archive. The writers
 * and copyFile create missing parent directories before writing. copyDir and deleteDir walk
 * directory trees by calling copyFile and themselves. Methods taking File propagate IOException,
 * while the String-path copy methods and loadJarFileData convert it to BaseException.
 */
package com.lorrilio.framework.boot.utils.utils.files;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.tools.bean.FileInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具
 *
 */
public class FileUtil {

    /**
     * 关闭流，null 和关闭时的异常都忽略
     */
    public static void close(Closeable stream) {
        if (null == stream) {
            return;
        }
        try {
            // Only IOException is ignored; a RuntimeException thrown by close still propagates.
            stream.close();
        } catch (IOException e) {
            // 忽略
        }
    }

    public static byte[] readFile(File file) throws IOException {
        // Reads the whole file into memory at once.
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readFile(String path) throws IOException {
        return readFile(new File(path));
    }

    public static String readFileToString(File file, String charset) throws IOException {
        // An unknown charset name raises UnsupportedEncodingException, which is an IOException.
        return new String(readFile(file), charset);
    }

    /**
     * 读取类路径下的资源，例如 "/version"；资源不存在或读取失败时返回 null
     */
    public static byte[] readResourceFile(String path) {
        // A path without a leading "/" is resolved relative to this class's package. A null stream
        // is allowed in try-with-resources and is simply not closed.
        try (InputStream in = FileUtil.class.getResourceAsStream(path)) {
            return null == in ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取 jar（zip）包根下的一个文件；包中没有该文件时返回 null，读包失败时抛出 BaseException
     */
    public static byte[] loadJarFileData(String jarPath, String entryName) {
        try (ZipFile jar = new ZipFile(jarPath)) {
            // The name must match the full entry path inside the archive, using "/" separators.
            ZipEntry entry = jar.getEntry(entryName);
            if (null == entry) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            BaseException.throwException("读取文件[{}]失败：{}", jarPath, e.getMessage());
            // The compiler requires a return on this path because throwException is an ordinary
            // method call.
            return null;
        }
    }

    /**
     * 写入文件，上级目录不存在时自动创建，已有文件被覆盖
     */
    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        // getAbsoluteFile gives a bare name such as "a.txt" a parent, the working directory. The
        // result of mkdirs is ignored, so a failure to create directories shows up as the
        // IOException from Files.write.
        File parent = file.getAbsoluteFile().getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
        // With no options given, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), data);
    }

    public static void saveFile(String path, byte[] data) throws IOException {
        writeByteArrayToFile(new File(path), data);
    }

    public static void write(File file, String content, Charset charset) throws IOException {
        writeByteArrayToFile(file, content.getBytes(charset));
    }

    /**
     * 复制文件，目标已存在时覆盖，上级目录不存在时自动创建
     */
    public static void copyFile(File src, File dist) throws IOException {
        File parent = dist.getAbsoluteFile().getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dist.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 复制文件，失败时抛出 BaseException
     */
    public static void copyFile(String src, String dist) {
        try {
            copyFile(new File(src), new File(dist));
        } catch (IOException e) {
            BaseException.throwException("复制文件[{}]失败：{}", src, e.getMessage());
        }
    }

    /**
     * 把目录 src 下的内容复制到目录 dist（合并，同名文件覆盖），失败时抛出 BaseException
     */
    public static void copyDir(String src, String dist) {
        File dir = new File(dist);
        // The target is created before the source is checked, so a missing source still leaves an
        // empty target directory behind.
        dir.mkdirs();
        // listFiles returns null when src is missing, is not a directory, or cannot be read.
        File[] files = new File(src).listFiles();
        if (null == files) {
            BaseException.throwException("目录[{}]不存在", src);
        }
        for (File f : files) {
            File target = new File(dir, f.getName());
            if (f.isDirectory()) {
                // Subdirectories recurse into targets with the same name, merging with whatever is
                // already there.
                copyDir(f.getPath(), target.getPath());
            } else {
                copyFile(f.getPath(), target.getPath());
            }
        }
    }

    /**
     * 删除文件或目录（含其下全部内容），不存在时不做处理
     */
    public static void deleteDir(File file) {
        if (null == file || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete removes only empty directories; for a
        // plain file, listFiles returns null. Every delete result is ignored.
        File[] files = file.listFiles();
        if (null != files) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        file.delete();
    }

    public static void deleteDir(String path) {
        if (null != path) {
            deleteDir(new File(path));
        }
    }

    /**
     * 目录下的文件和子目录（不含下级），目录在前，同类按名称排序；目录不存在时返回空列表
     */
    public static List<FileInfo> getFilesInDir(String dir) {
        List<FileInfo> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (null == files) {
            return result;
        }
        // Sorting on !isDirectory puts false, meaning directories, first. Names then compare as
        // Strings, case-sensitively, so "B.txt" comes before "a.txt".
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        for (File f : files) {
            result.add(new FileInfo(f));
        }
        return result;
    }
}
