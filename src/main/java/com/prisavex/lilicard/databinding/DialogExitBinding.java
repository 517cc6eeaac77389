package com.prisavex.lilicard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.prisavex.lilicard.R;

/**
 * Dialog exit ViewBinding class for R.layout.dialog_exit
 * کلاس ViewBinding دیالوگ خروج برای R.layout.dialog_exit
 * 
 * This is the ViewBinding class for exit confirmation dialog, providing type-safe access to views
 * این کلاس ViewBinding برای دیالوگ تأیید خروج است که دسترسی ایمن به نوع به Views را فراهم می‌کند
 */
public final class DialogExitBinding implements ViewBinding {
  /** Root view of the layout, which is LinearLayout */
  @NonNull
  private final LinearLayout rootView;

  /** Exit button */
  @NonNull
  public final MaterialButton btnExit;

  /** Stay button */
  @NonNull
  public final MaterialButton btnStay;

  /** Exit confirmation message text */
  @NonNull
  public final TextView exitDialogMessage;

  /** Exit dialog title text */
  @NonNull
  public final TextView exitDialogTitle;

  /**
   * Private, so only bind creates instances, and every field is then non-null.
   */
  private DialogExitBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnExit,
      @NonNull MaterialButton btnStay, @NonNull TextView exitDialogMessage,
      @NonNull TextView exitDialogTitle) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnStay = btnStay;
    this.exitDialogMessage = exitDialogMessage;
    this.exitDialogTitle = exitDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate Exit dialog layout
   * فلت کردن layout دیالوگ خروج
   * 
   * @param inflater LayoutInflater object / شیء LayoutInflater
   * @return New DialogExitBinding instance / نمونه جدید DialogExitBinding
   */
  @NonNull
  public static DialogExitBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes get no parent to resolve against, so the
    // caller sets its own layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflate Exit dialog layout with parent view
   * فلت کردن layout دیالوگ خروج با ویو والد
   * 
   * @param inflater LayoutInflater object / شیء LayoutInflater
   * @param parent Parent ViewGroup / ViewGroup والد
   * @param attachToParent Whether to attach to parent / آیا به والد متصل شود
   * @return New DialogExitBinding instance / نمونه جدید DialogExitBinding
   */
  @NonNull
  public static DialogExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate without attaching so the returned view is always the layout's own root, which bind
    // needs. With attaching on, inflate would return the parent instead.
    View root = inflater.inflate(R.layout.dialog_exit, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind layout to ViewBinding object
   * اتصال layout به شیء ViewBinding
   * 
   * @param rootView Root view / ویو ریشه
   * @return DialogExitBinding instance / نمونه DialogExitBinding
   * @throws NullPointerException If required views not found / اگر Views مورد نیاز یافت نشوند
   */
  @NonNull
  public static DialogExitBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of that view when leaving the block.
    int id;
    // Any missing view breaks out of this block to the error path. The binding is only built when
    // all four lookups succeed.
    missingId: {
      id = R.id.btnExit;
      MaterialButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnStay;
      MaterialButton btnStay = ViewBindings.findChildViewById(rootView, id);
      if (btnStay == null) {
        break missingId;
      }

      id = R.id.exitDialogMessage;
      TextView exitDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (exitDialogMessage == null) {
        break missingId;
      }

      id = R.id.exitDialogTitle;
      TextView exitDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (exitDialogTitle == null) {
        break missingId;
      }

      // This cast assumes dialog_exit's root is a LinearLayout. Any other root type throws
      // ClassCastException.
      return new DialogExitBinding((LinearLayout) rootView, btnExit, btnStay, exitDialogMessage,
          exitDialogTitle);
    }
    // Turn the numeric id into its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
