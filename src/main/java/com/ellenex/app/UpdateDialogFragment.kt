/*
 * Shows an update prompt built from the UpdateInfo in the fragment arguments and, once the user
 * confirms, downloads the APK into the cache directory and hands it to the system installer.
 * onCreateDialog builds the main dialog, and onResume attaches the Update handler, which hides
 * that dialog and starts initiateUpdate and then downloadApkDirectly. The download runs on the IO
 * dispatcher inside lifecycleScope and pushes percent updates to the shared progressDialog on the
 * main thread. On failure the hidden main dialog is shown again with its buttons re-enabled. In
 * forced mode the exit buttons and the back key lead to exitApp, either directly or through a
 * confirmation.
 */
package com.ellenex.app

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.system.exitProcess

class UpdateDialogFragment : DialogFragment() {

    /**
     * Read from the arguments in onCreateDialog. It picks the negative button's label and action,
     * enables back-key handling, adds an exit button to the progress dialog, and decides whether
     * the process exits after the installer starts.
     */
    private var isForced = false
    private var updateInfo: UpdateInfo? = null
    /**
     * Kept so that onResume can reach its buttons and the download coroutine can hide it and show
     * it again.
     */
    private var mainDialog: AlertDialog? = null
    /**
     * Created by downloadApkDirectly and updated from downloadFile through the Main dispatcher.
     */
    private var progressDialog: ProgressDialog? = null

    companion object {
        private const val TAG = "UpdateDialog"

        // Kept in the arguments, which the fragment gets back when it is recreated.
        fun newInstance(updateInfo: UpdateInfo, forceUpdate: Boolean) = UpdateDialogFragment().apply {
            arguments = Bundle().apply {
                putSerializable("updateInfo", updateInfo)
                putBoolean("isForced", forceUpdate)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        // If the key is missing this yields null, and the safe calls below and in initiateUpdate
        // accept that null.
        updateInfo = requireArguments().getSerializable("updateInfo") as UpdateInfo?
        isForced = requireArguments().getBoolean("isForced")

        val builder = AlertDialog.Builder(requireContext())
            .setTitle("Update Required")
            .setMessage(
                "Version ${updateInfo?.latestVersion}\n\n" +
                        "${updateInfo?.releaseNotes}\n\n" +
                        if (isForced) "This update is required to continue using the app."
                        else "The update will download and install."
            )
            .setPositiveButton("Update", null) // Click listener is set in onResume

        if (!isForced) {
            builder.setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            builder.setNegativeButton("Exit App") { _, _ ->
                exitApp()
            }
        }

        mainDialog = builder
            .setCancelable(false)
            .create()

        if (isForced) {
            // Only key-down opens the confirmation, so one back press produces one confirmation
            // dialog rather than two.
            mainDialog?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    showExitConfirmation()
                    true
                } else {
                    false
                }
            }
        }

        // mainDialog was assigned just above, so the non-null assertion cannot fail here.
        return mainDialog!!
    }

