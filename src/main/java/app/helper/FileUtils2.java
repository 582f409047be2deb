/*
 * Two path helpers. One walks a directory tree and returns the paths of all non-directory entries
 * below it; the other takes the last path segment of a string.
 */
package app.helper;

import android.text.TextUtils;

import app.util2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils2 {
    /**
     * Paths are built by appending each child name to s, so they are absolute only when s is. For
     * /a holding x and d/y, the result has "/a/x" and "/a/d/y", in the order listFiles returns
     * them.
     */
    public static List<String> listFilesRecursive(String s){
        ArrayList arrayList=new ArrayList();
        if (s==null){
            return arrayList;
        }
        File file=new File(s);
        if (!file.exists()){
            Logger.error("Em","get file list failed for " + s + " not exist");
            return arrayList;
        }
        File[] listFiles=file.listFiles();
        // listFiles is null when s is not a directory or cannot be read; such a path yields an
        // empty list.
        if (listFiles==null){
            return arrayList;
        }
        try {
            for (File file2:listFiles){
                String name=file2.getName();
                if (file2.isDirectory()){
                    arrayList.addAll(listFilesRecursive(s+File.separator+name));
                }else {
                    arrayList.add(s+File.separator+name);
                }
            }
        }catch(Exception e) {
            Logger.error("Em","file list " + s + " error: " + e);
        }
        return arrayList;
    }

    /**
     * Returns null for a null or empty string and "" when there is no separator; otherwise the
     * text after the last separator. "/a/b.txt" gives "b.txt", "/a/" gives "".
     */
    public static String getFileName(String str){
        String substring=null;
        if (!TextUtils.isEmpty(str)){
            int lastIndexOf=str.lastIndexOf(File.separator);
            int intValue=lastIndexOf+1;
            if (intValue<=str.length()){
                if (lastIndexOf<0){
                    substring="";
                }else {
                    substring=str.substring(intValue);
                }
            }
            
        }
        return substring;
    }
}
