/*
 * Binds one finding card layout to typed fields for its app details, severity display, capability
 * chips and five action buttons. Every child is looked up by id inside a labeled block, the first
 * missing one breaks out to an error that names it, and only a complete set yields a binding. The
 * root card is exposed twice, through getRoot and as cardFinding.
 */
package com.security.citadel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cryosim.caldalia.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

public final class ItemFindingBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * All five buttons are required; a layout that lacks any one of them cannot be bound.
   */
  @NonNull
  public final MaterialButton btnAccessibility;

  @NonNull
  public final MaterialButton btnAppInfo;

  @NonNull
  public final MaterialButton btnDisableBackground;

  @NonNull
  public final MaterialButton btnUninstall;

  @NonNull
  public final MaterialButton btnXray;

  /**
   * The same object as rootView rather than a child; bind fills it by casting the root instead of
   * by an id lookup.
   */
  @NonNull
  public final MaterialCardView cardFinding;

  @NonNull
  public final ChipGroup chipGroupCapabilities;

  @NonNull
  public final ImageView imgAppIcon;

  @NonNull
  public final TextView txtAppLabel;

  @NonNull
  public final TextView txtAppTypeBadge;

  @NonNull
  public final TextView txtPackageName;

  @NonNull
  public final TextView txtReasons;

  @NonNull
  public final TextView txtSeverity;

  @NonNull
  public final TextView txtVersionInfo;

  /**
   * Typed as a plain View, so the layout may use any view class for the severity bar.
   */
  @NonNull
  public final View viewSeverityBar;

  /**
   * Takes sixteen views in field order. Only bind calls it, so the argument order here must match
   * the order used there.
   */
  private ItemFindingBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAccessibility, @NonNull MaterialButton btnAppInfo,
      @NonNull MaterialButton btnDisableBackground, @NonNull MaterialButton btnUninstall,
      @NonNull MaterialButton btnXray, @NonNull MaterialCardView cardFinding,
      @NonNull ChipGroup chipGroupCapabilities, @NonNull ImageView imgAppIcon,
      @NonNull TextView txtAppLabel, @NonNull TextView txtAppTypeBadge,
      @NonNull TextView txtPackageName, @NonNull TextView txtReasons, @NonNull TextView txtSeverity,
      @NonNull TextView txtVersionInfo, @NonNull View viewSeverityBar) {
    this.rootView = rootView;
    this.btnAccessibility = btnAccessibility;
    this.btnAppInfo = btnAppInfo;
    this.btnDisableBackground = btnDisableBackground;
    this.btnUninstall = btnUninstall;
    this.btnXray = btnXray;
    this.cardFinding = cardFinding;
    this.chipGroupCapabilities = chipGroupCapabilities;
    this.imgAppIcon = imgAppIcon;
    this.txtAppLabel = txtAppLabel;
    this.txtAppTypeBadge = txtAppTypeBadge;
    this.txtPackageName = txtPackageName;
    this.txtReasons = txtReasons;
    this.txtSeverity = txtSeverity;
    this.txtVersionInfo = txtVersionInfo;
    this.viewSeverityBar = viewSeverityBar;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFindingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout parameters from, so the root's
    // layout attributes are ignored until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create matching layout parameters, while false keeps it
    // from attaching. The explicit addView below attaches only when asked, and then parent must
    // not be null.
    View root = inflater.inflate(R.layout.item_finding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFindingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first null, so when several views are missing
    // only the first of them is reported.
    missingId: {
      id = R.id.btnAccessibility;
      MaterialButton btnAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessibility == null) {
        break missingId;
      }

      id = R.id.btnAppInfo;
      MaterialButton btnAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnAppInfo == null) {
        break missingId;
      }

      id = R.id.btnDisableBackground;
      MaterialButton btnDisableBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnDisableBackground == null) {
        break missingId;
      }

      id = R.id.btnUninstall;
      MaterialButton btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.btnXray;
      MaterialButton btnXray = ViewBindings.findChildViewById(rootView, id);
      if (btnXray == null) {
        break missingId;
      }

      // No id is recorded here because this cast cannot miss a view; if rootView is not a
      // MaterialCardView it throws ClassCastException instead of the missing-view error.
      MaterialCardView cardFinding = (MaterialCardView) rootView;

      id = R.id.chipGroupCapabilities;
      ChipGroup chipGroupCapabilities = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCapabilities == null) {
        break missingId;
      }

      id = R.id.imgAppIcon;
      ImageView imgAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgAppIcon == null) {
        break missingId;
      }

      id = R.id.txtAppLabel;
      TextView txtAppLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtAppLabel == null) {
        break missingId;
      }

      id = R.id.txtAppTypeBadge;
      TextView txtAppTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (txtAppTypeBadge == null) {
        break missingId;
      }

      id = R.id.txtPackageName;
      TextView txtPackageName = ViewBindings.findChildViewById(rootView, id);
      if (txtPackageName == null) {
        break missingId;
      }

      id = R.id.txtReasons;
      TextView txtReasons = ViewBindings.findChildViewById(rootView, id);
      if (txtReasons == null) {
        break missingId;
      }

      id = R.id.txtSeverity;
      TextView txtSeverity = ViewBindings.findChildViewById(rootView, id);
      if (txtSeverity == null) {
        break missingId;
      }

      id = R.id.txtVersionInfo;
      TextView txtVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtVersionInfo == null) {
        break missingId;
      }

      id = R.id.viewSeverityBar;
      View viewSeverityBar = ViewBindings.findChildViewById(rootView, id);
      if (viewSeverityBar == null) {
        break missingId;
      }

      // rootView and cardFinding receive the same card, so code may use either one.
      return new ItemFindingBinding((MaterialCardView) rootView, btnAccessibility, btnAppInfo,
          btnDisableBackground, btnUninstall, btnXray, cardFinding, chipGroupCapabilities, imgAppIcon,
          txtAppLabel, txtAppTypeBadge, txtPackageName, txtReasons, txtSeverity, txtVersionInfo,
          viewSeverityBar);
    }
    // For example, a layout that lacks txtReasons reaches this point with id still set to
    // R.id.txtReasons, and the message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
