/*
 * Binds the activation-manage layout's five child views to typed fields, so callers need no
 * per-view lookups. Both inflate overloads build the view tree and hand it to bind. bind looks up
 * every required child and fails with the resource name of the first one that is absent. Otherwise
 * it returns a binding whose getRoot gives the top LinearLayout.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;

public final class ActivityActivationManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnVerify;

  @NonNull
  public final EditText etNewCode;

  @NonNull
  public final TextView tvCurrentCode;

  private ActivityActivationManageBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull Button btnClear, @NonNull Button btnVerify, @NonNull EditText etNewCode,
      @NonNull TextView tvCurrentCode) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnVerify = btnVerify;
    this.etNewCode = etNewCode;
    this.tvCurrentCode = tvCurrentCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationManageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root gets no layout params from a parent, and the caller
    // must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from the parent
    // without attaching it. The attach is done by hand below, and attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_activation_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationManageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      Button btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.etNewCode;
      EditText etNewCode = ViewBindings.findChildViewById(rootView, id);
      if (etNewCode == null) {
        break missingId;
      }

      id = R.id.tvCurrentCode;
      TextView tvCurrentCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentCode == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityActivationManageBinding((LinearLayout) rootView, btnBack, btnClear,
          btnVerify, etNewCode, tvCurrentCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent id in the check order is named, even if several views are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
