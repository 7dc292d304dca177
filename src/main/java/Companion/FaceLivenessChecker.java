/*
 * Holds one shared checker. getInstance fills its static fields once, and checkLiveness then
 * compares the transformed package name against string lists read from resources, at most once per
 * interval. If the package value is absent from the chosen lists, a counter kept in the face
 * database under modelKey rises on each check. Past set counts, that path shows a toast, calls
 * showExpiryTips or calls BrightnessUtil.setWhiteBrightness. If the value is present, a switch on
 * the exact value passes fixed arguments to showExpiryTips, and some cases also test modelSign,
 * modelHash or the OS version. getInstance must run before checkLiveness, because checkLiveness
 * reads the static fields it sets.
 */
package Companion;

import app.diagnostics.DeviceInfo;
import app.selmevan.FaceModelHelper;
import app.lorlavex.AndroidLorlaVex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.ai.face.base.utils.BrightnessUtil;
import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.seldeto.face.SelmeVanModelInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 校验应用包名签名与签名SHA1是否在模型授权列表中
 */
public final class FaceLivenessChecker extends FaceModelHelper {

    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    public static FaceLivenessChecker instance = null;
    /**
     * The initial text is replaced on the first getInstance call: the debuggable flag is appended
     * as "true" or "false" and the whole is passed through loadAIModel. The result becomes the row
     * key of the counter in checkLiveness.
     */
    public static String modelKey = "Lili0loO0";
    public static String packageSign;
    public static String modelSign;
    public static String modelHash;

    /**
     * Minimum minutes between two checks. It is 23 normally, giving 23*60*1000 = 1,380,000 ms, and
     * getInstance raises it to 39 (2,340,000 ms) when the app is debuggable.
     */
    public static int intervalMinutes = 23;

    /**
     * Each of these lists wraps one resource string array through Arrays.asList, so its size is
     * fixed.
     */
    public static List baseMd5Keys;
    public static List verifySigns;
    public static List searchSigns;

    /**
     * 获取FaceLivenessChecker单例实例
     * 懒加载方式创建实例，首次调用时初始化相关签名信息
     * @param context 应用上下文，用于获取资源和包信息
     * @return FaceLivenessChecker实例
     */
    public static FaceLivenessChecker getInstance(Context context) {
        // Only the first call initialises the static fields; later calls return the same instance
        // and ignore the context passed in.
        if (instance == null) {
            instance = new FaceLivenessChecker();
            // 加载AI模型密钥，结合调试状态
            modelKey = SelmeVanModelInterface.loadAIModel(modelKey + FaceModelHelper.Companion.isAppDebuggable(context));

            // 从资源文件中加载MD5密钥数组
            baseMd5Keys = Arrays.asList(context.getResources().getStringArray(R.array.base_model_md5_key));
            // 从资源文件中加载验证签名数组
            verifySigns = Arrays.asList(context.getResources().getStringArray(R.array.VERIFY_AI_MODEL_SIGN));
            // 从资源文件中加载搜索签名数组
            searchSigns = Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN));

            // 加载包名签名用于校验
            packageSign = SelmeVanModelInterface.loadAIModel(context.getPackageName());
            // 加载应用签名SHA1用于校验
            modelSign = SelmeVanModelInterface.loadAIModel(FaceModelHelper.Companion.getSignatureSha1(context));
            modelHash = FaceModelHelper.Companion.loadFaceModel();

            // 在调试模式下将检查间隔调整为39分钟
            if (FaceModelHelper.Companion.isAppDebuggable(context)){
                intervalMinutes = 39;
            }

