/*
 * Binds the enrollment screen's layout to fourteen typed child references covering the camera
 * preview, face overlay, status texts and control buttons. Callers inflate or bind once, then use
 * the public fields directly. bind walks every required id in a fixed order and throws on the
 * first one absent, so a binding that is returned has every field non-null. getRoot returns the
 * outer FrameLayout that the caller places on screen.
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

public final class ActivityEnrollBinding implements ViewBinding {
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
  public final ImageView imgEnrollPreview;

  /**
   * Declared as the app's own FaceOverlayView, so the layout element with this id must be that
   * class or a subclass, or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FaceOverlayView overlay;

  @NonNull
  public final PreviewView previewView;

  /**
   * This is a separate view from rootView: it is found by findChildViewById, which searches only
   * below rootView, so the layout needs a nested FrameLayout carrying this id.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvPoseGuide;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvTitle;

  private ActivityEnrollBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button btnAngle, @NonNull TextView btnBack, @NonNull Button btnExtra,
      @NonNull Button btnMirror, @NonNull Button btnRes, @NonNull ImageView imgEnrollPreview,
      @NonNull FaceOverlayView overlay, @NonNull PreviewView previewView, @NonNull FrameLayout root,
      @NonNull TextView tvInfo, @NonNull TextView tvPoseGuide, @NonNull TextView tvQuality,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAngle = btnAngle;
    this.btnBack = btnBack;
    this.btnExtra = btnExtra;
    this.btnMirror = btnMirror;
    this.btnRes = btnRes;
    this.imgEnrollPreview = imgEnrollPreview;
    this.overlay = overlay;
    this.previewView = previewView;
    this.root = root;
    this.tvInfo = tvInfo;
    this.tvPoseGuide = tvPoseGuide;
    this.tvQuality = tvQuality;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the returned root carries no layout params
    // derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater build layout params from it.
    // The explicit addView then does the attach, and it throws if attachToParent is true while
    // parent is null.
    View root = inflater.inflate(R.layout.activity_enroll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnrollBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in field-name order; the first required view that is absent decides the reported
    // id, and the ones after it are not checked.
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

      id = R.id.imgEnrollPreview;
      ImageView imgEnrollPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgEnrollPreview == null) {
        break missingId;
      }

      id = R.id.overlay;
      FaceOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      // The camera preview view is only located here; nothing in the binding connects it to a
      // camera.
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

      id = R.id.tvPoseGuide;
      TextView tvPoseGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvPoseGuide == null) {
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

      // The top view is cast to FrameLayout, so a layout whose root is another type throws
      // ClassCastException rather than the missing-view error.
      return new ActivityEnrollBinding((FrameLayout) rootView, bottomBar, btnAngle, btnBack,
          btnExtra, btnMirror, btnRes, imgEnrollPreview, overlay, previewView, root, tvInfo,
          tvPoseGuide, tvQuality, tvTitle);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
