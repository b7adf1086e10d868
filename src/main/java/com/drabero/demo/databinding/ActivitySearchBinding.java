/*
 * Binds the activity_search layout to sixteen final fields: a camera PreviewView, a
 * FaceOverlayView, buttons, text views, an ImageView and an inner FrameLayout, all beneath a
 * FrameLayout root. Both inflate overloads create the tree and hand it to bind. bind resolves each
 * id in a fixed order and returns a fully populated binding only when all sixteen exist. Otherwise
 * it throws a NullPointerException naming the first absent id, so callers never see a null field,
 * and a tree inflated elsewhere can be passed straight to bind.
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

public final class ActivitySearchBinding implements ViewBinding {
  /**
   * Top-level view handed to bind; kept apart from the root field, which is a FrameLayout found
   * beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnAngle;

  /**
   * Declared as a TextView, not a Button, so callers get only TextView members through it.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnExtra;

  @NonNull
  public final Button btnMirror;

  @NonNull
  public final Button btnRes;

  @NonNull
  public final ImageView imgFacePreview;

  /**
   * Typed as the project's FaceOverlayView, so a view with id overlay of another class fails the
   * assignment in bind with a ClassCastException.
   */
  @NonNull
  public final FaceOverlayView overlay;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final LinearLayout rightPanel;

  /**
   * The lookup by R.id.root runs only among rootView's descendants, so this is never the object
   * getRoot returns, even though both are FrameLayouts.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView tvHitCount;

  @NonNull
  public final TextView tvHitInfo;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvKeypoints;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind is its only caller and supplies every view in the order the fields are declared.
   */
  private ActivitySearchBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button btnAngle, @NonNull TextView btnBack, @NonNull Button btnExtra,
      @NonNull Button btnMirror, @NonNull Button btnRes, @NonNull ImageView imgFacePreview,
      @NonNull FaceOverlayView overlay, @NonNull PreviewView previewView,
      @NonNull LinearLayout rightPanel, @NonNull FrameLayout root, @NonNull TextView tvHitCount,
      @NonNull TextView tvHitInfo, @NonNull TextView tvInfo, @NonNull TextView tvKeypoints,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAngle = btnAngle;
    this.btnBack = btnBack;
    this.btnExtra = btnExtra;
    this.btnMirror = btnMirror;
    this.btnRes = btnRes;
    this.imgFacePreview = imgFacePreview;
    this.overlay = overlay;
    this.previewView = previewView;
    this.rightPanel = rightPanel;
    this.root = root;
    this.tvHitCount = tvHitCount;
    this.tvHitInfo = tvHitInfo;
    this.tvInfo = tvInfo;
    this.tvKeypoints = tvKeypoints;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with no parent to take layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here and attaching happens after inflation, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Lookups run in the order written; the first null one decides which id is reported, even if
    // several views are absent.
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

      id = R.id.imgFacePreview;
      ImageView imgFacePreview = ViewBindings.findChildViewById(rootView, id);
      if (imgFacePreview == null) {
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

      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.root;
      // Must be a descendant with id root: findChildViewById never matches rootView itself, so an
      // id of root set only on the top element leaves this null and binding fails here.
      FrameLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.tvHitCount;
      TextView tvHitCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHitCount == null) {
        break missingId;
      }

      id = R.id.tvHitInfo;
      TextView tvHitInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvHitInfo == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvKeypoints;
      TextView tvKeypoints = ViewBindings.findChildViewById(rootView, id);
      if (tvKeypoints == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached with all sixteen views non-null; casting rootView to FrameLayout throws
      // ClassCastException if the tree's top view is another type.
      return new ActivitySearchBinding((FrameLayout) rootView, bottomBar, btnAngle, btnBack,
          btnExtra, btnMirror, btnRes, imgFacePreview, overlay, previewView, rightPanel, root,
          tvHitCount, tvHitInfo, tvInfo, tvKeypoints, tvTitle);
    }
    // Example: if both tvInfo and tvTitle are absent, the break happens at tvInfo, so only
    // tvInfo's full resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
