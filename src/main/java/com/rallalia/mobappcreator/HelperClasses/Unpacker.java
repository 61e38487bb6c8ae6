/*
 * Extracts the entries of a zip stream into a directory in stream order, creating folders and
 * writing files, and reports success as a boolean. File data is copied through one shared
 * 16384-byte buffer, and entries whose canonical path falls outside the target directory are
 * skipped. An IOException stops extraction and yields false; the zip stream is closed either way.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unpacker  {
    public boolean unzipPack(String unpackDir, InputStream initialStream) {
        String entryName;
        FileOutputStream output;
        long startTime = System.currentTimeMillis();

        Log.d("MobAppCreator", "Unpacker - unzipPack - unpack dir " + unpackDir);

        byte[] buffer = new byte[16384];
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(initialStream);
            ZipEntry ze = zis.getNextEntry();

            while(ze != null){

                if (!ze.isDirectory()) {
                    entryName = ze.getName();

                    // unpackDir is joined to the entry name with no separator added, so it must
                    // end with one; getCanonicalPath resolves any .. segments, which lets the
                    // check below catch names that climb out.
                    String entryPath = new File(unpackDir + entryName).getCanonicalPath();

                    // skip entries that resolve outside the unpack directory
                    if (!entryPath.startsWith(new File(unpackDir).getCanonicalPath())) {
                        ze = zis.getNextEntry();
                        continue;
                    }

                    // Splits on the last slash: for /data/app/pack/img/a.png the file name is
                    // a.png and the parent is /data/app/pack/img.
                    String entryFileName = entryPath.substring(entryPath.lastIndexOf("/") + 1);

                    String parentDir = entryPath.substring(0, entryPath.lastIndexOf("/"));

                    new File(parentDir).mkdirs();

                    File newFile = new File(parentDir, entryFileName);

                    newFile.createNewFile();

                    output = new FileOutputStream(newFile);

                    try {
                        int len;
                        // read returns -1 at the end of the current entry, so this copies only
                        // that entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    } finally {
                        output.close();
                    }
                }
                else {
                    entryName = ze.getName();
                    File newFolder = new File(unpackDir + entryName);
                    // mkdir creates only the last level; file entries create their own parents
                    // with mkdirs anyway.
                    newFolder.mkdir();
                }
                ze = zis.getNextEntry();
            }

            long endTime = System.currentTimeMillis();
            long timeDiff = endTime - startTime;
            // Integer division, so 2500 ms logs as 2 seconds.
            Log.d("MobAppCreator", "Unpacker - unzipPack - elpased time " + (timeDiff/1000) + " seconds.");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
