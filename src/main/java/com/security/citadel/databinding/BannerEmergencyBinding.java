/*
 * Ties the emergency banner layout to a typed handle whose only view is its root card. inflate
 * builds the layout and bind wraps an existing view. bind only checks that the view is non-null
 * and then casts it, so a root that is not a MaterialCardView throws ClassCastException.
 */
package com.security.citadel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cryosim.caldalia.R;
import com.google.android.material.card.MaterialCardView;

public final class BannerEmergencyBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  private BannerEmergencyBinding(@NonNull MaterialCardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerEmergencyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerEmergencyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the caller's attach flag alone decides; with attachToParent true,
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.banner_emergency, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerEmergencyBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BannerEmergencyBinding((MaterialCardView) rootView);
  }
}