    override fun onResume() {
        super.onResume()
        // An AlertDialog's buttons exist only after the dialog is shown, so the listener is
        // attached here. A listener set directly on the button replaces the default
        // dismiss-on-click, which keeps the dialog alive so it can be shown again.
        mainDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Disabling both buttons stops a second download from starting. They are re-enabled
            // only in the failure branches of downloadApkDirectly.
            it.isEnabled = false
            mainDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            // hide() keeps the dialog instance, unlike dismiss(), so a failed download can call
            // show() on it again.
            mainDialog?.hide()
            initiateUpdate()
        }
    }

    private fun showExitConfirmation() {
        AlertDialog.Builder(requireContext())
            .setTitle("Exit App?")
            .setMessage("You must update to continue using this app. Do you want to exit?")
            .setPositiveButton("Exit") { _, _ -> exitApp() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun exitApp() {
        activity?.finish()
        // exitProcess ends the whole process, which also ends any download still running.
        exitProcess(0)
    }

    private fun initiateUpdate() {
        // A missing URL becomes an empty string, which the URL constructor in downloadFile
        // rejects. That exception is caught there and reported as a failed download.
        val downloadUrl = updateInfo?.downloadUrl ?: ""
        Log.d(TAG, "Initiating update from URL: $downloadUrl")

        Log.d(TAG, "Downloader not available, using direct download")
        downloadApkDirectly(downloadUrl)
    }

    private fun openInDownloader(downloadUrl: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("downloader://browser/$downloadUrl"))
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.d(TAG, "Downloader app not installed: ${e.message}")
            false
        }
    }

    private fun downloadApkDirectly(downloadUrl: String) {
        progressDialog = ProgressDialog(requireContext()).apply {
            setMessage("Downloading update...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            // A maximum of 100 lets the percent computed in downloadFile be assigned as progress
            // directly.
            max = 100

            if (isForced) {
                setButton(DialogInterface.BUTTON_NEGATIVE, "Exit App") { _, _ ->
                    showExitConfirmation()
                }
            }

            show()
        }

        // lifecycleScope runs this block on the main thread and cancels it when the fragment is
        // destroyed, so the dialog calls after the suspension are made on the UI thread.
        lifecycleScope.launch {
            try {
                val file = downloadFile(downloadUrl)
                progressDialog?.dismiss()
                // downloadFile returns null for any error it catches, so this branch covers failed
                // downloads. The outer catch handles exceptions thrown in this block itself.
                if (file != null && file.exists()) {
                    Log.d(TAG, "Download complete. File size: ${file.length()} bytes")
                    installApk(file)
                    if (isForced) {
                        Toast.makeText(
                            requireContext(),
                            "Please complete the installation. App will close.",
                            Toast.LENGTH_LONG
                        ).show()
                        // The delay gives the toast and the installer screen time to appear before
                        // the process is ended.
                        Handler(Looper.getMainLooper()).postDelayed({
                            exitApp()
                        }, 2000)
                    } else {
                        dismiss()
                    }
                } else {
                    Log.e(TAG, "Download failed - file doesn't exist")
                    showError("Download failed. Please try again.")
                    // Showing the hidden dialog again and re-enabling both buttons restores the
                    // state from before Update was pressed, so the user can retry.
                    mainDialog?.show()
                    mainDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                    mainDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download error", e)
                progressDialog?.dismiss()
                showError("Download error: ${e.message}")
                mainDialog?.show()
                mainDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                mainDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
            }
        }
    }

    /**
     * Writes to a single cache file, update.apk, so repeated downloads replace each other. It
     * returns null after deleting any partial file when something throws.
     */
    private suspend fun downloadFile(downloadUrl: String): File? = withContext(Dispatchers.IO) {
        var file: File? = null
        try {
            Log.d(TAG, "Starting direct download from: $downloadUrl")

            val cacheDir = requireContext().cacheDir
            val url = URL(downloadUrl)
            val connection = url.openConnection()
            connection.connect()

            // contentLength is -1 when the server sends no length. The progress updates below are
            // then skipped, and the dialog stays at 0.
            val fileLength = connection.contentLength
            Log.d(TAG, "File size: $fileLength bytes")

            file = File(cacheDir, "update.apk")
            if (file.exists()) {
                file.delete()
            }

            connection.getInputStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var total: Long = 0
                    var count: Int

                    // read returns -1 at end of stream. also() stores each chunk's size in count
                    // before the comparison.
                    while (input.read(buffer).also { count = it } != -1) {
                        output.write(buffer, 0, count)
                        total += count

                        if (fileLength > 0) {
                            // total is a Long so that total * 100 cannot overflow for large files.
                            // For example, 4,194,304 of 8,388,608 bytes gives 50.
                            val progress = (total * 100 / fileLength).toInt()

                            // Dialog views must be updated on the main thread, so each chunk of up
                            // to 8 KiB switches there briefly.
                            withContext(Dispatchers.Main) {
                                progressDialog?.progress = progress
                                progressDialog?.setMessage("Downloading update... $progress%")
                            }

                            // The same percent repeats over many chunks, so a multiple of ten can
                            // be logged several times.
                            if (progress % 10 == 0) {
                                Log.d(TAG, "Download progress: $progress%")
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "Download completed. Saved to: ${file.absolutePath}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "Download exception", e)
            // file is non-null only if the failure came after it was assigned, so only a partial
            // download is removed.
            file?.delete()
            null
        }
    }

    private fun installApk(apkFile: File) {
        try {
            Log.d(TAG, "Attempting to install APK")
            Log.d(TAG, "APK file path: ${apkFile.absolutePath}")
            Log.d(TAG, "APK file exists: ${apkFile.exists()}")
            Log.d(TAG, "APK file size: ${apkFile.length()} bytes")

            // Rejects a file that is missing or has zero length before an install URI is built for
            // it.
            if (!apkFile.exists() || apkFile.length() == 0L) {
                Log.e(TAG, "APK file doesn't exist or is empty")
                showError("Downloaded file is invalid. Please try again.")
                return
            }

            val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG, "Using FileProvider for Android 7.0+")
                FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    apkFile
                )
            } else {
                Log.d(TAG, "Using direct URI for older Android")
                Uri.fromFile(apkFile)
            }

            Log.d(TAG, "Install URI: $apkUri")

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Without this grant, the installer could not read the content URI that this app
                // exposes.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            Log.d(TAG, "Starting install activity")
            startActivity(installIntent)

        } catch (e: Exception) {
            Log.e(TAG, "Install failed", e)
            showError("Install failed: ${e.message}")
        }
    }

    private fun showError(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the progress dialog from outliving the fragment when it is
        // destroyed during a download.
        progressDialog?.dismiss()
    }
}
