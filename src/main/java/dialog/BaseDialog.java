/*
 * Dialog base whose onCreate applies the shared window setup once, before any subclass content is
 * added.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * SDK 弹窗基类：无标题、透明背景、不可点击外部/返回键关闭。
 * 子类在 super.onCreate 之后 setContentView。
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature 必须在子类 setContentView 之前
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With cancelling off, the dialog closes only when code calls dismiss or hide.
        setCancelable(false);
    }
}
