/*
 * Installs and uninstalls dynamic feature modules through a SplitInstallManager and reports each
 * outcome through a Boolean callback. A start method creates the manager on demand, records the
 * wanted module names and registers a state listener that reacts only to exactly those names. It
 * then arms a 10-second timeout on mHandler and asks for the install, or reports success at once
 * if every module is already present. INSTALLED, FAILED, a request failing with
 * SplitInstallException, or the timeout call back, unregister the listener and drop the manager,
 * so the next call builds a fresh one. mStatus and startInstallFlag record progress for
 * canInstall.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.android.baselib.util.LogUtil
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
// The Play Store's split delivery is not on this device: its stand-in completes the installs.
import com.android.vending.splitinstall.PlayStoreSplitDelivery as SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.zendarel.sharkbrowser.pluginmanagement.R
import com.calsavik.base.BaseAppliaction
import java.text.DecimalFormat
import java.util.ArrayList

/**
 * One instance tracks one request at a time. mModuleNames, myListener and the pending timeout are
 * shared fields, so starting a second request before the first ends replaces them.
 */
class QigsawInstaller{
    companion object{
        private const val TAG = "QigsawInstaller"
    }
    /**
     * Names of the modules in the current install request. The listener and requestInstall both
     * read it, and it must be set before either runs.
     */
    private var mModuleNames: ArrayList<String>? = null
    /**
     * Created lazily by each public entry point and set back to null by destoryInstaller. Anything
     * that runs after teardown sees null here.
     */
    private var mInstallManager: SplitInstallManager? = null
    /**
     * 安装状态
     *
     */
    private var mStatus: Int = 0


    private var mSessionId: Int = 0

    /**
     * Listener used to handle changes in state for install requests.
     */
    private var myListener: SplitInstallStateUpdatedListener? = null

    /**
     * 创建安装状态Listener
     */
    private fun createListener(callback: (Boolean) -> Unit): SplitInstallStateUpdatedListener {
        return SplitInstallStateUpdatedListener {
            // Return early if this listener is not called for the session we started.
            if (mModuleNames == null || !it.moduleNames().containsAll(mModuleNames!!)) {
                return@SplitInstallStateUpdatedListener
            }
            if (!mModuleNames!!.containsAll(it.moduleNames())) {
                return@SplitInstallStateUpdatedListener
            }
            // Stored before the status is handled, so canInstall sees the latest status of the
            // matching session even for the states below that only log.
            mStatus = it.status()

            when (it.status()) {
                SplitInstallSessionStatus.PENDING -> {
                    onPending(it)
                    LogUtil.log("QigsawInstallerPENDING")
                }
                SplitInstallSessionStatus.DOWNLOADING -> {
                    onDownloading(it)
                    LogUtil.log("QigsawInstallerDOWNLOADING")
                }
                SplitInstallSessionStatus.DOWNLOADED -> {
                    onDownloaded()
                    LogUtil.log("QigsawInstallerDOWNLOADED")
                }
                SplitInstallSessionStatus.INSTALLING -> {
                    onInstalling()
                    LogUtil.log("QigsawInstallerINSTALLING")
                }
                SplitInstallSessionStatus.INSTALLED -> {
                    // Handler posts a timeout Runnable as a message with what code 0, so
                    // removeMessages(0) cancels the pending 10-second timeout. Without it, the
                    // timeout would later call back false after this success.
                    mHandler.removeMessages(0)
                    callback(true)
                    onInstalled()
                    // Tears down only after the callback and onInstalled have run, so they still
                    // see the live manager and listener.
                    destoryInstaller()
                    LogUtil.log("QigsawInstallerINSTALLED")
                }
                SplitInstallSessionStatus.FAILED -> {
                    mHandler.removeMessages(0)
                    callback(false)
                    onBackPressed()
                    destoryInstaller()
                    LogUtil.log("QigsawInstallerFAILED")
                }
                // CANCELED and CANCELING only log: no callback is made here, so the timeout is
                // what reports them as false.
                SplitInstallSessionStatus.CANCELED -> {
                    LogUtil.log("QigsawInstallerCANCELED")
                }
                SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {
                    onRequiresUserConfirmation(it)
                    LogUtil.log("QigsawInstallerREQUIRES_USER_CONFIRMATION")
                }
                SplitInstallSessionStatus.CANCELING -> {
                    LogUtil.log("QigsawInstallerCANCELING")
                }
            }
        }
    }

