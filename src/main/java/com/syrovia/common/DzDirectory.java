/*
 * Directory helpers over java.io.File: existence check, creation, recursive delete, listing,
 * recursive copy and move. copy and move are built on exists, create and listFiles, and move falls
 * back to copy followed by delete when a rename does not work.
 */
package com.syrovia.common;

import java.io.File;

/**
 * 目录相关函数。目录路径可以带或不带末尾的路径分隔符。
 */
public final class DzDirectory {

    private DzDirectory() {
    }

    /**
     * 目录路径，保证以路径分隔符结尾。
     */
    public static String safePath(String path) {
        return DzFile.getSafePath(path);
    }

    public static boolean exists(String dir) {
        return !DzString.isEmpty(dir) && new File(dir).isDirectory();
    }

    /**
     * 创建目录（包括上级目录）。
     *
     * @return 目录存在时返回 true。
     */
    public static boolean create(String dir) {
        return DzFile.ensureDirExist(dir);
    }

    /**
     * 删除目录及其中的全部内容。
     *
     * @return 目录已经不存在时返回 true。
     */
    public static boolean delete(String dir) {
        if (DzString.isEmpty(dir)) return false;
        File f = new File(dir);
        deleteTree(f);
        return !f.exists();
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file or on an I/O error, so such a node is deleted
        // without descending.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because File.delete only removes an empty directory; failures are not
        // reported here, and delete checks afterwards whether the root still exists.
        f.delete();
    }

    /**
     * 目录中的文件和子目录；目录不存在时返回空数组。
     */
    public static File[] listFiles(String dir) {
        File[] files = DzString.isEmpty(dir) ? null : new File(dir).listFiles();
        return (files == null) ? new File[0] : files;
    }

    /**
     * 复制目录的全部内容到 dstDir（合并到已有的目录，覆盖同名文件）。
     */
    public static boolean copy(String srcDir, String dstDir) {
        // dstDir is created up front, so an empty source still yields an empty destination
        // directory.
        if (!exists(srcDir) || DzString.isEmpty(dstDir) || !create(dstDir)) return false;
        boolean result = true;
        for (File f : listFiles(srcDir)) {
            // safePath supplies the trailing separator, so names join correctly whether or not
            // dstDir ends with one.
            String dst = safePath(dstDir) + f.getName();
            if (f.isDirectory()) {
                // &= keeps copying after a failure, and false reports that at least one entry
                // failed.
                result &= copy(f.getPath(), dst);
            } else {
                result &= DzFile.copy(f.getPath(), dst);
            }
        }
        return result;
    }

    /**
     * 移动目录：先尝试改名，失败时复制后删除原目录。
     */
    public static boolean move(String srcDir, String dstDir) {
        if (!exists(srcDir) || DzString.isEmpty(dstDir)) return false;
        File src = new File(srcDir), dst = new File(dstDir);
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        // A rename is only tried when dst is absent; otherwise the contents are merged into dst by
        // copy.
        if (!dst.exists() && src.renameTo(dst)) return true;
        // The source is deleted only after a fully successful copy, so a partial copy leaves it in
        // place.
        return copy(srcDir, dstDir) && delete(srcDir);
    }
}
