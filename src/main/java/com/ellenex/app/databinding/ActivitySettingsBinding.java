/*
 * Ties the settings screen layout to typed fields so callers reach each widget without searching
 * by id. Either inflate overload builds R.layout.activity_settings and passes the root view to
 * bind. bind looks up every required child by id and, only if all are found, passes them to the
 * private constructor, which stores them in final fields. A missing view stops bind with an
 * exception that names that view's id, so a binding is never half-filled. getRoot then returns the
 * same root view that bind was given.
 */
package com.ellenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ellenex.app.R;

/**
 * Holds one final reference per view of the settings layout. Each reference is set once in the
 * constructor and never reassigned, so a binding stays tied to the view tree it was built from.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Top of the inflated tree. It is private and exposed only through getRoot, which is how the
   * ViewBinding interface reaches it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Display-only text view. Nothing in this class writes to it, so any text it shows comes from
   * the layout or from whoever holds the binding.
   */
  @NonNull
  public final TextView appUserIDText;

  @NonNull
  public final TextView appVersionText;

  @NonNull
  public final Button backButton;

  @NonNull
  public final Button copyUuidButton;

  /**
   * Editable field. Reading or storing its text is left to the code that holds this binding.
   */
  @NonNull
  public final EditText customTopText;

  @NonNull
  public final TextView deviceUuidText;

  /**
   * The RadioGroup and RadioButton fields are bound separately, by their own ids. Which buttons
   * sit inside which group is decided by the layout resource, not by this class.
   */
  @NonNull
  public final RadioGroup displayDurationRadioGroup;

  @NonNull
  public final CheckBox flipRotationCheckbox;

  @NonNull
  public final RadioGroup maxRatingRadioGroup;

  @NonNull
  public final EditText patronGUID;

  @NonNull
  public final CheckBox plexIntegrationCheckbox;

  @NonNull
  public final EditText plexUsername;

  @NonNull
  public final RadioGroup posterSortByRadioGroup;

  /**
   * Each button has its own field, so a caller can check or read one directly instead of going
   * through its group's checked id.
   */
  @NonNull
  public final RadioButton radioButton1;

  @NonNull
  public final RadioButton radioButton2;

  @NonNull
  public final RadioButton radioButton3;

  @NonNull
  public final RadioButton radioButton4;

  @NonNull
  public final RadioButton radioButton5;

  @NonNull
  public final RadioButton radioMaxRating1;

  @NonNull
  public final RadioButton radioMaxRating2;

  @NonNull
  public final RadioButton radioMaxRating3;

  @NonNull
  public final RadioButton radioMaxRating4;

  @NonNull
  public final RadioButton radioMaxRating5;

  @NonNull
  public final RadioButton radioTheme1;

  @NonNull
  public final RadioButton radioTheme2;

  @NonNull
  public final RadioButton radioTheme3;

  @NonNull
  public final RadioButton radioTheme4;

  @NonNull
  public final RadioButton radioUITheme1;

  @NonNull
  public final RadioButton radioUITheme2;

  @NonNull
  public final Button refreshConfigButton;

  @NonNull
  public final RadioButton sortRadioButton1;

  @NonNull
  public final RadioButton sortRadioButton2;

  @NonNull
  public final RadioButton sortRadioButton3;

  @NonNull
  public final RadioButton sortRadioButton4;

  @NonNull
  public final CheckBox specialThemeCheckbox;

  @NonNull
  public final RadioGroup specialThemeRadioGroup;

  @NonNull
  public final RadioGroup uiThemeRadioGroup;

  /**
   * Private so that instances come only from bind, which has already proved every argument
   * non-null. The constructor itself only stores the arguments, in declaration order.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView appUserIDText,
      @NonNull TextView appVersionText, @NonNull Button backButton,
      @NonNull Button copyUuidButton, @NonNull EditText customTopText,
      @NonNull TextView deviceUuidText, @NonNull RadioGroup displayDurationRadioGroup,
      @NonNull CheckBox flipRotationCheckbox, @NonNull RadioGroup maxRatingRadioGroup,
      @NonNull EditText patronGUID, @NonNull CheckBox plexIntegrationCheckbox,
      @NonNull EditText plexUsername, @NonNull RadioGroup posterSortByRadioGroup,
      @NonNull RadioButton radioButton1, @NonNull RadioButton radioButton2,
      @NonNull RadioButton radioButton3, @NonNull RadioButton radioButton4,
      @NonNull RadioButton radioButton5, @NonNull RadioButton radioMaxRating1,
      @NonNull RadioButton radioMaxRating2, @NonNull RadioButton radioMaxRating3,
      @NonNull RadioButton radioMaxRating4, @NonNull RadioButton radioMaxRating5,
      @NonNull RadioButton radioTheme1, @NonNull RadioButton radioTheme2,
      @NonNull RadioButton radioTheme3, @NonNull RadioButton radioTheme4,
      @NonNull RadioButton radioUITheme1, @NonNull RadioButton radioUITheme2,
      @NonNull Button refreshConfigButton, @NonNull RadioButton sortRadioButton1,
      @NonNull RadioButton sortRadioButton2, @NonNull RadioButton sortRadioButton3,
      @NonNull RadioButton sortRadioButton4, @NonNull CheckBox specialThemeCheckbox,
      @NonNull RadioGroup specialThemeRadioGroup, @NonNull RadioGroup uiThemeRadioGroup) {
    this.rootView = rootView;
    this.appUserIDText = appUserIDText;
    this.appVersionText = appVersionText;
    this.backButton = backButton;
    this.copyUuidButton = copyUuidButton;
    this.customTopText = customTopText;
    this.deviceUuidText = deviceUuidText;
    this.displayDurationRadioGroup = displayDurationRadioGroup;
    this.flipRotationCheckbox = flipRotationCheckbox;
    this.maxRatingRadioGroup = maxRatingRadioGroup;
    this.patronGUID = patronGUID;
    this.plexIntegrationCheckbox = plexIntegrationCheckbox;
    this.plexUsername = plexUsername;
    this.posterSortByRadioGroup = posterSortByRadioGroup;
    this.radioButton1 = radioButton1;
    this.radioButton2 = radioButton2;
    this.radioButton3 = radioButton3;
    this.radioButton4 = radioButton4;
    this.radioButton5 = radioButton5;
    this.radioMaxRating1 = radioMaxRating1;
    this.radioMaxRating2 = radioMaxRating2;
    this.radioMaxRating3 = radioMaxRating3;
    this.radioMaxRating4 = radioMaxRating4;
    this.radioMaxRating5 = radioMaxRating5;
    this.radioTheme1 = radioTheme1;
    this.radioTheme2 = radioTheme2;
    this.radioTheme3 = radioTheme3;
    this.radioTheme4 = radioTheme4;
    this.radioUITheme1 = radioUITheme1;
    this.radioUITheme2 = radioUITheme2;
    this.refreshConfigButton = refreshConfigButton;
    this.sortRadioButton1 = sortRadioButton1;
    this.sortRadioButton2 = sortRadioButton2;
    this.sortRadioButton3 = sortRadioButton3;
    this.sortRadioButton4 = sortRadioButton4;
    this.specialThemeCheckbox = specialThemeCheckbox;
    this.specialThemeRadioGroup = specialThemeRadioGroup;
    this.uiThemeRadioGroup = uiThemeRadioGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself rather than the parent. bind
    // needs that root to look up the children beneath it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id set, for the error below.
    int id;
    // The labeled block acts as a forward jump: a break skips the return and lands on the error
    // code, while a full pass returns from inside the block.
    missingId: {
      // The id is stored before its lookup, so after a break it still holds the id that failed.
      // Lookups run in field order, so only the first absent view is reported.
      id = R.id.appUserIDText;
      // findChildViewById searches beneath rootView and returns null when nothing matches. Its
      // generic result is cast to the declared widget type, so a view of the wrong class throws
      // ClassCastException instead of counting as missing.
      TextView appUserIDText = ViewBindings.findChildViewById(rootView, id);
      if (appUserIDText == null) {
        break missingId;
      }

      id = R.id.appVersionText;
      TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
      if (appVersionText == null) {
        break missingId;
      }

      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.copyUuidButton;
      Button copyUuidButton = ViewBindings.findChildViewById(rootView, id);
      if (copyUuidButton == null) {
        break missingId;
      }

      id = R.id.customTopText;
      EditText customTopText = ViewBindings.findChildViewById(rootView, id);
      if (customTopText == null) {
        break missingId;
      }

      id = R.id.deviceUuidText;
      TextView deviceUuidText = ViewBindings.findChildViewById(rootView, id);
      if (deviceUuidText == null) {
        break missingId;
      }

      id = R.id.displayDurationRadioGroup;
      RadioGroup displayDurationRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (displayDurationRadioGroup == null) {
        break missingId;
      }

      id = R.id.flipRotationCheckbox;
      CheckBox flipRotationCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (flipRotationCheckbox == null) {
        break missingId;
      }

      id = R.id.maxRatingRadioGroup;
      RadioGroup maxRatingRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (maxRatingRadioGroup == null) {
        break missingId;
      }

      id = R.id.patronGUID;
      EditText patronGUID = ViewBindings.findChildViewById(rootView, id);
      if (patronGUID == null) {
        break missingId;
      }

      id = R.id.plexIntegrationCheckbox;
      CheckBox plexIntegrationCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (plexIntegrationCheckbox == null) {
        break missingId;
      }

      id = R.id.plexUsername;
      EditText plexUsername = ViewBindings.findChildViewById(rootView, id);
      if (plexUsername == null) {
        break missingId;
      }

      id = R.id.posterSortByRadioGroup;
      RadioGroup posterSortByRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (posterSortByRadioGroup == null) {
        break missingId;
      }

      // All five of these buttons are required. If any one is removed from the layout, every bind
      // of this screen throws.
      id = R.id.radioButton1;
      RadioButton radioButton1 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton1 == null) {
        break missingId;
      }

      id = R.id.radioButton2;
      RadioButton radioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2 == null) {
        break missingId;
      }

      id = R.id.radioButton3;
      RadioButton radioButton3 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton3 == null) {
        break missingId;
      }

      id = R.id.radioButton4;
      RadioButton radioButton4 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton4 == null) {
        break missingId;
      }

      id = R.id.radioButton5;
      RadioButton radioButton5 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton5 == null) {
        break missingId;
      }

      // The five max-rating buttons follow the same rule: any absent id ends the pass at that
      // button.
      id = R.id.radioMaxRating1;
      RadioButton radioMaxRating1 = ViewBindings.findChildViewById(rootView, id);
      if (radioMaxRating1 == null) {
        break missingId;
      }

      id = R.id.radioMaxRating2;
      RadioButton radioMaxRating2 = ViewBindings.findChildViewById(rootView, id);
      if (radioMaxRating2 == null) {
        break missingId;
      }

      id = R.id.radioMaxRating3;
      RadioButton radioMaxRating3 = ViewBindings.findChildViewById(rootView, id);
      if (radioMaxRating3 == null) {
        break missingId;
      }

      id = R.id.radioMaxRating4;
      RadioButton radioMaxRating4 = ViewBindings.findChildViewById(rootView, id);
      if (radioMaxRating4 == null) {
        break missingId;
      }

      id = R.id.radioMaxRating5;
      RadioButton radioMaxRating5 = ViewBindings.findChildViewById(rootView, id);
      if (radioMaxRating5 == null) {
        break missingId;
      }

      id = R.id.radioTheme1;
      RadioButton radioTheme1 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme1 == null) {
        break missingId;
      }

      id = R.id.radioTheme2;
      RadioButton radioTheme2 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme2 == null) {
        break missingId;
      }

      id = R.id.radioTheme3;
      RadioButton radioTheme3 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme3 == null) {
        break missingId;
      }

      id = R.id.radioTheme4;
      RadioButton radioTheme4 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme4 == null) {
        break missingId;
      }

      id = R.id.radioUITheme1;
      RadioButton radioUITheme1 = ViewBindings.findChildViewById(rootView, id);
      if (radioUITheme1 == null) {
        break missingId;
      }

      id = R.id.radioUITheme2;
      RadioButton radioUITheme2 = ViewBindings.findChildViewById(rootView, id);
      if (radioUITheme2 == null) {
        break missingId;
      }

      // The lookups for the remaining buttons, checkboxes and groups repeat the same set-id, find,
      // break-on-null pattern.
      id = R.id.refreshConfigButton;
      Button refreshConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshConfigButton == null) {
        break missingId;
      }

      id = R.id.sortRadioButton1;
      RadioButton sortRadioButton1 = ViewBindings.findChildViewById(rootView, id);
      if (sortRadioButton1 == null) {
        break missingId;
      }

      id = R.id.sortRadioButton2;
      RadioButton sortRadioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (sortRadioButton2 == null) {
        break missingId;
      }

      id = R.id.sortRadioButton3;
      RadioButton sortRadioButton3 = ViewBindings.findChildViewById(rootView, id);
      if (sortRadioButton3 == null) {
        break missingId;
      }

      id = R.id.sortRadioButton4;
      RadioButton sortRadioButton4 = ViewBindings.findChildViewById(rootView, id);
      if (sortRadioButton4 == null) {
        break missingId;
      }

      id = R.id.specialThemeCheckbox;
      CheckBox specialThemeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (specialThemeCheckbox == null) {
        break missingId;
      }

      id = R.id.specialThemeRadioGroup;
      RadioGroup specialThemeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (specialThemeRadioGroup == null) {
        break missingId;
      }

      // This is the last lookup, so passing it means every one of the 37 child views was found.
      id = R.id.uiThemeRadioGroup;
      RadioGroup uiThemeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (uiThemeRadioGroup == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. A root of another type throws
      // ClassCastException here, even after every child was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, appUserIDText, appVersionText,
          backButton, copyUuidButton, customTopText, deviceUuidText, displayDurationRadioGroup,
          flipRotationCheckbox, maxRatingRadioGroup, patronGUID, plexIntegrationCheckbox,
          plexUsername, posterSortByRadioGroup, radioButton1, radioButton2, radioButton3,
          radioButton4, radioButton5, radioMaxRating1, radioMaxRating2, radioMaxRating3,
          radioMaxRating4, radioMaxRating5, radioTheme1, radioTheme2, radioTheme3, radioTheme4,
          radioUITheme1, radioUITheme2, refreshConfigButton, sortRadioButton1, sortRadioButton2,
          sortRadioButton3, sortRadioButton4, specialThemeCheckbox, specialThemeRadioGroup,
          uiThemeRadioGroup);
    }
    // Reached only through a break. getResourceName turns the int id into its full name; for
    // example, a missing radioTheme3 gives "<package>:id/radioTheme3".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with that name, so the crash names the exact view. For
    // radioTheme3 the message reads "Missing required view with ID: <package>:id/radioTheme3".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