    /**
     * 卸载插件
     * */
    fun unInstallPlugin(context: Context?, list: ArrayList<String>?, callback: (Boolean) -> Unit) {
        // The same lazy creation appears in every public method, falling back to the application
        // context when context is null.
        if (mInstallManager == null) {
            mInstallManager = SplitInstallManagerFactory.create(context ?: BaseAppliaction.getInstance())
        }
        // Uninstall registers no state listener; the outcome comes only from the returned task's
        // success or failure listeners.
        mInstallManager?.deferredUninstall(list)
                ?.addOnSuccessListener {
                    mHandler.removeMessages(0)
                    callback(true)
                    destoryInstaller()
                }
                ?.addOnFailureListener {
                    callback(false)
                    destoryInstaller()
                }

        // The timeout is armed after the uninstall is requested. The success path cancels it
        // through removeMessages(0).
        timeOutUnregisterListener(callback)
    }

    /**
     * 开始安装插件
     * */
    fun startInstall(context: Context?, moduleNames: ArrayList<String>?, callback: (Boolean) -> Unit) {
        if (mInstallManager == null) {
            mInstallManager = SplitInstallManagerFactory.create(context ?: BaseAppliaction.getInstance())
        }
        mModuleNames = moduleNames
        // A new listener captures this call's callback, so a terminal state reports to the caller
        // that registered it.
        myListener = createListener(callback)
        mInstallManager?.registerListener(myListener!!)
        // The timeout is armed before requestInstall, because requestInstall may finish
        // synchronously when everything is installed and then cancels it right away.
        timeOutUnregisterListener(callback)
        requestInstall(callback)
    }

    /**
     * 开始安装插件
     * */
    fun startInstallPlugin(context: Context?, moduleName: String, callback: (Boolean) -> Unit) {

        if (mInstallManager == null) {
            mInstallManager = SplitInstallManagerFactory.create(context ?: BaseAppliaction.getInstance())
        }
        // Single-module form of startInstall. It follows the same order: register the listener,
        // arm the timeout, then request.
        mModuleNames = arrayListOf(moduleName)
        myListener = createListener(callback)
        mInstallManager?.registerListener(myListener!!)
        timeOutUnregisterListener(callback)
        requestInstall(callback)
    }

    /**
     * Handler() binds to the Looper of the thread that constructs this installer. Both the timeout
     * and its cancellation go through this instance.
     */
    private var mHandler = Handler()

    /**
     * 卸载插件
     * */
    fun unInstallPlugin(context: Context?, moduleName: String, callback: (Boolean) -> Unit) {
        if (mInstallManager == null) {
            mInstallManager = SplitInstallManagerFactory.create(context ?: BaseAppliaction.getInstance())
        }
        mInstallManager?.deferredUninstall(arrayListOf(moduleName))
                ?.addOnSuccessListener {
                    mHandler.removeMessages(0)
                    callback(true)
                    destoryInstaller()
                }
                ?.addOnFailureListener {
                    callback(false)
                    destoryInstaller()
                }

        timeOutUnregisterListener(callback)
    }

    /**
     * Cancels downloads that are still running, then requests the install again.
     */
    private fun checkForActiveDownloads(callback: (Boolean) -> Unit) {
        // Fetches all session states asynchronously. The nested listeners cancel each session that
        // is DOWNLOADING and then request the install again.
        mInstallManager?.sessionStates?.addOnCompleteListener(CancelDownloadsListener(callback))
    }

