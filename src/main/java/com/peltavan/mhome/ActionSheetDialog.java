/*
 * Builds a dialog anchored to the bottom of the screen that lists text rows: a hidden title row
 * first, caller-added items in the middle and a cancel row always last. builder() must be called
 * before any other method, because it creates the layout and the Dialog that setTitle,
 * addSheetItem, setCancelable and show all use. Each added item gets a 1-based number that is
 * passed to its listener on click, and then the dialog closes. The setters return this so that
 * calls can be chained.
 */
package com.peltavan.mhome;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 从屏幕底部弹出的选项列表, 选项从1开始编号
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout layoutContent;
    private TextView txtTitle;
    /**
     * Counts the items added so far; it is incremented before use, so the first item gets 1.
     */
    private int itemCount = 0;

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        layoutContent = new LinearLayout(context);
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        layoutContent.setBackgroundColor(Color.WHITE);
        // The title row is created hidden at index 0, so it takes no space until setTitle makes it
        // visible.
        txtTitle = newItem("", Color.GRAY);
        txtTitle.setVisibility(View.GONE);
        layoutContent.addView(txtTitle);

        TextView txtCancel = newItem("取消", Color.BLACK);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned further down in builder(); clicks can only arrive after
                // builder() returns, so the field is set by then.
                dialog.dismiss();
            }
        });
        layoutContent.addView(txtCancel);

        dialog = new Dialog(context);
        dialog.setContentView(layoutContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
        // The pre-increment gives 1 on the first call and 2 on the second; the final copy lets
        // each listener keep its own number.
        final int which = ++itemCount;
        // A null color falls back to Blue.
        TextView item = newItem(strItem, Color.parseColor((color == null ? SheetItemColor.Blue : color).color));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(which);
                }
                // Dismisses after the listener runs, and also when no listener was given.
                dialog.dismiss();
            }
        });
        //插在"取消"之前
        layoutContent.addView(item, layoutContent.getChildCount() - 1);
        return this;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Shared styling for every row: size 18 in the default scaled-pixel unit and 30 px of vertical
     * padding.
     */
    private TextView newItem(String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 30, 0, 30);
        return tv;
    }
}
