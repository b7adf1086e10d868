/*
 * Binds the activity_two_image layout, a LinearLayout holding two ImageViews, two pick labels, a
 * compare button, a back view and a result label, to final fields that are never null. inflate
 * creates the tree and passes it to bind. bind resolves the seven ids in order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;

public final class ActivityTwoImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnCompare;

  @NonNull
  public final ImageView imgA;

  @NonNull
  public final ImageView imgB;

  @NonNull
  public final TextView tvPickA;

  @NonNull
  public final TextView tvPickB;

  @NonNull
  public final TextView tvResult;

  /**
   * Private; only bind calls it, after all seven lookups returned non-null views.
   */
  private ActivityTwoImageBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull Button btnCompare, @NonNull ImageView imgA, @NonNull ImageView imgB,
      @NonNull TextView tvPickA, @NonNull TextView tvPickB, @NonNull TextView tvResult) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCompare = btnCompare;
    this.imgA = imgA;
    this.imgB = imgB;
    this.tvPickA = tvPickA;
    this.tvPickB = tvPickB;
    this.tvResult = tvResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwoImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTwoImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachToParent triggers addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_two_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTwoImageBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Every lookup sets id first, so a break leaves the absent view's id for the error below.
    missingId: {
      id = R.id.btnBack;
      // Only descendants of rootView are searched; a rootView that is not a ViewGroup makes this
      // return null, and btnBack gets reported.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCompare;
      Button btnCompare = ViewBindings.findChildViewById(rootView, id);
      if (btnCompare == null) {
        break missingId;
      }

      id = R.id.imgA;
      ImageView imgA = ViewBindings.findChildViewById(rootView, id);
      if (imgA == null) {
        break missingId;
      }

      id = R.id.imgB;
      ImageView imgB = ViewBindings.findChildViewById(rootView, id);
      if (imgB == null) {
        break missingId;
      }

      id = R.id.tvPickA;
      TextView tvPickA = ViewBindings.findChildViewById(rootView, id);
      if (tvPickA == null) {
        break missingId;
      }

      id = R.id.tvPickB;
      TextView tvPickB = ViewBindings.findChildViewById(rootView, id);
      if (tvPickB == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      // Cast assumes a LinearLayout top view and throws ClassCastException otherwise.
      return new ActivityTwoImageBinding((LinearLayout) rootView, btnBack, btnCompare, imgA, imgB,
          tvPickA, tvPickB, tvResult);
    }
    // Example: with tvPickB missing, btnBack through tvPickA succeed, id stays R.id.tvPickB, and
    // its full resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
