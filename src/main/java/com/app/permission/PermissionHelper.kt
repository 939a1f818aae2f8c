/*
 * Runs Android runtime permission requests for a permission group through the AndPermission
 * library and reports outcomes to nullable callbacks. A request object from the companion's
 * request() first checks which permissions are missing; if none are, it reports them granted at
 * once, otherwise it asks the system. On denial a dialog either asks again or, when a permission
 * is always denied, opens the settings screen and re-checks on return. Cancelling or still lacking
 * permissions after settings ends in the denied callbacks and an optional toast, and gaining
 * write-storage calls StorageHelper.ensureDirectories().
 */
package com.app.permission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.Toast
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.Setting
import zoz.reciteword.R
import zoz.reciteword.util.StorageHelper

class PermissionHelper {
    /**
     * Single-method listener; here it always receives a list of permission names.
     */
    interface Callback<T> {
        fun onResult(result: T)
    }

    /**
     * Keeps the context and the listeners for one request flow; each public request method starts
     * that flow for one permission group.
     */
    class PermissionRequest(private val context: Context
    ) {

        /**
         * These stay null unless assigned, and every notify step uses safe calls, so a missing
         * listener just skips that report.
         */
        private var rationaleCallback: Callback<List<String>>? = null
        private var grantedCallback: Callback<List<String>>? = null
        private var deniedCallback: Callback<List<String>>? = null
        /**
         * Starts false; when true, a final denial also shows a short toast naming the denied
         * permissions.
         */
        private var showDeniedToast = false

        fun requestStorage() {
            requestPermissions(Permission.Group.STORAGE)
        }

        fun requestMicrophone() {
            requestPermissions(Permission.Group.MICROPHONE)
        }

        /**
         * Checks current state first so permissions already held are reported granted without any
         * system prompt or dialog.
         */
        private fun requestPermissions(permissions: Array<String>) {
            permissions.asList().let { requested: List<String> ->
                if (filterDenied(context, requested).isEmpty()) {
                    notifyGranted(requested)
                } else {
                    requestWithRationale(requested)
                }
            }
        }

        /**
         * Asks for every permission in the list, not only the missing ones; a denial opens the
         * rationale dialog, whose positive button can call this again, so the flow repeats until
         * the user grants, cancels or is sent to settings.
         */
        private fun requestWithRationale(permissions: List<String>) {
            AndPermission.with(context)
                .runtime()
                .permission(*permissions.toTypedArray())
                .onGranted(com.yanzhenjie.permission.Action<List<String>> { granted ->
                    notifyGranted(granted)
                    // Directories are prepared only when write storage is among the permissions
                    // just granted.
                    if (granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        StorageHelper.ensureDirectories()
                })
                .onDenied(com.yanzhenjie.permission.Action<List<String>> { denied ->
                    showRationaleDialog(denied, permissions)
                })
                .start()
        }

        /**
         * Does nothing when the context is a finishing Activity, since no dialog can be shown
         * then; the denied callbacks are not called on that path.
         */
        private fun showRationaleDialog(denied: List<String>, permissions: List<String>) {
            val context = context
            if (context is Activity && context.isFinishing) {
                return
            }
            // Any always-denied permission switches both the message and the button to the
            // settings route instead of asking again.
            val showSetting = AndPermission.hasAlwaysDeniedPermission(context, denied)
            val permissionDescriptions = Permission.transformText(context, denied)
            val msg = if (showSetting) {
                context.getString(R.string.message_permission_setting,
                    TextUtils.join(",", permissionDescriptions))
            } else {
                context.getString(R.string.message_permission_rationale,
                    TextUtils.join(",", permissionDescriptions))
            }
            val btnText = if (showSetting) {
                context.getString(R.string.permission_go_setting)
            } else {
                context.getString(R.string.permission_go_allow)
            }
            // The cancel button ends the flow, passing notifyDenied the denied subset and the full
            // requested list.
            val negText = context.getString(R.string.cancel)
            AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(btnText, DialogInterface.OnClickListener { dialog, which ->
                    if (showSetting) requestWithSettings(permissions)
                    else requestWithRationale(permissions)
                })
                .setNegativeButton(negText, DialogInterface.OnClickListener { dialog, which ->
                    notifyDenied(denied, permissions)
                })
                .show()
        }

        /**
         * Opens the app's settings page and, on return, re-checks the whole list, since the user
         * may change any permission there; no further dialog follows.
         */
        private fun requestWithSettings(permissions: List<String>) {
            AndPermission.with(context)
                .runtime()
                .setting()
                .onComeback(Setting.Action {
                    // For example, if two permissions were requested and the user enables only one
                    // in settings, stillDenied holds the other and the flow ends denied.
                    filterDenied(context, permissions).also { stillDenied: List<String> ->
                        if (stillDenied.isEmpty()) {
                            notifyGranted(permissions)
                            // Checks the full requested list because this path has no granted
                            // subset from the library.
                            if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                StorageHelper.ensureDirectories()
                        } else {
                            notifyDenied(stillDenied, permissions)
                        }
                    }
                })
                .start()
        }

        private fun notifyGranted(granted: List<String>) {
            grantedCallback?.onResult(granted)
        }

        /**
         * The rationale listener gets only the denied permissions, while the denied listener gets
         * everything that was requested.
         */
        private fun notifyDenied(denied: List<String>, permissions: List<String>) {
            rationaleCallback?.onResult(denied)
            deniedCallback?.onResult(permissions)
            showDeniedToast(denied)
        }

        private fun showDeniedToast(denied: List<String>) {
            if (showDeniedToast) {
                val message = buildDeniedMessage(context, denied)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Joins the library's readable permission names with commas into the localized
         * no-permission message.
         */
        private fun buildDeniedMessage(context: Context, denied: List<String>): String {
            val permissionDescriptions = Permission.transformText(context, denied)
            return context.getString(R.string.no_permission_concat_str,
                TextUtils.join(",", permissionDescriptions))
        }

        /**
         * Tests each permission on its own so only the missing ones remain, in request order; an
         * empty input gives an empty list.
         */
        private fun filterDenied(context: Context, permissions: List<String>): List<String> {
            val denied: MutableList<String> = ArrayList()
            for (permission in permissions) {
                if (!AndPermission.hasPermissions(context, permission)) {
                    denied.add(permission)
                }
            }
            return denied
        }
    }

    /**
     * request() creates a fresh request object for each flow; the two checks query whole groups
     * without prompting.
     */
    companion object {
        @JvmStatic
        fun request(context: Context): PermissionRequest {
            return PermissionRequest(context)
        }

        @JvmStatic
        fun hasMicrophone(context: Context): Boolean {
            // Passes the whole microphone group to one library check, unlike filterDenied, which
            // tests permissions one by one.
            return AndPermission.hasPermissions(context, *Permission.Group.MICROPHONE)
        }

        @JvmStatic
        fun hasStorage(context: Context): Boolean {
            return AndPermission.hasPermissions(context, *Permission.Group.STORAGE)
        }
    }
}
