/*
 * Computes a lowercase hex MD5 digest of a file and copies a directory tree into another folder,
 * recursing through subfolders. Both read in 1 KB chunks. The plugin calls md5Checksum for one of
 * its methods. The checksum reports failure as an empty string rather than throwing.
 */
package com.valtavio.capacitor.hotupdate;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class HotUpdate {

    public HotUpdate() {

    }

    /**
     * Streams the file through an MD5 digest and returns 32 hex characters, two per digest byte. A
     * missing file or read error is logged and yields an empty string.
     */
    public String md5Checksum(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] byteArray = new byte[1024];
                int bytesCount = 0;
                while ((bytesCount = fis.read(byteArray)) > 0) {
                    md.update(byteArray, 0, bytesCount);
                }
            }
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < bytes.length ;i++){
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0a gives 266, then "10a", then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
        catch(Exception e) {
            Log.i("HotUpdate.md5Checksum Error:", e.getMessage());
            return "";
        }
    }

    /**
     * Mirrors sourceFolder into destinationFolder, creating missing folders and replacing
     * same-named files. Files in the destination with other names are left in place.
     */
    public static void copyFiles(File sourceFolder, File destinationFolder) throws IOException {
        if (!sourceFolder.exists()) {
            throw new IOException("Source directory does not exist: " + sourceFolder);
        }

        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }

        File[] files = sourceFolder.listFiles();

        for (File file : files) {

            if (file.isDirectory()) {
                File destinationDirectory = new File(destinationFolder, file.getName());
                copyFiles(file, destinationDirectory);
            } else {
                File destinationFile = new File(destinationFolder, file.getName());
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                try (FileInputStream fis = new FileInputStream(file);
                        FileOutputStream fos = new FileOutputStream(destinationFile)) {
                    byte[] byteArray = new byte[1024];
                    int bytesCount = 0;
                    while ((bytesCount = fis.read(byteArray)) > 0) {
                        fos.write(byteArray, 0, bytesCount);
                    }
                }
            }
        }
    }
}
