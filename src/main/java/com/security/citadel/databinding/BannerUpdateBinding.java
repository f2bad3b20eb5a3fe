/*
 * Binds the update banner layout to typed fields for its download button, title text and changelog
 * text, all found under a card root. Both inflate overloads end in bind. bind looks up the three
 * children in a fixed order and either returns a complete binding or throws, naming the first view
 * it could not find.
 */
package com.security.citadel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cryosim.caldalia.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class BannerUpdateBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnDownloadUpdate;

  @NonNull
  public final TextView txtChangelog;

  @NonNull
  public final TextView txtUpdateTitle;

  private BannerUpdateBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnDownloadUpdate, @NonNull TextView txtChangelog,
      @NonNull TextView txtUpdateTitle) {
    this.rootView = rootView;
    this.btnDownloadUpdate = btnDownloadUpdate;
    this.txtChangelog = txtChangelog;
    this.txtUpdateTitle = txtUpdateTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so that the layout is not added twice; attaching happens below
    // only when asked for, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.banner_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerUpdateBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labeled block lets any failed lookup break out to the shared error path with id still
    // holding the missing view's id; on success the method returns from inside the block.
    missingId: {
      id = R.id.btnDownloadUpdate;
      MaterialButton btnDownloadUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadUpdate == null) {
        break missingId;
      }

      id = R.id.txtChangelog;
      TextView txtChangelog = ViewBindings.findChildViewById(rootView, id);
      if (txtChangelog == null) {
        break missingId;
      }

      id = R.id.txtUpdateTitle;
      TextView txtUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateTitle == null) {
        break missingId;
      }

      return new BannerUpdateBinding((MaterialCardView) rootView, btnDownloadUpdate, txtChangelog,
          txtUpdateTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows, for
    // example, the txtChangelog entry when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
