package app.tellato

import android.content.Context
import android.content.pm.PackageManager
import com.umeng.commonsdk.UMConfigure

/**
 * Starts Umeng once per process with the key and channel from the manifest's meta-data.
 */
object UmengInitializer {
    /**
     * The application object stands for the process.
     */
    private var startedFor: Context? = null

    fun initUmeng(context: Context) {
        val appContext = context.applicationContext
        if (startedFor === appContext) return
        val metaData = appContext.packageManager
            .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData
        UMConfigure.init(
            appContext,
            metaData?.getString("UMENG_APPKEY"),
            metaData?.getString("UMENG_CHANNEL"),
            UMConfigure.DEVICE_TYPE_PHONE,
            null,
        )
        startedFor = appContext
    }
}
