/*
 * Filesystem helpers for syncing. Two recursive walks collect either the directories or the plain
 * files under a root, another method computes an Adler-32 checksum of a file, and removeBase turns
 * a file into a path relative to a base directory.
 */
package com.selretro.filesync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

public class CheckSum {

    public long getCheckSum(Adler32 implementor, File f) throws IOException {
        // Reset first so one Adler32 instance can be reused across files; bytes are fed one at a
        // time through the buffered stream.
        implementor.reset();
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(f));
            int data = -1;

            while ((data = is.read()) != -1)
                implementor.update(data);
            return implementor.getValue();
        } finally {
            if (is != null) {
                // A failure on close is ignored, so a checksum already computed is still returned.
                try {
                    is.close();
                } catch (IOException exe) {
                }
            }
        }
    }

    public List<File> listDirectories(File dir) {
        List<File> result = new ArrayList<File>();

        File[] fList = dir.listFiles();
        // listFiles gives null when dir is not a readable directory, which yields an empty list
        // rather than an exception.
        if (fList == null) {
            return result;
        }
        for (File file : fList) {
            if (file.isDirectory()) {
                result.add(file);
                // Each directory is followed immediately by its own descendants, giving a
                // pre-order listing.
                result.addAll(listDirectories(file));
            }
        }
        return result;
    }

    public List<File> listFiles(File dir) {
        List<File> result = new ArrayList<File>();

        File[] fList = dir.listFiles();
        if (fList == null) {
            return result;
        }
        for (File f : fList) {
            if (f.isDirectory()) {
                result.addAll(listFiles(f));
            } else {
                result.add(f);
            }
        }
        return result;
    }

    public String removeBase(File basedir, File f) throws IOException {
        String filename = f.getCanonicalPath();
        String dirName = basedir.getCanonicalPath();
        int pos = dirName.length();

        // remove the base directory
        filename = filename.trim().substring(pos);

        // remove the initial slash
        return filename.substring(filename.indexOf(File.separator.charAt(0)) + 1);
    }
}
