/*
 * Binds the views of the activity_main layout to typed, final fields so callers can reach them
 * without repeated id lookups. The static inflate methods build the view tree from that layout and
 * hand its root to bind. bind looks up each required child by id in a fixed order and passes them
 * all to the private constructor. If any child is missing, bind stops at the first one and throws
 * with that id's resource name, so a partly filled binding is never returned. The object holds
 * only view references and keeps no state of its own.
 */
package com.security.citadel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cryosim.caldalia.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

/**
 * Implements ViewBinding, whose contract is getRoot; every other member is a direct reference into
 * the same inflated tree.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot with its concrete CoordinatorLayout type, which the
   * cast in bind guarantees.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field is final and set once by the constructor. Because bind throws before
   * construction when any lookup returns null, the non-null annotation holds for every instance.
   */
  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialButton btnBoostRam;

  @NonNull
  public final MaterialButton btnCheckCallFwd;

  @NonNull
  public final ImageView btnHelpVaultLock;

  @NonNull
  public final ImageView btnHelpWebShield;

  @NonNull
  public final MaterialButton btnScanFab;

  @NonNull
  public final MaterialCardView cardBatteryHero;

  @NonNull
  public final MaterialCardView cardClearCache;

  @NonNull
  public final LinearLayout cardDataGuard;

  @NonNull
  public final MaterialCardView cardManageApps;

  @NonNull
  public final LinearLayout cardWebShield;

  @NonNull
  public final ImageView imgShieldStatus;

  @NonNull
  public final TextView indicatorsDateText;

  @NonNull
  public final LinearLayout layoutBatteryDoctor;

  @NonNull
  public final LinearLayout layoutBatteryEstimates;

  @NonNull
  public final MaterialCardView layoutDataGuardSettings;

  @NonNull
  public final LinearLayout layoutInstalledApps;

  @NonNull
  public final LinearLayout layoutStartupApps;

  /**
   * These two are plain ProgressBar while scanProgress below is a CircularProgressIndicator. A
   * field's type must be the inflated view's class or a superclass of it, or the assignment in
   * bind fails with a ClassCastException.
   */
  @NonNull
  public final ProgressBar progressRam;

  @NonNull
  public final ProgressBar progressStorage;

  @NonNull
  public final LinearLayout resultsLayout;

  @NonNull
  public final CircularProgressIndicator scanProgress;

  @NonNull
  public final NestedScrollView scrollMain;

  @NonNull
  public final Slider sliderGuardMinutes;

  @NonNull
  public final MaterialCardView statusHeaderCard;

  @NonNull
  public final LinearLayout statusHeaderInner;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialSwitch switchDataGuard;

  @NonNull
  public final MaterialSwitch switchWebShield;

  @NonNull
  public final LinearLayout tabBattery;

  @NonNull
  public final LinearLayout tabBoost;

  @NonNull
  public final LinearLayout tabClean;

  @NonNull
  public final LinearLayout tabInfo;

  @NonNull
  public final LinearLayout tabProtect;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtBatteryLevel;

  @NonNull
  public final TextView txtBatteryStatus;

  @NonNull
  public final TextView txtBatteryTemp;

  @NonNull
  public final TextView txtCallFwdStatus;

  @NonNull
  public final TextView txtRamDetail;

  @NonNull
  public final TextView txtRamUsage;

  @NonNull
  public final TextView txtSecurityScore;

  @NonNull
  public final TextView txtSecuritySubtext;

  @NonNull
  public final TextView txtSliderValue;

  @NonNull
  public final TextView txtStorageFree;

  @NonNull
  public final TextView txtStorageSummary;

  @NonNull
  public final TextView txtStorageUsed;

  @NonNull
  public final TextView txtToolbarPoints;

  /**
   * Private, so bind is the only way to create an instance. The parameter order must match the
   * argument order at the end of bind. Many neighbouring parameters share a type, such as runs of
   * TextView and LinearLayout, so a swap would still compile and silently point fields at the
   * wrong views.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialButton btnBoostRam,
      @NonNull MaterialButton btnCheckCallFwd, @NonNull ImageView btnHelpVaultLock,
      @NonNull ImageView btnHelpWebShield, @NonNull MaterialButton btnScanFab,
      @NonNull MaterialCardView cardBatteryHero, @NonNull MaterialCardView cardClearCache,
      @NonNull LinearLayout cardDataGuard, @NonNull MaterialCardView cardManageApps,
      @NonNull LinearLayout cardWebShield, @NonNull ImageView imgShieldStatus,
      @NonNull TextView indicatorsDateText, @NonNull LinearLayout layoutBatteryDoctor,
      @NonNull LinearLayout layoutBatteryEstimates,
      @NonNull MaterialCardView layoutDataGuardSettings,
      @NonNull LinearLayout layoutInstalledApps, @NonNull LinearLayout layoutStartupApps,
      @NonNull ProgressBar progressRam, @NonNull ProgressBar progressStorage,
      @NonNull LinearLayout resultsLayout, @NonNull CircularProgressIndicator scanProgress,
      @NonNull NestedScrollView scrollMain, @NonNull Slider sliderGuardMinutes,
      @NonNull MaterialCardView statusHeaderCard, @NonNull LinearLayout statusHeaderInner,
      @NonNull TextView statusText, @NonNull MaterialSwitch switchDataGuard,
      @NonNull MaterialSwitch switchWebShield, @NonNull LinearLayout tabBattery,
      @NonNull LinearLayout tabBoost, @NonNull LinearLayout tabClean, @NonNull LinearLayout tabInfo,
      @NonNull LinearLayout tabProtect, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtBatteryLevel, @NonNull TextView txtBatteryStatus,
      @NonNull TextView txtBatteryTemp, @NonNull TextView txtCallFwdStatus,
      @NonNull TextView txtRamDetail, @NonNull TextView txtRamUsage,
      @NonNull TextView txtSecurityScore, @NonNull TextView txtSecuritySubtext,
      @NonNull TextView txtSliderValue, @NonNull TextView txtStorageFree,
      @NonNull TextView txtStorageSummary, @NonNull TextView txtStorageUsed,
      @NonNull TextView txtToolbarPoints) {
    // Plain field stores with no checks or copies here; they rely on bind having already rejected
    // any null lookup.
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnBoostRam = btnBoostRam;
    this.btnCheckCallFwd = btnCheckCallFwd;
    this.btnHelpVaultLock = btnHelpVaultLock;
    this.btnHelpWebShield = btnHelpWebShield;
    this.btnScanFab = btnScanFab;
    this.cardBatteryHero = cardBatteryHero;
    this.cardClearCache = cardClearCache;
    this.cardDataGuard = cardDataGuard;
    this.cardManageApps = cardManageApps;
    this.cardWebShield = cardWebShield;
    this.imgShieldStatus = imgShieldStatus;
    this.indicatorsDateText = indicatorsDateText;
    this.layoutBatteryDoctor = layoutBatteryDoctor;
    this.layoutBatteryEstimates = layoutBatteryEstimates;
    this.layoutDataGuardSettings = layoutDataGuardSettings;
    this.layoutInstalledApps = layoutInstalledApps;
    this.layoutStartupApps = layoutStartupApps;
    this.progressRam = progressRam;
    this.progressStorage = progressStorage;
    this.resultsLayout = resultsLayout;
    this.scanProgress = scanProgress;
    this.scrollMain = scrollMain;
    this.sliderGuardMinutes = sliderGuardMinutes;
    this.statusHeaderCard = statusHeaderCard;
    this.statusHeaderInner = statusHeaderInner;
    this.statusText = statusText;
    this.switchDataGuard = switchDataGuard;
    this.switchWebShield = switchWebShield;
    this.tabBattery = tabBattery;
    this.tabBoost = tabBoost;
    this.tabClean = tabClean;
    this.tabInfo = tabInfo;
    this.tabProtect = tabProtect;
    this.toolbar = toolbar;
    this.txtBatteryLevel = txtBatteryLevel;
    this.txtBatteryStatus = txtBatteryStatus;
    this.txtBatteryTemp = txtBatteryTemp;
    this.txtCallFwdStatus = txtCallFwdStatus;
    this.txtRamDetail = txtRamDetail;
    this.txtRamUsage = txtRamUsage;
    this.txtSecurityScore = txtSecurityScore;
    this.txtSecuritySubtext = txtSecuritySubtext;
    this.txtSliderValue = txtSliderValue;
    this.txtStorageFree = txtStorageFree;
    this.txtStorageSummary = txtStorageSummary;
    this.txtStorageUsed = txtStorageUsed;
    this.txtToolbarPoints = txtToolbarPoints;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same object bind received, which is the layout's top view and the one to display
    // or attach.
    return rootView;
  }

  /**
   * Convenience overload with no parent. The inflated root therefore gets no parent-derived layout
   * params and is not attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is used directly in addView.
   * When it is false, parent may be null and only supplies layout params during inflation.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that inflate returns the layout's own root rather than
    // parent. bind needs that root, so attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // addView appends the root as the last child of parent, keeping the layout params that inflate
    // generated from parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if a required view is missing the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, not only on views returned by inflate.
   * rootView must be a CoordinatorLayout, since the final step casts it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Labeled block: every failed lookup breaks out to the code after it, where id still holds the
    // id that failed. The success path returns from inside the block, so the code after it runs
    // only on failure.
    missingId: {
      id = R.id.appBarLayout;
      // findChildViewById searches the views under rootView and returns null when none has the id.
      // Its generic result is cast to the declared type at this assignment, so a view of another
      // class with this id throws ClassCastException instead of breaking out.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        // Breaking leaves the later locals unassigned. They are scoped to the block, so nothing
        // after it can reach them.
        break missingId;
      }

      // Lookups run in this fixed order and stop at the first null, so when several views are
      // missing only the earliest is named. For example, if btnBoostRam and toolbar are both
      // missing, appBarLayout is found, id becomes R.id.btnBoostRam, and that is the name
      // reported.
      id = R.id.btnBoostRam;
      MaterialButton btnBoostRam = ViewBindings.findChildViewById(rootView, id);
      if (btnBoostRam == null) {
        break missingId;
      }

      id = R.id.btnCheckCallFwd;
      MaterialButton btnCheckCallFwd = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckCallFwd == null) {
        break missingId;
      }

      id = R.id.btnHelpVaultLock;
      ImageView btnHelpVaultLock = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpVaultLock == null) {
        break missingId;
      }

      id = R.id.btnHelpWebShield;
      ImageView btnHelpWebShield = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpWebShield == null) {
        break missingId;
      }

      id = R.id.btnScanFab;
      MaterialButton btnScanFab = ViewBindings.findChildViewById(rootView, id);
      if (btnScanFab == null) {
        break missingId;
      }

      id = R.id.cardBatteryHero;
      MaterialCardView cardBatteryHero = ViewBindings.findChildViewById(rootView, id);
      if (cardBatteryHero == null) {
        break missingId;
      }

      id = R.id.cardClearCache;
      MaterialCardView cardClearCache = ViewBindings.findChildViewById(rootView, id);
      if (cardClearCache == null) {
        break missingId;
      }

      id = R.id.cardDataGuard;
      LinearLayout cardDataGuard = ViewBindings.findChildViewById(rootView, id);
      if (cardDataGuard == null) {
        break missingId;
      }

      id = R.id.cardManageApps;
      MaterialCardView cardManageApps = ViewBindings.findChildViewById(rootView, id);
      if (cardManageApps == null) {
        break missingId;
      }

      id = R.id.cardWebShield;
      LinearLayout cardWebShield = ViewBindings.findChildViewById(rootView, id);
      if (cardWebShield == null) {
        break missingId;
      }

      id = R.id.imgShieldStatus;
      ImageView imgShieldStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgShieldStatus == null) {
        break missingId;
      }

      id = R.id.indicatorsDateText;
      TextView indicatorsDateText = ViewBindings.findChildViewById(rootView, id);
      if (indicatorsDateText == null) {
        break missingId;
      }

      id = R.id.layoutBatteryDoctor;
      LinearLayout layoutBatteryDoctor = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatteryDoctor == null) {
        break missingId;
      }

      id = R.id.layoutBatteryEstimates;
      LinearLayout layoutBatteryEstimates = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatteryEstimates == null) {
        break missingId;
      }

      id = R.id.layoutDataGuardSettings;
      MaterialCardView layoutDataGuardSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutDataGuardSettings == null) {
        break missingId;
      }

      id = R.id.layoutInstalledApps;
      LinearLayout layoutInstalledApps = ViewBindings.findChildViewById(rootView, id);
      if (layoutInstalledApps == null) {
        break missingId;
      }

      id = R.id.layoutStartupApps;
      LinearLayout layoutStartupApps = ViewBindings.findChildViewById(rootView, id);
      if (layoutStartupApps == null) {
        break missingId;
      }

      id = R.id.progressRam;
      ProgressBar progressRam = ViewBindings.findChildViewById(rootView, id);
      if (progressRam == null) {
        break missingId;
      }

      id = R.id.progressStorage;
      ProgressBar progressStorage = ViewBindings.findChildViewById(rootView, id);
      if (progressStorage == null) {
        break missingId;
      }

      id = R.id.resultsLayout;
      LinearLayout resultsLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultsLayout == null) {
        break missingId;
      }

      id = R.id.scanProgress;
      CircularProgressIndicator scanProgress = ViewBindings.findChildViewById(rootView, id);
      if (scanProgress == null) {
        break missingId;
      }

      id = R.id.scrollMain;
      NestedScrollView scrollMain = ViewBindings.findChildViewById(rootView, id);
      if (scrollMain == null) {
        break missingId;
      }

      id = R.id.sliderGuardMinutes;
      Slider sliderGuardMinutes = ViewBindings.findChildViewById(rootView, id);
      if (sliderGuardMinutes == null) {
        break missingId;
      }

      id = R.id.statusHeaderCard;
      MaterialCardView statusHeaderCard = ViewBindings.findChildViewById(rootView, id);
      if (statusHeaderCard == null) {
        break missingId;
      }

      id = R.id.statusHeaderInner;
      LinearLayout statusHeaderInner = ViewBindings.findChildViewById(rootView, id);
      if (statusHeaderInner == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.switchDataGuard;
      MaterialSwitch switchDataGuard = ViewBindings.findChildViewById(rootView, id);
      if (switchDataGuard == null) {
        break missingId;
      }

      id = R.id.switchWebShield;
      MaterialSwitch switchWebShield = ViewBindings.findChildViewById(rootView, id);
      if (switchWebShield == null) {
        break missingId;
      }

      id = R.id.tabBattery;
      LinearLayout tabBattery = ViewBindings.findChildViewById(rootView, id);
      if (tabBattery == null) {
        break missingId;
      }

      id = R.id.tabBoost;
      LinearLayout tabBoost = ViewBindings.findChildViewById(rootView, id);
      if (tabBoost == null) {
        break missingId;
      }

      id = R.id.tabClean;
      LinearLayout tabClean = ViewBindings.findChildViewById(rootView, id);
      if (tabClean == null) {
        break missingId;
      }

      id = R.id.tabInfo;
      LinearLayout tabInfo = ViewBindings.findChildViewById(rootView, id);
      if (tabInfo == null) {
        break missingId;
      }

      id = R.id.tabProtect;
      LinearLayout tabProtect = ViewBindings.findChildViewById(rootView, id);
      if (tabProtect == null) {
        break missingId;
      }

      // The same toolbar id is also bound by the scan results layout. That works because each bind
      // searches only under the root it is given.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtBatteryLevel;
      TextView txtBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (txtBatteryLevel == null) {
        break missingId;
      }

      id = R.id.txtBatteryStatus;
      TextView txtBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtBatteryStatus == null) {
        break missingId;
      }

      id = R.id.txtBatteryTemp;
      TextView txtBatteryTemp = ViewBindings.findChildViewById(rootView, id);
      if (txtBatteryTemp == null) {
        break missingId;
      }

      id = R.id.txtCallFwdStatus;
      TextView txtCallFwdStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtCallFwdStatus == null) {
        break missingId;
      }

      id = R.id.txtRamDetail;
      TextView txtRamDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtRamDetail == null) {
        break missingId;
      }

      id = R.id.txtRamUsage;
      TextView txtRamUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtRamUsage == null) {
        break missingId;
      }

      id = R.id.txtSecurityScore;
      TextView txtSecurityScore = ViewBindings.findChildViewById(rootView, id);
      if (txtSecurityScore == null) {
        break missingId;
      }

      id = R.id.txtSecuritySubtext;
      TextView txtSecuritySubtext = ViewBindings.findChildViewById(rootView, id);
      if (txtSecuritySubtext == null) {
        break missingId;
      }

      id = R.id.txtSliderValue;
      TextView txtSliderValue = ViewBindings.findChildViewById(rootView, id);
      if (txtSliderValue == null) {
        break missingId;
      }

      id = R.id.txtStorageFree;
      TextView txtStorageFree = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageFree == null) {
        break missingId;
      }

      id = R.id.txtStorageSummary;
      TextView txtStorageSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageSummary == null) {
        break missingId;
      }

      id = R.id.txtStorageUsed;
      TextView txtStorageUsed = ViewBindings.findChildViewById(rootView, id);
      if (txtStorageUsed == null) {
        break missingId;
      }

      // Last lookup; once it passes, every local is non-null and the constructor call below can
      // run.
      id = R.id.txtToolbarPoints;
      TextView txtToolbarPoints = ViewBindings.findChildViewById(rootView, id);
      if (txtToolbarPoints == null) {
        break missingId;
      }

      // The only successful exit. The cast of rootView to CoordinatorLayout happens here, after
      // all lookups, so a root of another type fails with ClassCastException only once every child
      // has been found.
      return new ActivityMainBinding((CoordinatorLayout) rootView, appBarLayout, btnBoostRam,
          btnCheckCallFwd, btnHelpVaultLock, btnHelpWebShield, btnScanFab, cardBatteryHero,
          cardClearCache, cardDataGuard, cardManageApps, cardWebShield, imgShieldStatus,
          indicatorsDateText, layoutBatteryDoctor, layoutBatteryEstimates, layoutDataGuardSettings,
          layoutInstalledApps, layoutStartupApps, progressRam, progressStorage, resultsLayout,
          scanProgress, scrollMain, sliderGuardMinutes, statusHeaderCard, statusHeaderInner,
          statusText, switchDataGuard, switchWebShield, tabBattery, tabBoost, tabClean, tabInfo,
          tabProtect, toolbar, txtBatteryLevel, txtBatteryStatus, txtBatteryTemp, txtCallFwdStatus,
          txtRamDetail, txtRamUsage, txtSecurityScore, txtSecuritySubtext, txtSliderValue,
          txtStorageFree, txtStorageSummary, txtStorageUsed, txtToolbarPoints);
    }
    // getResourceName turns the int id into its package:type/entry form, so a missing toolbar is
    // reported by name rather than as a bare number. It throws Resources.NotFoundException if the
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a binding with unset
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
