/*
 * Wraps the activity_main view tree, a ScrollView root with twelve required descendants held in
 * final fields. Both inflate overloads build the tree and pass it to bind, and a tree inflated
 * elsewhere can be passed to bind directly. bind builds the binding only when every lookup
 * succeeds, so a caller never sees a null field. Otherwise bind stops at the first absent id, in
 * lookup order, and throws a NullPointerException that names it.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top-level view of activity_main, returned by getRoot; bind casts its argument to ScrollView
   * only after every lookup has succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout activationManage;

  @NonNull
  public final LinearLayout cameraTypeBar;

  @NonNull
  public final LinearLayout faceDataManager;

  @NonNull
  public final LinearLayout faceEnroll;

  @NonNull
  public final LinearLayout faceSearch;

  @NonNull
  public final LinearLayout faceVerify;

  @NonNull
  public final LinearLayout livenessDetection;

  @NonNull
  public final LinearLayout navList;

  @NonNull
  public final LinearLayout paramsSetting;

  @NonNull
  public final LinearLayout titleBar;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final LinearLayout twoFaceVerify;

  /**
   * Private, so instances come only from bind, which calls this only once every lookup has
   * returned a non-null view.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout activationManage,
      @NonNull LinearLayout cameraTypeBar, @NonNull LinearLayout faceDataManager,
      @NonNull LinearLayout faceEnroll, @NonNull LinearLayout faceSearch,
      @NonNull LinearLayout faceVerify, @NonNull LinearLayout livenessDetection,
      @NonNull LinearLayout navList, @NonNull LinearLayout paramsSetting,
      @NonNull LinearLayout titleBar, @NonNull TextView tvStatus,
      @NonNull LinearLayout twoFaceVerify) {
    this.rootView = rootView;
    this.activationManage = activationManage;
    this.cameraTypeBar = cameraTypeBar;
    this.faceDataManager = faceDataManager;
    this.faceEnroll = faceEnroll;
    this.faceSearch = faceSearch;
    this.faceVerify = faceVerify;
    this.livenessDetection = livenessDetection;
    this.navList = navList;
    this.paramsSetting = paramsSetting;
    this.titleBar = titleBar;
    this.tvStatus = tvStatus;
    this.twoFaceVerify = twoFaceVerify;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root element's layout_ attributes have no container to resolve
    // against and the tree is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attaching is done by hand below, so parent only
    // supplies layout parameters here. When attachToParent is true, parent must be non-null,
    // otherwise addView is called on null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Each step assigns id before its lookup, so a null result breaks out with id naming exactly
    // the absent view, and the lookups after it never run.
    missingId: {
      id = R.id.activation_manage;
      // findChildViewById searches the children of rootView and their descendants, never rootView
      // itself; if rootView is not a ViewGroup, this first lookup returns null and
      // activation_manage is reported.
      LinearLayout activationManage = ViewBindings.findChildViewById(rootView, id);
      if (activationManage == null) {
        break missingId;
      }

      id = R.id.cameraTypeBar;
      LinearLayout cameraTypeBar = ViewBindings.findChildViewById(rootView, id);
      if (cameraTypeBar == null) {
        break missingId;
      }

      id = R.id.face_data_manager;
      LinearLayout faceDataManager = ViewBindings.findChildViewById(rootView, id);
      if (faceDataManager == null) {
        break missingId;
      }

      id = R.id.face_enroll;
      LinearLayout faceEnroll = ViewBindings.findChildViewById(rootView, id);
      if (faceEnroll == null) {
        break missingId;
      }

      id = R.id.face_search;
      LinearLayout faceSearch = ViewBindings.findChildViewById(rootView, id);
      if (faceSearch == null) {
        break missingId;
      }

      id = R.id.face_verify;
      LinearLayout faceVerify = ViewBindings.findChildViewById(rootView, id);
      if (faceVerify == null) {
        break missingId;
      }

      id = R.id.liveness_detection;
      LinearLayout livenessDetection = ViewBindings.findChildViewById(rootView, id);
      if (livenessDetection == null) {
        break missingId;
      }

      id = R.id.navList;
      LinearLayout navList = ViewBindings.findChildViewById(rootView, id);
      if (navList == null) {
        break missingId;
      }

      id = R.id.params_setting;
      LinearLayout paramsSetting = ViewBindings.findChildViewById(rootView, id);
      if (paramsSetting == null) {
        break missingId;
      }

      id = R.id.titleBar;
      LinearLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.two_face_verify;
      LinearLayout twoFaceVerify = ViewBindings.findChildViewById(rootView, id);
      if (twoFaceVerify == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast assumes the top view of the bound
      // tree is a ScrollView and throws ClassCastException otherwise.
      return new ActivityMainBinding((ScrollView) rootView, activationManage, cameraTypeBar,
          faceDataManager, faceEnroll, faceSearch, faceVerify, livenessDetection, navList,
          paramsSetting, titleBar, tvStatus, twoFaceVerify);
    }
    // Example: if face_search is absent, the five lookups before it succeed, its lookup returns
    // null, and getResourceName turns R.id.face_search into its full package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
