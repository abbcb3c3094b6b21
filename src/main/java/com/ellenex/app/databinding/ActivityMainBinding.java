/*
 * Gives typed access to the views of the activity_main layout so callers can reach them without
 * repeated lookups. inflate builds the view tree from R.layout.activity_main and hands its root to
 * bind. bind looks up every required child by ID in a fixed order and either returns a binding
 * holding all of them or throws, naming the first ID it could not find. The root ConstraintLayout
 * is held twice, as rootView (returned by getRoot) and as rootLayout. The constructor is private,
 * so bind is the only way to obtain an instance.
 */
package com.ellenex.app.databinding;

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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ellenex.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root of the inflated layout, returned by getRoot; bind sets it to the same object it
   * stores in rootLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomContentContainer;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final View edgeGlow1;

  @NonNull
  public final View edgeGlow2;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final FrameLayout leftFrame;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final View mmPinLeft;

  @NonNull
  public final View mmPinRight;

  @NonNull
  public final View mmStripeLeft;

  @NonNull
  public final View mmStripeRight;

  @NonNull
  public final TextView movieInfoText;

  @NonNull
  public final TextView patronText;

  @NonNull
  public final FrameLayout posterContainer;

  @NonNull
  public final ImageView posterImagePrimary;

  @NonNull
  public final ImageView posterImageSecondary;

  @NonNull
  public final TextView releaseyearText;

  @NonNull
  public final FrameLayout rightFrame;

  /**
   * Not looked up by ID: bind fills this with the root view itself, so it is always the same
   * object as rootView.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView staticText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView topMessageText;

  @NonNull
  public final View vignette1;

  @NonNull
  public final View vignette2;

  @NonNull
  public final View vignette3;

  @NonNull
  public final View vignette4;

  @NonNull
  public final LinearLayout weatherContainer;

  @NonNull
  public final ImageView weatherIcon;

  @NonNull
  public final TextView weatherText;

  /**
   * Stores the views bind has already found and checked for null, so every public field of a
   * finished binding refers to an existing view.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomContentContainer, @NonNull TextView dateText,
      @NonNull View edgeGlow1, @NonNull View edgeGlow2, @NonNull TextView errorText,
      @NonNull FrameLayout leftFrame, @NonNull ProgressBar loadingProgress, @NonNull View mmPinLeft,
      @NonNull View mmPinRight, @NonNull View mmStripeLeft, @NonNull View mmStripeRight,
      @NonNull TextView movieInfoText, @NonNull TextView patronText,
      @NonNull FrameLayout posterContainer, @NonNull ImageView posterImagePrimary,
      @NonNull ImageView posterImageSecondary, @NonNull TextView releaseyearText,
      @NonNull FrameLayout rightFrame, @NonNull ConstraintLayout rootLayout,
      @NonNull TextView staticText, @NonNull TextView timeText, @NonNull TextView topMessageText,
      @NonNull View vignette1, @NonNull View vignette2, @NonNull View vignette3,
      @NonNull View vignette4, @NonNull LinearLayout weatherContainer,
      @NonNull ImageView weatherIcon, @NonNull TextView weatherText) {
    this.rootView = rootView;
    this.bottomContentContainer = bottomContentContainer;
    this.dateText = dateText;
    this.edgeGlow1 = edgeGlow1;
    this.edgeGlow2 = edgeGlow2;
    this.errorText = errorText;
    this.leftFrame = leftFrame;
    this.loadingProgress = loadingProgress;
    this.mmPinLeft = mmPinLeft;
    this.mmPinRight = mmPinRight;
    this.mmStripeLeft = mmStripeLeft;
    this.mmStripeRight = mmStripeRight;
    this.movieInfoText = movieInfoText;
    this.patronText = patronText;
    this.posterContainer = posterContainer;
    this.posterImagePrimary = posterImagePrimary;
    this.posterImageSecondary = posterImageSecondary;
    this.releaseyearText = releaseyearText;
    this.rightFrame = rightFrame;
    this.rootLayout = rootLayout;
    this.staticText = staticText;
    this.timeText = timeText;
    this.topMessageText = topMessageText;
    this.vignette1 = vignette1;
    this.vignette2 = vignette2;
    this.vignette3 = vignette3;
    this.vignette4 = vignette4;
    this.weatherContainer = weatherContainer;
    this.weatherIcon = weatherIcon;
    this.weatherText = weatherText;
  }

  /**
   * Returns the view the binding was created from, the one passed to bind, which callers typically
   * set as the activity's content.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must place the returned root,
    // for example with setContentView(binding.getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when a parent is given; the parent is only
    // used for layout parameters here, and any attaching happens explicitly below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this call throws a NullPointerException;
      // callers that pass true must also pass a parent.
      parent.addView(root);
    }
    // Any exception from bind reaches the caller unchanged; by then the root may already have been
    // added to parent.
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout, including one inflated elsewhere, and fails fast
   * instead of returning a partly filled binding.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so that after a failed lookup the code after the
    // labeled block can report which ID was missing.
    int id;
    // Labeled block: each failed lookup breaks out of it and falls through to the throw at its
    // end, and only the return at the end of the block leaves bind normally.
    missingId: {
      id = R.id.bottomContentContainer;
      // findChildViewById returns null when no view with this ID is found under rootView, which is
      // the case each following null check handles.
      LinearLayout bottomContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContentContainer == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.edgeGlow1;
      View edgeGlow1 = ViewBindings.findChildViewById(rootView, id);
      if (edgeGlow1 == null) {
        break missingId;
      }

      id = R.id.edgeGlow2;
      View edgeGlow2 = ViewBindings.findChildViewById(rootView, id);
      if (edgeGlow2 == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.leftFrame;
      FrameLayout leftFrame = ViewBindings.findChildViewById(rootView, id);
      if (leftFrame == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.mmPinLeft;
      View mmPinLeft = ViewBindings.findChildViewById(rootView, id);
      if (mmPinLeft == null) {
        break missingId;
      }

      id = R.id.mmPinRight;
      View mmPinRight = ViewBindings.findChildViewById(rootView, id);
      if (mmPinRight == null) {
        break missingId;
      }

      id = R.id.mmStripeLeft;
      View mmStripeLeft = ViewBindings.findChildViewById(rootView, id);
      if (mmStripeLeft == null) {
        break missingId;
      }

      id = R.id.mmStripeRight;
      View mmStripeRight = ViewBindings.findChildViewById(rootView, id);
      if (mmStripeRight == null) {
        break missingId;
      }

      id = R.id.movieInfoText;
      TextView movieInfoText = ViewBindings.findChildViewById(rootView, id);
      if (movieInfoText == null) {
        break missingId;
      }

      id = R.id.patronText;
      TextView patronText = ViewBindings.findChildViewById(rootView, id);
      if (patronText == null) {
        break missingId;
      }

      id = R.id.posterContainer;
      FrameLayout posterContainer = ViewBindings.findChildViewById(rootView, id);
      if (posterContainer == null) {
        break missingId;
      }

      id = R.id.posterImagePrimary;
      ImageView posterImagePrimary = ViewBindings.findChildViewById(rootView, id);
      if (posterImagePrimary == null) {
        break missingId;
      }

      id = R.id.posterImageSecondary;
      ImageView posterImageSecondary = ViewBindings.findChildViewById(rootView, id);
      if (posterImageSecondary == null) {
        break missingId;
      }

      id = R.id.releaseyearText;
      TextView releaseyearText = ViewBindings.findChildViewById(rootView, id);
      if (releaseyearText == null) {
        break missingId;
      }

      id = R.id.rightFrame;
      FrameLayout rightFrame = ViewBindings.findChildViewById(rootView, id);
      if (rightFrame == null) {
        break missingId;
      }

      // rootLayout needs no lookup and no null check because it is the root itself; if the root is
      // not a ConstraintLayout, this cast throws ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.staticText;
      TextView staticText = ViewBindings.findChildViewById(rootView, id);
      if (staticText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.topMessageText;
      TextView topMessageText = ViewBindings.findChildViewById(rootView, id);
      if (topMessageText == null) {
        break missingId;
      }

      id = R.id.vignette1;
      View vignette1 = ViewBindings.findChildViewById(rootView, id);
      if (vignette1 == null) {
        break missingId;
      }

      id = R.id.vignette2;
      View vignette2 = ViewBindings.findChildViewById(rootView, id);
      if (vignette2 == null) {
        break missingId;
      }

      id = R.id.vignette3;
      View vignette3 = ViewBindings.findChildViewById(rootView, id);
      if (vignette3 == null) {
        break missingId;
      }

      id = R.id.vignette4;
      View vignette4 = ViewBindings.findChildViewById(rootView, id);
      if (vignette4 == null) {
        break missingId;
      }

      id = R.id.weatherContainer;
      LinearLayout weatherContainer = ViewBindings.findChildViewById(rootView, id);
      if (weatherContainer == null) {
        break missingId;
      }

      id = R.id.weatherIcon;
      ImageView weatherIcon = ViewBindings.findChildViewById(rootView, id);
      if (weatherIcon == null) {
        break missingId;
      }

      // This is the last lookup; when it succeeds, all required views exist.
      id = R.id.weatherText;
      TextView weatherText = ViewBindings.findChildViewById(rootView, id);
      if (weatherText == null) {
        break missingId;
      }

      // Casts the root again for the rootView field, so rootView and rootLayout end up as the same
      // object.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomContentContainer, dateText,
          edgeGlow1, edgeGlow2, errorText, leftFrame, loadingProgress, mmPinLeft, mmPinRight,
          mmStripeLeft, mmStripeRight, movieInfoText, patronText, posterContainer,
          posterImagePrimary, posterImageSecondary, releaseyearText, rightFrame, rootLayout,
          staticText, timeText, topMessageText, vignette1, vignette2, vignette3, vignette4,
          weatherContainer, weatherIcon, weatherText);
    }
    // Only reached through a break, so id holds the first ID that failed; lookups after it never
    // ran. getResourceName turns the integer ID into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only weatherIcon is absent, every earlier lookup succeeds, id equals
    // R.id.weatherIcon, and the message ends with that resource's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
