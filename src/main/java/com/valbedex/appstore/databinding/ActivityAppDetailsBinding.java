/*
 * Binds the app details layout to typed fields, so callers reach its twenty-seven child views
 * without their own id lookups. inflate turns the layout resource into a tree and always hands it
 * to bind, and bind can also be called on a tree inflated elsewhere. bind looks up each required
 * view in a fixed order. It either returns a holder with all of them or throws on the first one it
 * cannot find, so a holder never has a null field. Nothing here changes the views; setting text,
 * listeners or visibility is left to whoever holds the binding.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.valbedex.appstore.R;

public final class ActivityAppDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a CoordinatorLayout, the type
   * bind casts the layout's root to.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public view field is final and set once by the constructor called from bind, so each
   * refers to the view found at bind time for the life of this holder.
   */
  @NonNull
  public final TextView appAgeRatingBadge;

  @NonNull
  public final LinearLayout appBadgesContainer;

  @NonNull
  public final TextView appDescription;

  @NonNull
  public final LinearLayout appDetailHeader;

  @NonNull
  public final TextView appDetailTitle;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appPrivacyPolicy;

  @NonNull
  public final TextView appPublisher;

  @NonNull
  public final RatingBar appRatingBar;

  @NonNull
  public final LinearLayout appRatingContainer;

  @NonNull
  public final TextView appRatingText;

  @NonNull
  public final TextView appSizeBadge;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCancelDownload;

  @NonNull
  public final MaterialButton btnInstall;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final Button btnSubmitReview;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final LinearLayout downloadProgressContainer;

  @NonNull
  public final TextView downloadProgressText;

  @NonNull
  public final EditText reviewCommentInput;

  @NonNull
  public final RatingBar reviewRatingInput;

  @NonNull
  public final RecyclerView reviewsRecycler;

  @NonNull
  public final RecyclerView screenshotsRecycler;

  @NonNull
  public final TextView screenshotsTitle;

  /**
   * Private, so that bind is the only way in; bind has already checked every argument for null,
   * and the constructor stores them without further checks.
   */
  private ActivityAppDetailsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView appAgeRatingBadge, @NonNull LinearLayout appBadgesContainer,
      @NonNull TextView appDescription, @NonNull LinearLayout appDetailHeader,
      @NonNull TextView appDetailTitle, @NonNull ImageView appIcon, @NonNull TextView appName,
      @NonNull TextView appPrivacyPolicy, @NonNull TextView appPublisher,
      @NonNull RatingBar appRatingBar, @NonNull LinearLayout appRatingContainer,
      @NonNull TextView appRatingText, @NonNull TextView appSizeBadge,
      @NonNull TextView appVersion, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCancelDownload, @NonNull MaterialButton btnInstall,
      @NonNull ImageButton btnMore, @NonNull Button btnSubmitReview,
      @NonNull ProgressBar downloadProgress, @NonNull LinearLayout downloadProgressContainer,
      @NonNull TextView downloadProgressText, @NonNull EditText reviewCommentInput,
      @NonNull RatingBar reviewRatingInput, @NonNull RecyclerView reviewsRecycler,
      @NonNull RecyclerView screenshotsRecycler, @NonNull TextView screenshotsTitle) {
    this.rootView = rootView;
    this.appAgeRatingBadge = appAgeRatingBadge;
    this.appBadgesContainer = appBadgesContainer;
    this.appDescription = appDescription;
    this.appDetailHeader = appDetailHeader;
    this.appDetailTitle = appDetailTitle;
    this.appIcon = appIcon;
    this.appName = appName;
    this.appPrivacyPolicy = appPrivacyPolicy;
    this.appPublisher = appPublisher;
    this.appRatingBar = appRatingBar;
    this.appRatingContainer = appRatingContainer;
    this.appRatingText = appRatingText;
    this.appSizeBadge = appSizeBadge;
    this.appVersion = appVersion;
    this.btnBack = btnBack;
    this.btnCancelDownload = btnCancelDownload;
    this.btnInstall = btnInstall;
    this.btnMore = btnMore;
    this.btnSubmitReview = btnSubmitReview;
    this.downloadProgress = downloadProgress;
    this.downloadProgressContainer = downloadProgressContainer;
    this.downloadProgressText = downloadProgressText;
    this.reviewCommentInput = reviewCommentInput;
    this.reviewRatingInput = reviewRatingInput;
    this.reviewsRecycler = reviewsRecycler;
    this.screenshotsRecycler = screenshotsRecycler;
    this.screenshotsTitle = screenshotsTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same root object bind was given, so it can be passed to setContentView or added
    // to a container.
    return rootView;
  }

  @NonNull
  public static ActivityAppDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and is left unattached,
    // which suits an activity that sets the root as its content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the returned tree is the
    // layout's own root rather than parent. The parent only supplies layout params, and attaching
    // is done by addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_app_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share one path, so a layout missing a required id fails here the same
    // way as a direct bind call.
    return bind(root);
  }

  @NonNull
  public static ActivityAppDetailsBinding bind(@NonNull View rootView) {
    // Each lookup leaves its id in `id`, so a missing view breaks out and is reported by name.
    int id;
    // The labelled block is left by break on the first missing view. Only a full run through all
    // twenty-seven lookups reaches the return, and the code after the block runs only on failure.
    missingId: {
      id = R.id.app_age_rating_badge;
      // The generic lookup returns whatever type the local declares; if the view with this id is
      // of an incompatible class, the assignment throws ClassCastException instead of breaking
      // out.
      TextView appAgeRatingBadge = ViewBindings.findChildViewById(rootView, id);
      if (appAgeRatingBadge == null) {
        break missingId;
      }

      // Lookups run in field order, so when several views are missing only the first in this order
      // is named in the error, and fixing it may expose the next.
      id = R.id.app_badges_container;
      LinearLayout appBadgesContainer = ViewBindings.findChildViewById(rootView, id);
      if (appBadgesContainer == null) {
        break missingId;
      }

      id = R.id.app_description;
      TextView appDescription = ViewBindings.findChildViewById(rootView, id);
      if (appDescription == null) {
        break missingId;
      }

      id = R.id.app_detail_header;
      LinearLayout appDetailHeader = ViewBindings.findChildViewById(rootView, id);
      if (appDetailHeader == null) {
        break missingId;
      }

      id = R.id.app_detail_title;
      TextView appDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (appDetailTitle == null) {
        break missingId;
      }

      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.app_privacy_policy;
      TextView appPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (appPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.app_publisher;
      TextView appPublisher = ViewBindings.findChildViewById(rootView, id);
      if (appPublisher == null) {
        break missingId;
      }

      id = R.id.app_rating_bar;
      RatingBar appRatingBar = ViewBindings.findChildViewById(rootView, id);
      if (appRatingBar == null) {
        break missingId;
      }

      id = R.id.app_rating_container;
      LinearLayout appRatingContainer = ViewBindings.findChildViewById(rootView, id);
      if (appRatingContainer == null) {
        break missingId;
      }

      id = R.id.app_rating_text;
      TextView appRatingText = ViewBindings.findChildViewById(rootView, id);
      if (appRatingText == null) {
        break missingId;
      }

      id = R.id.app_size_badge;
      TextView appSizeBadge = ViewBindings.findChildViewById(rootView, id);
      if (appSizeBadge == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_cancel_download;
      MaterialButton btnCancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelDownload == null) {
        break missingId;
      }

      id = R.id.btn_install;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_submit_review;
      Button btnSubmitReview = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitReview == null) {
        break missingId;
      }

      // The progress bar, its container and its text are bound as three separate views; this class
      // keeps no link between them, so the caller keeps their states in step.
      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.download_progress_container;
      LinearLayout downloadProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressContainer == null) {
        break missingId;
      }

      id = R.id.download_progress_text;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.review_comment_input;
      EditText reviewCommentInput = ViewBindings.findChildViewById(rootView, id);
      if (reviewCommentInput == null) {
        break missingId;
      }

      id = R.id.review_rating_input;
      RatingBar reviewRatingInput = ViewBindings.findChildViewById(rootView, id);
      if (reviewRatingInput == null) {
        break missingId;
      }

      id = R.id.reviews_recycler;
      RecyclerView reviewsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (reviewsRecycler == null) {
        break missingId;
      }

      // Both lists are bound as RecyclerView only; no adapter or layout manager is set here, so
      // the holder's user must supply them.
      id = R.id.screenshots_recycler;
      RecyclerView screenshotsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (screenshotsRecycler == null) {
        break missingId;
      }

      id = R.id.screenshots_title;
      TextView screenshotsTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenshotsTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout. Arguments must follow the
      // constructor's parameter order, because many share a type, such as the TextViews, and a
      // swapped pair would still compile but bind the wrong views.
      return new ActivityAppDetailsBinding((CoordinatorLayout) rootView, appAgeRatingBadge,
          appBadgesContainer, appDescription, appDetailHeader, appDetailTitle, appIcon, appName,
          appPrivacyPolicy, appPublisher, appRatingBar, appRatingContainer, appRatingText,
          appSizeBadge, appVersion, btnBack, btnCancelDownload, btnInstall, btnMore,
          btnSubmitReview, downloadProgress, downloadProgressContainer, downloadProgressText,
          reviewCommentInput, reviewRatingInput, reviewsRecycler, screenshotsRecycler,
          screenshotsTitle);
    }
    // getResourceName maps the numeric id back to the name it was declared with, which is easier
    // to find in the layout than the number.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: com.valbedex.appstore:id/btn_install".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
