/*
 * Binds the liveness screen's layout to fourteen typed fields: the camera preview, face overlay,
 * preview image, liveness and quality texts, and control buttons. It mirrors the enrollment
 * binding but adds a liveness status label and has its own preview image id. inflate produces the
 * tree and delegates to bind, which must find every id or it throws. getRoot then yields the outer
 * FrameLayout.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;
import com.drabero.demo.ui.FaceOverlayView;

public final class ActivityLivenessBinding implements ViewBinding {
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
  public final ImageView imgLivenessPreview;

  @NonNull
  public final FaceOverlayView overlay;

  @NonNull
  public final PreviewView previewView;

  /**
   * This is a nested FrameLayout, not rootView itself: findChildViewById looks only among
   * descendants, so the layout must contain a child with this id.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvInfo;

  /**
   * Unlike the enrollment binding, this one requires a liveness status text; a layout that lacks
   * it fails bind even if every other view is present.
   */
  @NonNull
  public final TextView tvLivenessStatus;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvTitle;

  private ActivityLivenessBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button btnAngle, @NonNull TextView btnBack, @NonNull Button btnExtra,
      @NonNull Button btnMirror, @NonNull Button btnRes, @NonNull ImageView imgLivenessPreview,
      @NonNull FaceOverlayView overlay, @NonNull PreviewView previewView, @NonNull FrameLayout root,
      @NonNull TextView tvInfo, @NonNull TextView tvLivenessStatus, @NonNull TextView tvQuality,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAngle = btnAngle;
    this.btnBack = btnBack;
    this.btnExtra = btnExtra;
    this.btnMirror = btnMirror;
    this.btnRes = btnRes;
    this.imgLivenessPreview = imgLivenessPreview;
    this.overlay = overlay;
    this.previewView = previewView;
    this.root = root;
    this.tvInfo = tvInfo;
    this.tvLivenessStatus = tvLivenessStatus;
    this.tvQuality = tvQuality;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLivenessBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params derived from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLivenessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attach; attaching happens only through addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_liveness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivenessBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checks go in field-name order and stop at the first null, so a layout missing several views
    // reports only the earliest.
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

      id = R.id.imgLivenessPreview;
      ImageView imgLivenessPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgLivenessPreview == null) {
        break missingId;
      }

      id = R.id.overlay;
      // The element with this id must be a FaceOverlayView; a different view type fails the typed
      // assignment with ClassCastException, not the missing-view error.
      FaceOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      // The camera preview is only located here; connecting it to a camera is left to the caller.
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

      id = R.id.tvLivenessStatus;
      TextView tvLivenessStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLivenessStatus == null) {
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

      // Casts the top view to FrameLayout; a different root type throws ClassCastException instead
      // of the missing-id exception.
      return new ActivityLivenessBinding((FrameLayout) rootView, bottomBar, btnAngle, btnBack,
          btnExtra, btnMirror, btnRes, imgLivenessPreview, overlay, previewView, root, tvInfo,
          tvLivenessStatus, tvQuality, tvTitle);
    }
    // getResourceName turns the numeric id back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
