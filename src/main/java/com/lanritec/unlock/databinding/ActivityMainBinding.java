/*
 * Holds typed references to the views of the main activity layout so callers reach them without
 * repeated lookups. Either inflate overload builds the view tree from the layout and passes its
 * root to bind. bind looks up each required child by id and builds the binding only when every
 * lookup succeeds. A missing child makes bind throw with that child's resource name, and a root
 * that is not a FrameLayout fails bind's cast, so every returned binding has all fields set.
 */
package com.lanritec.unlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanritec.unlock.R;
import com.lanritec.unlock.SlideToUnlock;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view handed to bind, returned unchanged by getRoot; the child fields below are all found
   * inside it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout badgeCard;

  @NonNull
  public final TextView badgeCompany;

  @NonNull
  public final View badgeDot;

  @NonNull
  public final TextView badgeId;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final TextView brandName;

  @NonNull
  public final TextView brandPass;

  @NonNull
  public final LinearLayout brandRow;

  @NonNull
  public final View haloRing;

  @NonNull
  public final FrameLayout heroArea;

  @NonNull
  public final ImageView heroIcon;

  @NonNull
  public final ProgressBar heroSpinner;

  /**
   * Typed as the app's own SlideToUnlock, so the layout element carrying this id must be that view
   * class or a subclass, or the assignment in bind fails its cast.
   */
  @NonNull
  public final SlideToUnlock slideUnlock;

  @NonNull
  public final TextView stateLabel;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout unlockCircle;

  /**
   * Private so that bind is the only way to get an instance, which keeps the non-null promise on
   * every field: bind reaches this only after all seventeen lookups returned a view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout badgeCard,
      @NonNull TextView badgeCompany, @NonNull View badgeDot, @NonNull TextView badgeId,
      @NonNull ImageView brandLogo, @NonNull TextView brandName, @NonNull TextView brandPass,
      @NonNull LinearLayout brandRow, @NonNull View haloRing, @NonNull FrameLayout heroArea,
      @NonNull ImageView heroIcon, @NonNull ProgressBar heroSpinner,
      @NonNull SlideToUnlock slideUnlock, @NonNull TextView stateLabel, @NonNull TextView status,
      @NonNull MaterialToolbar toolbar, @NonNull FrameLayout unlockCircle) {
    this.rootView = rootView;
    this.badgeCard = badgeCard;
    this.badgeCompany = badgeCompany;
    this.badgeDot = badgeDot;
    this.badgeId = badgeId;
    this.brandLogo = brandLogo;
    this.brandName = brandName;
    this.brandPass = brandPass;
    this.brandRow = brandRow;
    this.haloRing = haloRing;
    this.heroArea = heroArea;
    this.heroIcon = heroIcon;
    this.heroSpinner = heroSpinner;
    this.slideUnlock = slideUnlock;
    this.stateLabel = stateLabel;
    this.status = status;
    this.toolbar = toolbar;
    this.unlockCircle = unlockCircle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the inflated root stands alone until the caller places
    // it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches by hand below, because inflating with attach set
    // would return the parent instead of the layout's own root, and bind needs that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws before any binding
    // is made.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The lookups run in a fixed order and each writes its id first, so when several views are
      // missing only the earliest one in this sequence is reported; if heroIcon alone is absent,
      // eleven lookups succeed and id ends as R.id.heroIcon.
      id = R.id.badgeCard;
      LinearLayout badgeCard = ViewBindings.findChildViewById(rootView, id);
      if (badgeCard == null) {
        break missingId;
      }

      id = R.id.badgeCompany;
      TextView badgeCompany = ViewBindings.findChildViewById(rootView, id);
      if (badgeCompany == null) {
        break missingId;
      }

      id = R.id.badgeDot;
      View badgeDot = ViewBindings.findChildViewById(rootView, id);
      if (badgeDot == null) {
        break missingId;
      }

      id = R.id.badgeId;
      TextView badgeId = ViewBindings.findChildViewById(rootView, id);
      if (badgeId == null) {
        break missingId;
      }

      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.brandName;
      TextView brandName = ViewBindings.findChildViewById(rootView, id);
      if (brandName == null) {
        break missingId;
      }

      id = R.id.brandPass;
      TextView brandPass = ViewBindings.findChildViewById(rootView, id);
      if (brandPass == null) {
        break missingId;
      }

      id = R.id.brandRow;
      LinearLayout brandRow = ViewBindings.findChildViewById(rootView, id);
      if (brandRow == null) {
        break missingId;
      }

      id = R.id.haloRing;
      View haloRing = ViewBindings.findChildViewById(rootView, id);
      if (haloRing == null) {
        break missingId;
      }

      id = R.id.heroArea;
      FrameLayout heroArea = ViewBindings.findChildViewById(rootView, id);
      if (heroArea == null) {
        break missingId;
      }

      id = R.id.heroIcon;
      ImageView heroIcon = ViewBindings.findChildViewById(rootView, id);
      if (heroIcon == null) {
        break missingId;
      }

      id = R.id.heroSpinner;
      ProgressBar heroSpinner = ViewBindings.findChildViewById(rootView, id);
      if (heroSpinner == null) {
        break missingId;
      }

      id = R.id.slideUnlock;
      SlideToUnlock slideUnlock = ViewBindings.findChildViewById(rootView, id);
      if (slideUnlock == null) {
        break missingId;
      }

      id = R.id.stateLabel;
      TextView stateLabel = ViewBindings.findChildViewById(rootView, id);
      if (stateLabel == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unlockCircle;
      FrameLayout unlockCircle = ViewBindings.findChildViewById(rootView, id);
      if (unlockCircle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout; any other root type
      // throws ClassCastException here even when every child was found.
      return new ActivityMainBinding((FrameLayout) rootView, badgeCard, badgeCompany, badgeDot,
          badgeId, brandLogo, brandName, brandPass, brandRow, haloRing, heroArea, heroIcon,
          heroSpinner, slideUnlock, stateLabel, status, toolbar, unlockCircle);
    }
    // Turns the numeric id into its full resource name so the message names the view by its layout
    // id rather than a bare number; a missing status view yields a message ending in "id/status".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
