/*
 * Binds the two-button dialog layout. Either inflate overload builds R.layout.custom_dialog_layout
 * and passes the root to bind. bind finds the buttons, message, inner root and title by id and
 * stores them along with the root. The root also serves as dialogContainer, so that field and
 * getRoot return the same FrameLayout. If any looked-up id is absent, bind throws an exception
 * naming it.
 */
package com.ellenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ellenex.app.R;

public final class CustomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnNo;

  @NonNull
  public final Button btnYes;

  /**
   * This is the same object as rootView. bind takes it from the root by a cast, not by an id
   * lookup.
   */
  @NonNull
  public final FrameLayout dialogContainer;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final LinearLayout dialogRoot;

  @NonNull
  public final TextView dialogTitle;

  private CustomDialogLayoutBinding(@NonNull FrameLayout rootView, @NonNull Button btnNo,
      @NonNull Button btnYes, @NonNull FrameLayout dialogContainer,
      @NonNull TextView dialogMessage, @NonNull LinearLayout dialogRoot,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.btnNo = btnNo;
    this.btnYes = btnYes;
    this.dialogContainer = dialogContainer;
    this.dialogMessage = dialogMessage;
    this.dialogRoot = dialogRoot;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the layout root as the returned view, with parent used only for layout
    // params. attachToParent true needs a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.custom_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomDialogLayoutBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id set, for the error below.
    int id;
    missingId: {
      id = R.id.btnNo;
      Button btnNo = ViewBindings.findChildViewById(rootView, id);
      if (btnNo == null) {
        break missingId;
      }

      id = R.id.btnYes;
      Button btnYes = ViewBindings.findChildViewById(rootView, id);
      if (btnYes == null) {
        break missingId;
      }

      // This step sets no id and cannot break. If the root is not a FrameLayout, the cast throws
      // ClassCastException instead of the missing-view error.
      FrameLayout dialogContainer = (FrameLayout) rootView;

      id = R.id.dialogMessage;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialogRoot;
      LinearLayout dialogRoot = ViewBindings.findChildViewById(rootView, id);
      if (dialogRoot == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      return new CustomDialogLayoutBinding((FrameLayout) rootView, btnNo, btnYes, dialogContainer,
          dialogMessage, dialogRoot, dialogTitle);
    }
    // Reached only by a break, when id holds the first absent view. For example, a missing
    // dialogTitle gives a message ending in ":id/dialogTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
