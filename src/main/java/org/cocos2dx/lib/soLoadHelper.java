/*
 * Prepares and loads the native game library at startup. It first compares the downloaded update
 * manifest with the bundled one and wipes the update directories when the bundle is newer. It then
 * either rebuilds the library by applying a binary patch to an extracted copy of the bundled
 * asset, or extracts the bundled asset directly. Finally it loads the result and deletes the
 * extracted files. The native bspatch library must be loaded before the patch call, and the
 * helpers below handle gzip-aware extraction, recursive deletion, text reading and version
 * folding.
 */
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
        // bspatch below is a native method, so its library has to be loaded before any patch is
        // applied.
        System.loadLibrary("bspatch");

        String abi = Build.CPU_ABI;
        String sUpdateInfoPath = "version.manifest";
        String sUpdateInfoJson = getStringFromUpdate(act, sUpdateInfoPath);

        // The working directory lies inside the update tree, so wiping "/update" later also
        // removes any patch file stored here.
        String dir = act.getFilesDir().getAbsolutePath() + "/update/res/other/libcocos2dlua/" + abi;
        String filePath = dir + "/libcocos2dlua.so";
        File file = new File(filePath);
        // Removes a library extracted on an earlier run, so this run starts without it.
        if (file.exists()){
            file.delete();
        }

        try {
            // Null means no downloaded manifest exists, so there is nothing to compare; an empty
            // string from a read error makes the JSON parse throw, and the catch then skips the
            // cleanup.
            if (sUpdateInfoJson != null) {
                String mainJson = getStringFromAssets(act, "res/mf/version.manifest");
                JSONObject mainManifest = new JSONObject(mainJson);
                JSONObject updateManifest = new JSONObject(sUpdateInfoJson);

                String mainPackage = (String) mainManifest.get("package");
                String updatePackage = (String) updateManifest.get("package");
                String mainResVersion = (String) mainManifest.get("version");
                String updateResVersion = (String) updateManifest.get("version");

                // Package versions use base 100 and resource versions base 1000, so "1.2.3" as a
                // package becomes 10203. A malformed or missing value throws and lands in the
                // catch.
                int mainPackageNumber = getVerNumber(100, mainPackage);
                int updatePackageNumber = getVerNumber(100, updatePackage);
                int mainResNumber = getVerNumber(1000, mainResVersion);
                int updateResNumber = getVerNumber(1000, updateResVersion);
                // The bundled package is newer than the downloaded update: drop the update
                if (mainPackageNumber > updatePackageNumber || mainResNumber > updateResNumber) {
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

        // A patch file exists only while the update tree survives, so after the cleanup above the
        // plain copy branch runs instead.
        String patchFile = dir + "/libcocos2dlua.so.sopatch";
        file = new File(patchFile);
        if (file.exists()) {
            // The bundled library is extracted under the ".old" name to serve as the patch base,
            // so it does not collide with the patch output path.
            copyGzipSo(act, "res/other/libcocos2dlua/" + abi + "/" + "libcocos2dlua.so", dir, "libcocos2dlua.so.old");
            String old = dir + "/libcocos2dlua.so.old";
            int result = bspatch(old, filePath, patchFile);
            // Patching failed: discard the update and start over from the bundled library
            if (result == 1) {
                file = new File(act.getFilesDir().getAbsolutePath() + "/update");
                if (file.exists()) {
                    RecursionDeleteFile(file);
                }
                file = new File(act.getFilesDir().getAbsolutePath() + "/update_temp");
                if (file.exists()) {
                    RecursionDeleteFile(file);
                }
                // The update tree is gone now, so the retry finds no manifest and no patch and
                // takes the plain copy branch, which limits the recursion to one extra level.
                load(act);
                return;
            }
        } else {
            copyGzipSo(act, "res/other/libcocos2dlua/" + abi + "/" + "libcocos2dlua.so", dir, "libcocos2dlua.so");
        }

        // Both extracted copies are deleted once the load call returns.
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




    /**
     * Extraction errors are only printed, so the caller carries on and the later load can fail if
     * no file was written.
     */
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
                // The first two bytes are read little-endian, so a gzip header of 0x1f then 0x8b
                // gives GZIP_MAGIC, and the stream is then wrapped to decompress. Any other asset
                // is copied unchanged.
                if (((header[0] & 0xff) | ((header[1] & 0xff) << 8)) == GZIPInputStream.GZIP_MAGIC) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }

            FileOutputStream outputStream = new FileOutputStream(outputDirectory + "/" + outputSoFile);
            int bufferSize = 65536;
            byte[] buffer = new byte[bufferSize];
            // Copies in 64 KiB chunks until read signals end of stream with -1.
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

    /**
     * Children are deleted before their directory, because a directory that still has entries is
     * not removed. A path that does not exist matches neither branch and is left alone.
     */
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

    /**
     * Every line gets a "\n", including the last one. Returns null on any failure, which makes the
     * JSON parse in load throw into its catch.
     */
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

    /**
     * Returns null when the file is missing and an empty string when reading fails, so callers can
     * tell the two cases apart.
     */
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
        String [] parts = sVer.split("\\.");
        int iVer = 0;
        for (int j = 0; j < parts.length; j++) {
            // For gap 100, "1.2.3" gives 10000 + 200 + 3 = 10203. A fourth part gets weight
            // pow(100, -1) = 0.01, which truncates to 0 and is ignored.
            int weight = (int) Math.pow(gap, 2 - j);
            iVer += weight * Integer.parseInt(parts[j]);
        }
        return iVer;
    }

    /**
     * Implemented in the bspatch native library; load treats a return value of 1 as failure.
     */
    public native static int bspatch(String oldPath, String newPath, String patchPath);
}
