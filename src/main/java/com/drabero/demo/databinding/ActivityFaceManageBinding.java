/*
 * Holds typed references to the face-management screen's views: a RecyclerView of faces, a count
 * label, a back control and three action buttons. inflate builds the tree and passes it to bind.
 * bind resolves each required child and either returns a complete binding or throws, naming the
 * first absent id.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;

public final class ActivityFaceManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddFace;

  /**
   * Typed as TextView rather than Button, so the layout element with this id only needs to be some
   * TextView, and a Button also fits.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnCloudSync;

  @NonNull
  public final Button btnRefresh;

  /**
   * The binding only locates the list; it sets no adapter or layout manager, so the caller must
   * attach both before any rows are laid out.
   */
  @NonNull
  public final RecyclerView rvFaces;

  @NonNull
  public final TextView tvCount;

  private ActivityFaceManageBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddFace,
      @NonNull TextView btnBack, @NonNull Button btnCloudSync, @NonNull Button btnRefresh,
      @NonNull RecyclerView rvFaces, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.btnAddFace = btnAddFace;
    this.btnBack = btnBack;
    this.btnCloudSync = btnCloudSync;
    this.btnRefresh = btnRefresh;
    this.rvFaces = rvFaces;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params. With attachToParent true and a null parent, the
    // addView below throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_face_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceManageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Each lookup sets id before it searches, so at a break id names exactly the view that failed.
    missingId: {
      id = R.id.btnAddFace;
      Button btnAddFace = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFace == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCloudSync;
      Button btnCloudSync = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudSync == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.rvFaces;
      RecyclerView rvFaces = ViewBindings.findChildViewById(rootView, id);
      if (rvFaces == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must be a LinearLayout or this cast
      // throws.
      return new ActivityFaceManageBinding((LinearLayout) rootView, btnAddFace, btnBack,
          btnCloudSync, btnRefresh, rvFaces, tvCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
