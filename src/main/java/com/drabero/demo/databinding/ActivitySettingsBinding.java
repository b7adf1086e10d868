/*
 * Binds the activity_settings layout, a ScrollView holding buttons, two EditTexts, two Spinners, a
 * Switch and a LinearLayout container, to final fields. inflate produces the tree and always ends
 * in bind. bind looks up the nine views in a fixed order and builds the binding only if every one
 * is present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.drabero.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabero.demo.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTestGateway;

  @NonNull
  public final EditText etTestInterval;

  @NonNull
  public final EditText etThreshold;

  /**
   * Held as a LinearLayout; bind only checks that it exists, so any children it holds are not
   * bound here and must be reached through it.
   */
  @NonNull
  public final LinearLayout modelSwitchContainer;

  @NonNull
  public final Spinner spinnerCamera;

  @NonNull
  public final Spinner spinnerRecognizer;

  /**
   * Uses the platform android.widget.Switch, so the view with this id must be that class or a
   * subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final Switch switchLive;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView btnBack,
      @NonNull Button btnSave, @NonNull Button btnTestGateway, @NonNull EditText etTestInterval,
      @NonNull EditText etThreshold, @NonNull LinearLayout modelSwitchContainer,
      @NonNull Spinner spinnerCamera, @NonNull Spinner spinnerRecognizer,
      @NonNull Switch switchLive) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.btnTestGateway = btnTestGateway;
    this.etTestInterval = etTestInterval;
    this.etThreshold = etThreshold;
    this.modelSwitchContainer = modelSwitchContainer;
    this.spinnerCamera = spinnerCamera;
    this.spinnerRecognizer = spinnerRecognizer;
    this.switchLive = switchLive;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attaching: the returned root is detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; parent, when given, only provides layout
    // parameters, and must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // A null lookup breaks straight to the code after this block with id still set to that view's
    // id; lookups below it are skipped.
    missingId: {
      id = R.id.btnBack;
      // Searches rootView's children and below, not rootView; a rootView that is not a ViewGroup
      // makes this return null, so btnBack is reported.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTestGateway;
      Button btnTestGateway = ViewBindings.findChildViewById(rootView, id);
      if (btnTestGateway == null) {
        break missingId;
      }

      id = R.id.etTestInterval;
      EditText etTestInterval = ViewBindings.findChildViewById(rootView, id);
      if (etTestInterval == null) {
        break missingId;
      }

      id = R.id.etThreshold;
      EditText etThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etThreshold == null) {
        break missingId;
      }

      id = R.id.modelSwitchContainer;
      LinearLayout modelSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (modelSwitchContainer == null) {
        break missingId;
      }

      id = R.id.spinnerCamera;
      Spinner spinnerCamera = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCamera == null) {
        break missingId;
      }

      id = R.id.spinnerRecognizer;
      Spinner spinnerRecognizer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRecognizer == null) {
        break missingId;
      }

      id = R.id.switchLive;
      Switch switchLive = ViewBindings.findChildViewById(rootView, id);
      if (switchLive == null) {
        break missingId;
      }

      // All nine views were found; rootView must be a ScrollView or the cast throws
      // ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnSave, btnTestGateway,
          etTestInterval, etThreshold, modelSwitchContainer, spinnerCamera, spinnerRecognizer,
          switchLive);
    }
    // Example: a layout without etThreshold gets through btnBack, btnSave, btnTestGateway and
    // etTestInterval, breaks at etThreshold, and the message carries etThreshold's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