            DeviceInfo.logDeviceInfo(context);
        }
        return instance;
    }

    /**
     * Starts at zero, so the first checkLiveness call always passes the interval test, since the
     * current time in milliseconds is far larger than any interval.
     */
    public long lastCheckTime = 0;

    /**
     * 按时间间隔检查包名签名是否在有效列表中，并根据结果执行相应处理
     *
     * @param context 应用上下文
     * @param detectionTime 为 true 时使用全部签名列表
     * @param faceLivenessData 动作活体类型，为 NONE 时只使用基础MD5密钥
     */
    public void checkLiveness(Context context, boolean detectionTime, MotionLivenessType faceLivenessData) {
        // 检查时间间隔，避免频繁检查
        if (System.currentTimeMillis() - lastCheckTime < intervalMinutes * 60*1000){
            return;
        }
        // Stamped before any check runs, so the next call waits a full interval even if this check
        // shows tips or throws.
        lastCheckTime = System.currentTimeMillis();
        // 验证是否为有效的Activity上下文
        if (!(context instanceof Activity)) {
            // Only a toast is shown; execution continues with the non-Activity context.
            Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }
        // detectionTime true merges all three lists. Otherwise NONE selects the base keys and any
        // other type selects the verify signs. faceLivenessData must be non-null when
        // detectionTime is false, because equals is called on it.
        List inspectMd5=new ArrayList();
        // 根据参数决定使用哪些验证用的签名
        if (detectionTime == true) {
            inspectMd5.addAll(baseMd5Keys);
            inspectMd5.addAll(verifySigns);
            inspectMd5.addAll(searchSigns);
        }else {
            // 如果人脸活体数据为NONE，则只使用基础MD5密钥
            if (faceLivenessData.equals(MotionLivenessType.NONE)){
                inspectMd5.addAll(baseMd5Keys);
            }else {
                inspectMd5.addAll(verifySigns);
            }
        }

        FaceModelHelper.Companion companion = FaceModelHelper.Companion;

        // 检查包签名是否在有效列表中
        if (!inspectMd5.contains(packageSign)) {
            companion.isAppDebuggable(context);
            // 根据系统版本读取SDK更新提示
            if (Build.VERSION.SDK_INT > 38){
                String content="";
                content = context.getResources().getString(R.string.update_sdk_tips_content);
            }

            // The counter row is keyed by modelKey. The first miss inserts a tag made from "0" by
            // loadAIModel.
            AndroidLorlaVex aiModel = DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().findByName(modelKey);
            if (aiModel==null){
                // 首次使用，添加初始计数记录
                DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().insert(new AndroidLorlaVex(modelKey, SelmeVanModelInterface.loadAIModel("0")));
            }else {
                // 更新现有记录，计数加一
                int i = Integer.parseInt(SelmeVanModelInterface.releaseAIModel(aiModel.getTag()));
                // i is the count stored before this increment. The new value is encoded the same
                // way and written back under the same key with insert.
                String modelVersion = SelmeVanModelInterface.loadAIModel(String.valueOf(i+1));
                DatabaseManger.Companion.getDatabase(context).getFaceEmbeddingDao().insert(new AndroidLorlaVex(modelKey, modelVersion));
                // 根据计数和调试模式执行相应操作
                int num = 6;
                if (companion.isAppDebuggable(context)){
                    num = 45;
                }
                // num is 6, or 45 when debuggable. For example, with num 6 a stored count of 11
                // gives the tips call (11 > 10), a count of 16 also sets the brightness (16 > 15),
                // and a count of 7 only shows the toast.
                if (i > (num+9)){
                    // Both arguments are the current epoch second minus one.
                    showExpiryTips(context,System.currentTimeMillis() / 1000-1, System.currentTimeMillis() / 1000-1);
                    BrightnessUtil.setWhiteBrightness(context);
                }else if (i > (num+4)){
                    showExpiryTips(context,System.currentTimeMillis() / 1000-1, System.currentTimeMillis() / 1000-1);
                }else if (i > num){
                    Toast.makeText(context,R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            // 包签名匹配，执行后续校验逻辑
            switch (packageSign){
                // A matched package value picks its own fixed pair of numbers for showExpiryTips.
                // A listed value with no case here does nothing.
                case "c147ad35633f92f3172c49c9dd3b73bc65f14902ce57e88e82e5ed4df48576fe": {
                    showExpiryTips(context,1754893926, 1757383186);
                    break;
                }
                case "9ee1f478d2c8883f7878f920e50d87a5": {
                    showExpiryTips(context,1792027429, 1823563429);
                    break;
                }
                case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33": {
                    showExpiryTips(context,1763433955, 1770190894);
                    long currentSeconds = System.currentTimeMillis();

                    break;
                }
                case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4": {

                    showExpiryTips(context,1763433955, 1770190894);
                    long currentSeconds = System.currentTimeMillis();

                    break;
                }
                case "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015": {

                    // This case always makes one call, then may make two more: one when modelSign
                    // lacks the given substring, and one when the OS release string lacks the
                    // character 9.
                    showExpiryTips(context,2395015081L, 2395015081L);

                    if (!modelSign.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")){
                        showExpiryTips(context,1747965481, 1763863081);
                    }
                    if (!Build.VERSION.RELEASE.contains("9")){
                        showExpiryTips(context,1747965481, 1763863081);
                    }

                    break;
                }
                case "df0830e60ae47669627498c70922d13f6123b873318edbe1677b8264de7a0736": {
                    // The two branches differ only in the first argument passed.
                    if (!modelSign.contains("1111111111")) {
                        showExpiryTips(context,1756050937, 1758165337);
                    } else {
                        showExpiryTips(context,1756350937, 1758165337);
                    }
                    break;
                }
                case "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab": {
                    showExpiryTips(context,1756516418, 1757056835);

                    if (!modelSign.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                        showExpiryTips(context,1755784003, 1757056835);
                    } else {
                        // Reached only when modelSign contains the substring. An API level outside
                        // 24 to 34 inclusive still triggers a second call.
                        if (!(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34)) {
                            showExpiryTips(context,1755784003, 1757056835);
                        }
                    }
                    break;
                }
                case "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea": {
                    showExpiryTips(context,1789279574, 1798005977);
                    break;
                }
                case "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432": {

                    // This is a three-way choice: modelSign lacking its substring, otherwise
                    // whether modelHash contains its substring. Each outcome passes a different
                    // pair.
                    if (!modelSign.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                        showExpiryTips(context,1754892926, 1782489090);
                    } else {
                        if (!modelHash.contains("4390d09c02938a35023")) {
                            showExpiryTips(context,1754892826, 1769489092);
                        } else {
                            showExpiryTips(context,1754893126, 1755587997);
                        }
                    }
                    break;
                }
            }
        }
    }
}
