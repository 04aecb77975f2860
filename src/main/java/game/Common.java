/*
 * Static helpers: an MD5 hex digest of a string, and extraction of a zip archive into a directory,
 * which the activity uses for the downloaded native library.
 */
package game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Common {
    public static String md5(String s) {
        // Create MD5 Hash
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            // If MD5 is unavailable, the caller gets an empty string instead of an exception.
            return "";
        }
        // Each char is cut to its low byte, so only characters up to U+00FF hash as their Latin-1
        // bytes.
        char[] ss = s.toCharArray();
        byte[] by = new byte[ss.length];
        for (int m=0;m<ss.length;m++)
            by[m] = (byte)ss[m];

        byte[] digestResult = digest.digest(by);
        StringBuffer sb = new StringBuffer();
        // Each byte becomes two lowercase hex digits, with a leading 0 below 16, giving 32
        // characters for the 16-byte digest; byte 0x0a gives "0a".
        for(int i = 0; i < digestResult.length; i++) {
            int x = digestResult[i] & 0xff;
            if(x < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(x));
        }
        return sb.toString();
    }

    public static void upZipFile(File zipFile, String folderPath)throws ZipException,IOException{
        File desDir = new File(folderPath);
        if(!desDir.exists()){
            desDir.mkdirs();
        }


        // try-with-resources closes the archive even when an entry fails.
        try (ZipFile zf = new ZipFile(zipFile)) {
            for(Enumeration<?> entries = zf.entries(); entries.hasMoreElements();){
                ZipEntry entry = ((ZipEntry)entries.nextElement());
                InputStream in = zf.getInputStream(entry);
                // Entry names are URL-encoded, so an entry "lib/a.so" is written as the single
                // file "lib%2Fa.so" directly in folderPath.
                String str = URLEncoder.encode(entry.getName(), "UTF-8");
                File desFile = new File(folderPath,str);
                if (!desFile.exists()){
                    File fileParentDir = desFile.getParentFile();
                    if(!fileParentDir.exists()){
                        fileParentDir.mkdirs();
                    }
                }
                // Any existing file with the same name is overwritten.
                OutputStream out = new FileOutputStream(desFile);
                try {
                    byte buffer[] = new byte[1024 * 1024];
                    int realLength = in.read(buffer);
                    while (realLength != -1){
                        out.write(buffer, 0, realLength);
                        realLength = in.read(buffer);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        }
    }
}
