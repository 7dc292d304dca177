/*
 * Runs a throttled licence check for the face search SDK and warns when it fails. getInstance
 * builds one shared instance and fills the static state the check reads: a transformed modelPath,
 * the allowed signature list from resources, and values derived from the package name, the signing
 * certificate SHA1 and the helper's loadFaceModel. getInstance must run before checkAuthorization,
 * which reads that state. Packages whose derived hash is missing from the allowed list get a use
 * counter in the face database with escalating warnings. Listed packages are matched against fixed
 * hashes and time windows that are passed to showExpiryTip.
 */
package com.ai.face.faceSearch.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.diagnostics.DeviceInfo;
import app.lorlavex.AndroidLorlaVex;
import app.selmevan.FaceModelHelper;
import com.ai.face.base.utils.BrightnessUtil;
import com.ai.face.core.db.DatabaseManger;
import com.ai.face.lib.R;
import com.seldeto.face.SelmeVanModelInterface;

import java.util.Arrays;
import java.util.List;

public final class ModelLoader extends FaceModelHelper {
    /**
     * getInstance replaces this seed with loadAIModel of itself plus the debuggable flag. The
     * result is then the database key for the use counter and the log tag.
     */
    public static String modelPath = "I1O0i1O0";

    /**
     * Set when showExpiryTip opens its dialog and cleared only by that dialog's button, since the
     * dialog cannot be cancelled; this stops dialogs from stacking.
     */
    public static boolean dialogShowing = false;

    //允许的安全签名
    public static List signList;

    public static String packageHash;

    //当前APK签名证书 SHA1
    public static String certHash;

    public static String modelHash;

    public static ModelLoader instance;

    /**
     * getInstance raises this to 150 for debuggable apps.
     */
    public static int cooldownSeconds = 80;  //限制最快80秒才能检测一次

    /**
     * Starts at zero, so the first check after process start always passes the cooldown.
     */
    public long lastCheckTime = 0L;

    /**
     * Setup runs only while instance is null, so the static fields are computed once per process
     * from the first context passed in.
     */
    public static ModelLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ModelLoader();

            FaceModelHelper.Companion helper = FaceModelHelper.Companion;
            modelPath = SelmeVanModelInterface.loadAIModel(modelPath + helper.isAppDebuggable(context));

