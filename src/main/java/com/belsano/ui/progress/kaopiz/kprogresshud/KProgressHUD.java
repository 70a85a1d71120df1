package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsano.manifest.R;

/**
 * Progress dialog: a rounded box holding the view of the chosen style, a label and a details
 * label. The short names are: a(float) dim amount, a(int) max progress, a(boolean) cancellable,
 * a(String) details label, b(String) label, b(int) progress, c() show, a() dismiss.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE, ANNULAR_DETERMINATE, BAR_DETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout indicatorFrame;
    private final TextView labelView;
    private final TextView detailsView;
    private ProgressDrawing progressDrawing;

    private KProgressHUD(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);

        BackgroundLayout background = new BackgroundLayout(context);
        background.setOrientation(LinearLayout.VERTICAL);
        background.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dpToPx(16, context);
        background.setPadding(padding, padding, padding, padding);
        // setColor first: setCornerRadius redraws with the colour set before it.
        background.setColor(ContextCompat.getColor(context, R.color.nb_kprogresshud_default_color));
        background.setCornerRadius(10);

        indicatorFrame = new FrameLayout(context);
        background.addView(indicatorFrame);
        labelView = newLabel(background, 16);
        detailsView = newLabel(background, 12);
        dialog.setContentView(background);
    }

    private TextView newLabel(LinearLayout parent, int textSizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(textSizeSp);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, DensityUtil.dpToPx(8, context), 0, 0);
        textView.setVisibility(View.GONE);
        parent.addView(textView);
        return textView;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        View view;
        switch (style) {
            case PIE_DETERMINATE:
                view = new FilledPieProgressView(context);
                break;
            case ANNULAR_DETERMINATE:
                view = new PieProgressView(context);
                break;
            case BAR_DETERMINATE:
                view = new BarProgressView(context);
                break;
            default:
                view = new SpinnerImageView(context);
                break;
        }
        progressDrawing = view instanceof ProgressDrawing ? (ProgressDrawing) view : null;
        indicatorFrame.removeAllViews();
        indicatorFrame.addView(view);
        return this;
    }

    /** Dim amount behind the dialog, 0 (none) to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    /** Max progress of a determinate style. */
    public KProgressHUD setMaxProgress(int maxProgress) {
        if (progressDrawing != null) {
            progressDrawing.setMaxProgress(maxProgress);
        }
        return this;
    }

    /** Whether back and a touch outside close the dialog. */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Details label, under the label. */
    public KProgressHUD setDetailsLabel(String detailsLabel) {
        setText(detailsView, detailsLabel);
        return this;
    }

    /** Label, under the progress view. */
    public KProgressHUD setLabel(String label) {
        setText(labelView, label);
        return this;
    }

    /** Progress of a determinate style. */
    public KProgressHUD setProgress(int progress) {
        if (progressDrawing != null) {
            progressDrawing.setProgress(progress);
        }
        return this;
    }

    /** Shows the dialog. */
    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    /** Dismisses the dialog. */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
