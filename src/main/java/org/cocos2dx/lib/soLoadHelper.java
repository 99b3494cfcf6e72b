package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class soLoadHelper {

    public static void load(Activity act) {
        System.loadLibrary("bspatch");

        String ABI = Build.CPU_ABI;
        String sUpdateInfoPath = "version.manifest";
        String sUpdateInfoJson = null;
        sUpdateInfoJson = getStringFromUpdate(act, sUpdateInfoPath);

        String dir = act.getFilesDir().getAbsolutePath() + "/update/res/other/libcocos2dlua/" + ABI;
        String filePath = dir + "/libcocos2dlua.so";
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }

        try {
            if (sUpdateInfoJson != null) {
                String mainJson = getStringFromAssets(act, "res/mf/version.manifest");
                JSONObject jj0 = new JSONObject(mainJson);
                JSONObject jj1 = new JSONObject(sUpdateInfoJson);

                String version0 = (String) jj0.get("package");
                String version1 = (String) jj1.get("package");
                String res_version0 = (String) jj0.get("version");
                String res_version1 = (String) jj1.get("version");

                int iver0 = getVerNumber(100, version0);
                int iver1 = getVerNumber(100, version1);
                int iver00 = getVerNumber(1000, res_version0);
                int iver11 = getVerNumber(1000, res_version1);
                // The bundled package is newer than the downloaded update: drop the update
                if (iver0 > iver1 || iver00 > iver11) {
                    file = new File(act.getFilesDir().getAbsolutePath() + "/update");
                    if (file.exists()) {
                        RecursionDeleteFile(file);
                    }
                    file = new File(act.getFilesDir().getAbsolutePath() + "/update_temp");
                    if (file.exists()) {
                        RecursionDeleteFile(file);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String patchFile = dir + "/libcocos2dlua.so.sopatch";
        file = new File(patchFile);
        if (file.exists()) {
            String newFile = dir + "/libcocos2dlua.so";
            String gzFile0 = "libcocos2dlua.so.old";
            copyGzipSo(act, "res/other/libcocos2dlua/" + ABI + "/" + "libcocos2dlua.so", dir, gzFile0);
            String old = dir + "/libcocos2dlua.so.old";
            String patch = dir + "/libcocos2dlua.so.sopatch";
            int ver = soLoadHelper.bspatch(old, newFile, patch);
            // Patching failed: discard the update and start over from the bundled library
            if (ver == 1) {
                file = new File(act.getFilesDir().getAbsolutePath() + "/update");
                if (file.exists()) {
                    RecursionDeleteFile(file);
                }
                file = new File(act.getFilesDir().getAbsolutePath() + "/update_temp");
                if (file.exists()) {
                    RecursionDeleteFile(file);
                }
                load(act);
                return;
            }
        } else {
            String gzFile = "libcocos2dlua.so";
            copyGzipSo(act, "res/other/libcocos2dlua/" + ABI + "/" + "libcocos2dlua.so", dir, gzFile);
        }

        System.load(filePath);
        file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
        file = new File(dir + "/libcocos2dlua.so.old");
        if (file.exists()){
            file.delete();
        }
    }




    public static void copyGzipSo(Context context, String assetsSoFile, String outputDirectory, String outputSoFile) {
        try {
            File fOutputDirectory = new File(outputDirectory);
            fOutputDirectory.mkdirs();
            InputStream inputStream = context.getAssets().open(assetsSoFile);

            // 解析头部两字节判断是否是 压缩文件
            inputStream.mark(2);
            int headerLength = 2;
            byte[] header = new byte[headerLength];
            int result = inputStream.read(header);
            inputStream.reset();

            if (-1 != result) {
                if (((header[0] & 0xff) | ((header[1] & 0xff) << 8)) == GZIPInputStream.GZIP_MAGIC) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }

            FileOutputStream outputStream = new FileOutputStream(outputDirectory + "/" + outputSoFile);
            int bufferSize = 65536;
            byte[] buffer = new byte[bufferSize];
            while (true) {
                int readBytesLen = inputStream.read(buffer);
                if (readBytesLen == -1) {
                    break;
                }
                outputStream.write(buffer, 0, readBytesLen);
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }

    public static String getStringFromAssets(Context context, String fileName) {
        try {
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line + "\n");
            }
            bufReader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStringFromUpdate(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath() + "/update/";
        File file = new File(path + fileName);
        if (!file.exists())
            return null;
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line + "\n");
            }
            bufReader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Folds a dotted version into one number, weighting the first three parts by gap^2, gap, 1
    public static int getVerNumber (int gap,String sVer){
        String [] str = sVer.split("\\.");
        int iVer = 0;
        for (int j = 0; j < str.length; j++) {
            int per = (int) Math.pow(gap, 2 - j);
            iVer += per * Integer.parseInt(str[j]);
        }
        return iVer;
    }

    public native static int bspatch(String oldPath, String newPath, String patchPath);
}
