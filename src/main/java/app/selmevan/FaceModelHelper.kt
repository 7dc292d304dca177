/*
 * Helpers around the face model: a debuggable-flag check, string and signing-certificate hashing,
 * and a call that starts model loading. loadFaceModel hashes the device summary with md5Hex and
 * passes that hex digest to the model loader. getSignatureSha1 formats the first signing
 * certificate's SHA-1 as colon-separated uppercase hex. showExpiryTips compares the clock with two
 * thresholds and either blocks with a dialog or shows a short toast.
 */
package app.selmevan

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import app.diagnostics.DeviceInfo
import app.diagnostics.EventLogger
import com.ai.face.base.utils.BrightnessUtil
import com.ai.face.lib.R
import com.seldeto.face.SelmeVanModelInterface
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal abstract class FaceModelHelper {

    companion object {
        /**
         * True when the FLAG_DEBUGGABLE bit is set in the application's flags.
         */
        fun isAppDebuggable(mContext: Context): Boolean {
            val flags = mContext.applicationInfo.flags
            return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        fun loadFaceModel(): String {
            return SelmeVanModelInterface.loadAIModel(md5Hex(DeviceInfo.getDeviceSummary()))

        }


        fun getSignatureSha1(context: Context): String? {
            var sigStr: String? = null
            try {
                val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES
                )
                // Only the first signature is hashed, and its 20-byte SHA-1 digest becomes 20
                // two-digit groups.
                val sig: ByteArray = packageInfo.signatures!!.get(0).toByteArray()
                val mdg: MessageDigest = MessageDigest.getInstance("SHA1")
                val digest: ByteArray = mdg.digest(sig)
                val builder: StringBuilder = StringBuilder()
                for (b in digest) {
                    // Masking with 0xFF turns a negative byte into 0..255, so 0xFA gives "fa"
                    // rather than a sign-extended value; a one-digit result such as "a" is padded
                    // to "0A" below.
                    var hex: String = Integer.toHexString(b.toInt() and 0xFF)
                    hex = hex.uppercase(Locale.ROOT)

                    if (hex.length == 1) {
                        builder.append("0")
                    }
                    builder.append(hex).append(":")
                }
                sigStr = builder.toString()
                // Drops the trailing colon left after the last byte.
                sigStr = sigStr.substring(0, sigStr.length - 1)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            // Null when either the package lookup or the SHA1 digest lookup fails.
            return sigStr
        }


        fun md5Hex(input: String): String {
            val md5 = MessageDigest.getInstance("MD5")
            val digest = md5.digest(input.toByteArray())
            // Signum 1 reads the digest as a positive number, and leading zero bytes vanish from
            // toString, so a digest starting 0x00 gives 30 digits and padStart restores 32.
            val signum = BigInteger(1, digest)
            return signum.toString(16).padStart(32, '0')
        }

    }


    //时间参数均为秒级时间戳
    fun showExpiryTips(mContext: Context, tipsTime: Long, expireTime: Long) {
        val msg = mContext.resources.getString(R.string.update_sdk_tips_content)
        val currentTimeStamp = System.currentTimeMillis() / 1000
        // Expiry is checked before the tips threshold. The dialog cannot be cancelled and closes
        // only through its button, which opens a browser view, and the screen brightness is
        // dimmed.
        if (currentTimeStamp > expireTime) {
            AlertDialog.Builder(mContext).setTitle(R.string.load_model_error_tips_title)
                .setMessage(R.string.load_model_error_tips_content).setCancelable(false)
                .setPositiveButton(
                    " Go "
                ) { _, _ ->
                    val uri: Uri = Uri.parse("https://sdk-vendor.example/project")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = uri
                    mContext.startActivity(intent)
                }.show()
            BrightnessUtil.setDarkBrightness(mContext)
        }
        else if (System.currentTimeMillis() / 1000 > tipsTime) {
            Toast.makeText(
                mContext, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT
            ).show()
            EventLogger.logEvent(
                "Face", mContext.resources.getString(R.string.load_model_error_tips_content)
            )
        }
    }

}