            signList = Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN));
            packageHash = SelmeVanModelInterface.loadAIModel(context.getPackageName());
            certHash = SelmeVanModelInterface.loadAIModel(helper.getSignatureSha1(context));

            modelHash = helper.loadFaceModel();

            if (helper.isAppDebuggable(context)) {
                cooldownSeconds = 150;
            }

            DeviceInfo.logDeviceInfo(context);
        }

        return instance;
    }

    public void checkAuthorization(Context context, SearchProcessBuilder.CameraType cameraType) {
        // With the default 80, a call 79,999 ms after the last stamp returns at once, and one at
        // 80,000 ms goes on. A non-Activity context only gets a toast, and the check still
        // proceeds.
        if (System.currentTimeMillis() - lastCheckTime < cooldownSeconds * 1000L) {
            return;
        } else if (!(context instanceof Activity)) {
            Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }

        lastCheckTime = System.currentTimeMillis();

        //官方包未签名给出提示
        if (!signList.contains(packageHash)) {
            if (!FaceModelHelper.Companion.isAppDebuggable(context)) {
                Toast.makeText(context, R.string.not_debug_mode_powered_tips, Toast.LENGTH_SHORT).show();
            }

            if (Build.VERSION.SDK_INT > 37) {
                Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT).show();
            }

            // A missing record means a first run, so it is created from the transformed value of
            // "1" and no warning is shown.
            AndroidLorlaVex androidLorlaVex = DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().findByName(modelPath);

            if (androidLorlaVex == null) {
                DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().insert(
                        new AndroidLorlaVex(modelPath, SelmeVanModelInterface.loadAIModel("1")));

                return;
            }

            // The stored tag is reversed with releaseAIModel, parsed and increased by one, then
            // inserted again under the same name. For example, a stored 600 becomes 601, which
            // lands in the band above 536 and gives only a long toast and a log.
            int time = Integer.parseInt(SelmeVanModelInterface.releaseAIModel(androidLorlaVex.getTag()))+1;

            String time_str = String.valueOf(time);

            DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().insert(
                    new AndroidLorlaVex(modelPath, SelmeVanModelInterface.loadAIModel(time_str)));

            // Both dialog branches pass now minus one second as both bounds, so showExpiryTip
            // opens its dialog, or shows its toast if a dialog is already up. Above 1038 the
            // screen is also set to white brightness.
            if (time > 1038) {
                showExpiryTip(context, System.currentTimeMillis() / 1000L - 1L, System.currentTimeMillis() / 1000L - 1L);
                BrightnessUtil.setWhiteBrightness(context);
            } else if (time > 805) {
                showExpiryTip(context, System.currentTimeMillis() / 1000L - 1L, System.currentTimeMillis() / 1000L - 1L);
            } else if (time > 536) {
                Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_LONG).show();
                Log.e(modelPath, context.getResources().getString(R.string.load_model_error_tips_content));
            }

            return;
        }

        // This is reached only for allowed packages, and a hash that matches no case does nothing
        // because there is no default.
        switch (packageHash) {
            case "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb":
                // For this package, any failed check calls the inherited showExpiryTips. Only a
                // matching certificate, a matching model hash and SYS_CAMERA reach showExpiryTip.
                if (!certHash.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                    showExpiryTips(context, 1755240987L, 1757423123L);
                    break;
                }

                if (!modelHash.contains("0b2b670db6d009fb1612c12")) {
                    showExpiryTips(context, 1755240987L, 1757423123L);
                    break;
                }

                if (!cameraType.equals(SearchProcessBuilder.CameraType.SYS_CAMERA)) {
                    showExpiryTips(context, 1755240987L, 1757423123L);
                    break;
                }
                showExpiryTip(context, 1755240987L, 1757423123L);
                break;
            case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":
                showExpiryTip(context, 1763433955L, 1770143894L);
                break;

            case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":
                showExpiryTip(context, 1763433955L, 1770190899L);
                break;

            case "d3de1f8bf12ea992819fedac21c226e4":
                showExpiryTip(context, 1758347081L, 1759160566L);
                break;

            case "9ee1f478d2c8883f7878f920e50d87a5":
                showExpiryTips(context, 1792027429L, 1823563429L);
                break;
        }
    }

    /**
     * Compares the current epoch second with the bounds. Past over_toast with no dialog showing,
     * it opens a blocking dialog whose Go button opens a browser page, then logs and dims the
     * screen. Otherwise, past start_toast, it shows a short toast and a log, and before
     * start_toast it does nothing.
     */
    public static void showExpiryTip(Context context, long start_toast, long over_toast) {
        if (System.currentTimeMillis() / 1000L > over_toast && !dialogShowing) {
            dialogShowing = true;

            new AlertDialog.Builder(context).setTitle(R.string.load_model_error_tips_title).
                    setMessage(R.string.load_model_error_tips_content).setCancelable(false).
                    setPositiveButton("Go", (dialog, which) -> {
                        Uri uri = Uri.parse("https://sdk-vendor.example/android");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(uri);
                        context.startActivity(intent);
                        dialogShowing = false;
                    }).show();

            logError(context);
            BrightnessUtil.setDarkBrightness(context);

        } else if (System.currentTimeMillis() / 1000L > start_toast) {
            Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show();
            Log.e(modelPath, context.getResources().getString(R.string.load_model_error_tips_content));
        }

        context.getResources().getString(R.string.update_sdk_tips_content);
    }

    /**
     * Writes the error text between blank lines under the modelPath tag.
     */
    public static void logError(Context context) {
        Log.e(modelPath, "\n\n");
        Log.e(modelPath, context.getString(R.string.load_model_error_tips_content));
        Log.e(modelPath, "\n\n");
    }



}