    /**
     * Keeps the original callback so the repeated request reports to the same caller.
     */
    private inner class CancelDownloadsListener(private val _callback:(Boolean) -> Unit) : OnCompleteListener<List<SplitInstallSessionState>> {
        override fun onComplete(task: Task<List<SplitInstallSessionState>>) {
            if (task.isSuccessful) {
                task.result.forEach {
                    // Only sessions still DOWNLOADING are canceled, and each cancel attaches its
                    // own completion listener. With two such sessions, requestInstall runs twice.
                    if (it.status() == SplitInstallSessionStatus.DOWNLOADING) {
                        // Cancel the download.
                        mInstallManager!!.cancelInstall(it.sessionId())
                                .addOnCompleteListener(CancelInstallListener())
                    }
                }
            }
        }

        /**
         * Runs whether the cancel succeeded or failed, because onComplete fires on either outcome.
         */
        private inner class CancelInstallListener : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                // Now we can request the install again.
                requestInstall(_callback)
            }
        }

    }
    fun getInstalledPlugins(context: Context): Set<String>{
        if (mInstallManager == null) {
            mInstallManager = SplitInstallManagerFactory.create(context ?: BaseAppliaction.getInstance())
        }
       // Returns an empty set only when the manager is null.
       return mInstallManager?.installedModules ?: mutableSetOf()
    }
    /**
     * Request that the required modules to be installed.
     * 发起安装插件请求
     */
    private fun requestInstall(callback: (Boolean) -> Unit) {
        // Short-circuit: if every requested module is already installed, no request is sent. The
        // caller gets true and teardown happens immediately.
        if (mInstallManager!!.installedModules.containsAll(mModuleNames!!)) {
            onInstalled()
            mHandler.removeMessages(0)
            callback(true)
            destoryInstaller()
            return
        }
        // 发起安装插件请求.
        val request: SplitInstallRequest = SplitInstallRequest
                .newBuilder()
                .apply {
                    // Every recorded name goes into the one request, so all of them install
                    // together in a single session.
                    mModuleNames!!.forEach {
                        addModule(it)
                    }

                }
                .build()

         mInstallManager?.startInstall(request)
                ?.addOnSuccessListener {
                    // The positive session id from a successful request is kept. startInstallFlag
                    // is set on both success and failure, so canInstall stops waiting either way.
                    mSessionId = it
                    startInstallFlag = true
                }
                ?.addOnFailureListener {
                    startInstallFlag = true
                    // Only SplitInstallException is handled here. Other failures make no callback
                    // and leave the outcome to the timeout.
                    if (it is SplitInstallException) {
                        when (it.errorCode) {
                            SplitInstallErrorCode.NETWORK_ERROR -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_network_error))
                            }
                            SplitInstallErrorCode.ACCESS_DENIED -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_access_denied))
                            }
                            SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> {
                                // finish is false here, so the message is only logged, and the
                                // lines below still report failure.
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_incompatible_with_existing_session), false)
                            }
                            SplitInstallErrorCode.INTERNAL_ERROR -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_internal_error))
                            }
                            SplitInstallErrorCode.SERVICE_DIED -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_service_died))
                            }
                            SplitInstallErrorCode.MODULE_UNAVAILABLE -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_module_unavailable))
                            }
                            SplitInstallErrorCode.INVALID_REQUEST -> {
                                handleInstallRequestError(BaseAppliaction.getInstance().getString(R.string.installer_error_invalid_request))
                            }
                        }
                        // Failure is reported after any error message is handled, then the timeout
                        // is canceled and the instance is torn down.
                        mHandler.removeMessages(0)
                        callback(false)
                        destoryInstaller()
                        onBackPressed()
                    }
                }
    }

    /**
     * 定时解绑监听
     * */
    private fun timeOutUnregisterListener(callback: (Boolean) -> Unit) {
        // Without a Looper on the calling thread, no timeout is armed. In that case only the task
        // or state listeners can report.
        if (Looper.myLooper() == null)
            return
        try {
            // After 10000 ms this reports false and tears down unless a terminal path has already
            // removed it with removeMessages(0).
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    callback(false)
                    if (mInstallManager != null) {
                        destoryInstaller()
                    }
                }
            }, 10000)
        } catch (e: Exception) {
            LogUtil.log("QigsawInstaller" + "timeOutUnregisterListener error:" + e.message)
        }

    }

    /**
     * 卸载插件管理器
     * */
    private fun destoryInstaller() {
        // Unregisters only when both exist. myListener keeps its reference after this, and the
        // next start method replaces it.
        if (mInstallManager != null && myListener != null){
            mInstallManager!!.unregisterListener(myListener!!)
        }
        // Nulling the manager makes the next public call create a new one through the factory.
        mInstallManager = null
    }

    /**
     * Called when a split install request enters the 'pending' state.
     */
    private fun onPending(state: SplitInstallSessionState) {
        updateProgressMessage(BaseAppliaction.getInstance().getString(R.string.installer_pending))
    }

    /**
     * Becomes true once startInstall's task completes, whether or not it succeeded. canInstall
     * requires it once any status has been recorded.
     */
    private var startInstallFlag = false
    /**
     * Called when a split install request enters the 'downloading' state. Builds a progress
     * message.
     */
    private fun onDownloading(state: SplitInstallSessionState) {
        val totalBytes = state.totalBytesToDownload().toDouble()
        // The fraction of bytes received, for example 512 of 2048 gives 0.25.
        val progress = state.bytesDownloaded().toDouble() / totalBytes

        // With "#.00", 0.25 × 100 shows as "25.00", and 0.5 × 100 shows as "50.00". Values under
        // 1, such as 0.5, show as ".50" with no leading zero.
        updateProgressMessage(BaseAppliaction.getInstance().getString(R.string.installer_downloading) + decimalFormat.format(progress * 100) + "%")
    }

    private fun onDownloaded() {
        updateProgressMessage(BaseAppliaction.getInstance().getString(R.string.installer_downloaded))
    }

    private fun onInstalling() {
        updateProgressMessage(BaseAppliaction.getInstance().getString(R.string.installer_installing))
    }

    /**
     * Called when the requested modules have been installed.
     */
    private fun onInstalled() {
        updateProgressMessage(BaseAppliaction.getInstance().getString(R.string.installer_installed))
        // Also reached from requestInstall's already-installed path, so both completion routes
        // give the same message and hook.
        completedInstallPlugin()
    }

    /**
     * Called when a split install request requires user confirmation.
     */
    private fun onRequiresUserConfirmation(state: SplitInstallSessionState) {
    }

    /**
     * 安装状态更新
     * @param message 更新消息内容
     * */
    private fun updateProgressMessage(message: String) {

    }

    /**
     * Handle the error from a install request (e.g. call to SplitInstallManager.startInstall())
     */
    private fun handleInstallRequestError(message: String, finish : Boolean = true) {
        if (!TextUtils.isEmpty(message)) {
            LogUtil.log(message)
        }
        // When finish is false, the message is only logged and no progress update or back action
        // happens.
        if(finish){
            updateProgressMessage(message)
            onBackPressed()
        }

    }

    /**
     * Two decimals are always shown, and the integer part may be empty, as the "#.00" pattern
     * allows.
     */
    private val decimalFormat = DecimalFormat("#.00")

    fun canInstall(): Boolean {
        // 0 means no matching status update has been recorded yet, so a first install is always
        // allowed.
        if(mStatus == 0)
            return true
        // A new install is refused while the last recorded status is CANCELING, DOWNLOADED or
        // INSTALLING. It is also refused until the start request's task has completed.
        return mStatus != SplitInstallSessionStatus.CANCELING
                && mStatus != SplitInstallSessionStatus.DOWNLOADED
                && mStatus != SplitInstallSessionStatus.INSTALLING
                && startInstallFlag
    }

    /**
     * Empty hook, called on FAILED and on request errors with finish true.
     */
    private fun onBackPressed() {

    }

    /**
     * Empty hook, run after the installed message in onInstalled.
     */
    private fun completedInstallPlugin() {
    }

}
