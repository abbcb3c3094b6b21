/*
 * Binds the subscription dialog layout. Either inflate overload builds
 * R.layout.subscription_dialog_layout, and bind then looks up the two buttons, the message, the
 * inner root and the title beneath that root. The root itself is stored twice, as rootView and as
 * subdialogContainer. Views are checked in field order, and the first absent one makes bind throw
 * with its id name, so no partial binding is ever returned.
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

public final class SubscriptionDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSubExitApp;

  @NonNull
  public final Button btnSubscribe;

  /**
   * This is the root view itself rather than a child found by id, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout subdialogContainer;

  @NonNull
  public final TextView subdialogMessage;

  @NonNull
  public final LinearLayout subdialogRoot;

  @NonNull
  public final TextView subdialogTitle;

  private SubscriptionDialogLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnSubExitApp, @NonNull Button btnSubscribe,
      @NonNull FrameLayout subdialogContainer, @NonNull TextView subdialogMessage,
      @NonNull LinearLayout subdialogRoot, @NonNull TextView subdialogTitle) {
    this.rootView = rootView;
    this.btnSubExitApp = btnSubExitApp;
    this.btnSubscribe = btnSubscribe;
    this.subdialogContainer = subdialogContainer;
    this.subdialogMessage = subdialogMessage;
    this.subdialogRoot = subdialogRoot;
    this.subdialogTitle = subdialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubscriptionDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubscriptionDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root. Attaching, when asked,
    // happens through addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.subscription_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubscriptionDialogLayoutBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id set, for the error below.
    int id;
    // Every lookup records its id first, so a break leaves id naming the view that was not found.
    // If btnSubscribe is missing, for instance, btnSubExitApp has already passed and the error
    // names btnSubscribe.
    missingId: {
      id = R.id.btnSubExitApp;
      Button btnSubExitApp = ViewBindings.findChildViewById(rootView, id);
      if (btnSubExitApp == null) {
        break missingId;
      }

      id = R.id.btnSubscribe;
      Button btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      // This step has no id and cannot break. If the root is not a FrameLayout, the cast throws
      // ClassCastException instead of the missing-view error.
      FrameLayout subdialogContainer = (FrameLayout) rootView;

      id = R.id.subdialogMessage;
      TextView subdialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (subdialogMessage == null) {
        break missingId;
      }

      id = R.id.subdialogRoot;
      LinearLayout subdialogRoot = ViewBindings.findChildViewById(rootView, id);
      if (subdialogRoot == null) {
        break missingId;
      }

      id = R.id.subdialogTitle;
      TextView subdialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (subdialogTitle == null) {
        break missingId;
      }

      return new SubscriptionDialogLayoutBinding((FrameLayout) rootView, btnSubExitApp, btnSubscribe,
          subdialogContainer, subdialogMessage, subdialogRoot, subdialogTitle);
    }
    // Runs only after a break. getResourceName turns the stored int id into text such as
    // "<package>:id/subdialogTitle" for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
