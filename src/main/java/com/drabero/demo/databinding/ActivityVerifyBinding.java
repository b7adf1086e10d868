/*
 * Wraps the inflated activity_verify layout and holds typed references to the child views the
 * verify screen uses. Both inflate overloads inflate the layout and pass the resulting root to
 * bind. bind looks up every required child by id and builds the binding only when all of them are
 * found. If any lookup fails it throws instead, naming the first missing id, so a successfully
 * built instance never holds a null view.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;
import com.drabero.demo.ui.FaceOverlayView;

public final class ActivityVerifyBinding implements ViewBinding {
  /**
   * This is the exact view handed to bind, cast to FrameLayout, and it is what getRoot returns. It
   * is distinct from the root field below, which bind finds separately as a child with the id
   * root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnAngle;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnExtra;

  @NonNull
  public final Button btnMirror;

  @NonNull
  public final Button btnRes;

  @NonNull
  public final FaceOverlayView overlay;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, and only after every lookup has returned a non-null
   * view.
   */
  private ActivityVerifyBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button btnAngle, @NonNull TextView btnBack, @NonNull Button btnExtra,
      @NonNull Button btnMirror, @NonNull Button btnRes, @NonNull FaceOverlayView overlay,
      @NonNull PreviewView previewView, @NonNull FrameLayout root, @NonNull TextView tvInfo,
      @NonNull TextView tvQuality, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAngle = btnAngle;
    this.btnBack = btnBack;
    this.btnExtra = btnExtra;
    this.btnMirror = btnMirror;
    this.btnRes = btnRes;
    this.overlay = overlay;
    this.previewView = previewView;
    this.root = root;
    this.tvInfo = tvInfo;
    this.tvQuality = tvQuality;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching means the inflated root gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, because inflating with attach set to
    // true returns the parent rather than the layout root. The parent is still passed so the
    // root's layout params are generated from it.
    View root = inflater.inflate(R.layout.activity_verify, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes the id before its lookup. A break out of this block therefore leaves id
    // holding the first missing view, checked in the order written here. Later ids are never
    // checked once one is missing.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAngle;
      Button btnAngle = ViewBindings.findChildViewById(rootView, id);
      if (btnAngle == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnExtra;
      Button btnExtra = ViewBindings.findChildViewById(rootView, id);
      if (btnExtra == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      Button btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnRes;
      Button btnRes = ViewBindings.findChildViewById(rootView, id);
      if (btnRes == null) {
        break missingId;
      }

      id = R.id.overlay;
      FaceOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.root;
      FrameLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvQuality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must be a FrameLayout. This cast runs only after all lookups succeed, so a wrong
      // root type surfaces as a cast failure, not as a missing id.
      return new ActivityVerifyBinding((FrameLayout) rootView, bottomBar, btnAngle, btnBack,
          btnExtra, btnMirror, btnRes, overlay, previewView, root, tvInfo, tvQuality, tvTitle);
    }
    // This point is reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
