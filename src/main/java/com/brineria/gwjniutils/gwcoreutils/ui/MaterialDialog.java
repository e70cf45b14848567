/*
 * Builds a simple dialog in code: a vertical layout holding a title, a message and a row with a
 * negative and then a positive button, all padded by 16 dp. The constructor shows the dialog at
 * once, so the setters change a dialog that is already visible and return this for chaining. The
 * buttons do nothing until their setters run, and a click listener must call dismiss itself to
 * close the dialog.
 */
package com.brineria.gwjniutils.gwcoreutils.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and a positive and a negative button. It shows itself when
 * created; the setters fill it in.
 */
public class MaterialDialog {
    private final Dialog mDialog;
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public MaterialDialog(Activity activity) {
        // Converts 16 dp to pixels using the screen density: at a density of 2.0 this gives 32 px,
        // and the cast drops fractions, so 16 × 1.33 = 21.28 becomes 21 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);

        mTitleView = new TextView(activity);
        mTitleView.setTextSize(20);
        mMessageView = new TextView(activity);
        mMessageView.setPadding(0, padding, 0, padding);

        mNegativeButton = new Button(activity);
        mPositiveButton = new Button(activity);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The order of addView sets the order on screen, so the negative button comes first and
        // the positive button second.
        buttons.addView(mNegativeButton);
        buttons.addView(mPositiveButton);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(mTitleView);
        layout.addView(mMessageView);
        layout.addView(buttons);

        mDialog = new Dialog(activity);
        // Must come before setContentView, because Android throws when a window feature is
        // requested after the content is set.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        mDialog.show();
    }

    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MaterialDialog setTitle(int resId) {
        mTitleView.setText(resId);
        return this;
    }

    public MaterialDialog setMessage(int resId) {
        mMessageView.setText(resId);
        return this;
    }

    public MaterialDialog setPositiveButton(int resId, View.OnClickListener listener) {
        mPositiveButton.setText(resId);
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    public MaterialDialog setNegativeButton(int resId, View.OnClickListener listener) {
        mNegativeButton.setText(resId);
        mNegativeButton.setOnClickListener(listener);
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
