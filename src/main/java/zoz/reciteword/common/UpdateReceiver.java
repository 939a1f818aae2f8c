/*
 * Turns a broadcast carrying update details into a dialog. onReceive takes the JSON text from the
 * update extra, and showUpdateDialog parses it and shows a prompt listing the name, version code,
 * size, date and change notes. The upgrade button opens the url from the JSON in a viewing
 * activity, and the cancel button only closes the dialog.
 */
package zoz.reciteword.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String updateInfo = intent.getStringExtra("update");
        showUpdateDialog(context, updateInfo);
    }

    private void showUpdateDialog(final Context context, String updateInfo) {
        // Every field is read with a throwing getter, so a missing key or a value of the wrong
        // type jumps to the catch and no dialog is shown.
        try {
            JSONObject info = new JSONObject(updateInfo);
            final int code = info.getInt("code");
            String name = info.getString("name");
            String size = info.getString("size");
            String date = info.getString("date");
            String desc = info.getString("desc");
            final String url = info.getString("url");
            // setCancelable(false) stops back presses and outside taps from dismissing the prompt,
            // so the user must pick one of the two buttons.
            new AlertDialog.Builder(context).setTitle("发现软件更新").setMessage(name + "\n版本号:" + code + "\n文件大小:" + size + "\n更新时间：" + date + "\n\n更新日志:\n" + desc).setPositiveButton("升级", new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    // The receiver's context is no activity, so the link opens in a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).setCancelable(false).create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
