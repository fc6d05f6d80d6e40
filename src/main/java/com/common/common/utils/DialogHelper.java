/*
 * Builds and shows two kinds of AlertDialog through one lazily created singleton. The message
 * dialog has a single OK button that dismisses it. The confirm dialog cannot be cancelled and runs
 * the listeners the caller supplies for its positive and neutral buttons.
 */
package com.common.common.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

public class DialogHelper{

    /**
     * The helper keeps no per-dialog state, so every caller can share this one instance.
     */
    private static DialogHelper instance;

    private DialogHelper(){
    }

    public static  DialogHelper getInstance(){
        if(instance==null) instance = new DialogHelper();
        return instance;
    }

    public void showMessageDialog(Context context,String title,String content){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set only when it is non-null and non-empty; otherwise the dialog has no
        // title text.
        if(title!=null&&title.length()>0)builder.setTitle(title);
        builder.setMessage(content);
        // 添加选择按钮并注册监听
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showConfirmDialog(Context context , String top, String content, String okButtonName,DialogInterface.OnClickListener okClick,DialogInterface.OnClickListener cancelDismiss){
        AlertDialog.Builder builder;
        // On API 21 and above the Material light alert theme is applied; older devices use the
        // context's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        if (!TextUtils.isEmpty(top)) {
            builder.setTitle(top); //设置标题
        }
        if (!TextUtils.isEmpty(content)) {
            builder.setMessage(content); //设置内容
        }
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through one
        // of its buttons.
        builder.setCancelable(false);
        //设置按钮选择
        if (!TextUtils.isEmpty(okButtonName) && okClick != null) {
            // The positive button appears only when both a label and a listener are given. The
            // neutral cancel button is always added, and AlertDialog still dismisses on its tap
            // even if cancelDismiss is null.
            builder.setPositiveButton(okButtonName, okClick);
        }
        builder.setNeutralButton("取消", cancelDismiss);
        builder.create().show();
    }

}
