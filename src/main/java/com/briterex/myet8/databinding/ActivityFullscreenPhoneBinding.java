/*
 * Wraps the activity_fullscreen_phone layout so code can reach its views through typed final
 * fields instead of repeated id lookups. A caller either uses one of the inflate overloads, which
 * inflate the layout and pass the result to bind, or calls bind directly on a view tree it already
 * has. bind looks up each required id in a fixed order and stops at the first one that is absent,
 * so an instance exists only when every field holds a view. After construction nothing changes:
 * all fields are final, and the object only holds references into the tree it was built from.
 */
package com.briterex.myet8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briterex.myet8.R;

public final class ActivityFullscreenPhoneBinding implements ViewBinding {
  /**
   * Private, so callers reach it only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bDebugAudioSourceSwitch;

  @NonNull
  public final FrameLayout flAudioSourceRadioGroup;

  /**
   * Not looked up by id: bind fills it with the root view itself, so this field and getRoot return
   * one and the same object.
   */
  @NonNull
  public final FrameLayout layoutRoot;

  @NonNull
  public final LinearLayout llDebugAudioSourceSetting;

  @NonNull
  public final ImageView loadingImageView;

  /**
   * Declared as plain View, so only View methods are available on it without a cast, whatever
   * widget class the layout uses for this id.
   */
  @NonNull
  public final View loadingViewBg;

  /**
   * The eleven rbAS fields each hold a separate RadioButton found by its own id. This class keeps
   * no checked state, so which one is selected is read from or set on these views.
   */
  @NonNull
  public final RadioButton rbASCamcorder;

  @NonNull
  public final RadioButton rbASDefault;

  @NonNull
  public final RadioButton rbASMic;

  @NonNull
  public final RadioButton rbASRemoteSubmix;

  @NonNull
  public final RadioButton rbASUnprocessed;

  @NonNull
  public final RadioButton rbASVoiceCall;

  @NonNull
  public final RadioButton rbASVoiceCommunication;

  @NonNull
  public final RadioButton rbASVoiceDownlink;

  @NonNull
  public final RadioButton rbASVoicePerformance;

  @NonNull
  public final RadioButton rbASVoiceRecognition;

  @NonNull
  public final RadioButton rbASVoiceUplink;

  /**
   * bind only checks that this id exists under the root; it does not check that the rbAS buttons
   * sit inside this group.
   */
  @NonNull
  public final RadioGroup rgAudioSelector;

  @NonNull
  public final TextView textView;

  /**
   * This is the androidx ConstraintLayout class, so the layout must use that class for this id, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout videoContainer;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final WebView viewWeb;

  /**
   * Private, so bind is the only path that creates an instance. It stores each argument unchanged
   * in the field of the same name, and rootView and layoutRoot receive the same object.
   */
  private ActivityFullscreenPhoneBinding(@NonNull FrameLayout rootView,
      @NonNull Button bDebugAudioSourceSwitch, @NonNull FrameLayout flAudioSourceRadioGroup,
      @NonNull FrameLayout layoutRoot, @NonNull LinearLayout llDebugAudioSourceSetting,
      @NonNull ImageView loadingImageView, @NonNull View loadingViewBg,
      @NonNull RadioButton rbASCamcorder, @NonNull RadioButton rbASDefault,
      @NonNull RadioButton rbASMic, @NonNull RadioButton rbASRemoteSubmix,
      @NonNull RadioButton rbASUnprocessed, @NonNull RadioButton rbASVoiceCall,
      @NonNull RadioButton rbASVoiceCommunication, @NonNull RadioButton rbASVoiceDownlink,
      @NonNull RadioButton rbASVoicePerformance, @NonNull RadioButton rbASVoiceRecognition,
      @NonNull RadioButton rbASVoiceUplink, @NonNull RadioGroup rgAudioSelector,
      @NonNull TextView textView, @NonNull ConstraintLayout videoContainer,
      @NonNull VideoView videoView, @NonNull WebView viewWeb) {
    this.rootView = rootView;
    this.bDebugAudioSourceSwitch = bDebugAudioSourceSwitch;
    this.flAudioSourceRadioGroup = flAudioSourceRadioGroup;
    this.layoutRoot = layoutRoot;
    this.llDebugAudioSourceSetting = llDebugAudioSourceSetting;
    this.loadingImageView = loadingImageView;
    this.loadingViewBg = loadingViewBg;
    this.rbASCamcorder = rbASCamcorder;
    this.rbASDefault = rbASDefault;
    this.rbASMic = rbASMic;
    this.rbASRemoteSubmix = rbASRemoteSubmix;
    this.rbASUnprocessed = rbASUnprocessed;
    this.rbASVoiceCall = rbASVoiceCall;
    this.rbASVoiceCommunication = rbASVoiceCommunication;
    this.rbASVoiceDownlink = rbASVoiceDownlink;
    this.rbASVoicePerformance = rbASVoicePerformance;
    this.rbASVoiceRecognition = rbASVoiceRecognition;
    this.rbASVoiceUplink = rbASVoiceUplink;
    this.rgAudioSelector = rgAudioSelector;
    this.textView = textView;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
    this.viewWeb = viewWeb;
  }

  /**
   * Satisfies ViewBinding by returning the top of the tree that bind received, which is the view
   * to place on screen or attach elsewhere.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container, and the
   * caller must add it somewhere.
   */
  @NonNull
  public static ActivityFullscreenPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build matching layout parameters, while false stops it from
    // attaching. Attaching by hand here means root, not parent, goes to bind, because inflate with
    // attach set to true would return the parent.
    View root = inflater.inflate(R.layout.activity_fullscreen_phone, parent, false);
    // With attachToParent true and parent null, this throws NullPointerException, so the two
    // arguments must agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks every required id in a fixed order and builds the binding only if all are found. It
   * neither inflates nor changes the tree, so it also works on a view obtained elsewhere.
   */
  @NonNull
  public static ActivityFullscreenPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the throw below, with id left at the value that failed.
    missingId: {
      id = R.id.b_debug_audio_source_switch;
      // findChildViewById returns null when no view under rootView has the id; its generic result
      // is cast to Button on assignment.
      Button bDebugAudioSourceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bDebugAudioSourceSwitch == null) {
        break missingId;
      }

      id = R.id.fl_audio_source_radio_group;
      FrameLayout flAudioSourceRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (flAudioSourceRadioGroup == null) {
        break missingId;
      }

      // The root has no lookup and is cast directly, so a root that is not a FrameLayout throws
      // ClassCastException here, after the first two checks have already passed.
      FrameLayout layoutRoot = (FrameLayout) rootView;

      id = R.id.ll_debug_audio_source_setting;
      LinearLayout llDebugAudioSourceSetting = ViewBindings.findChildViewById(rootView, id);
      if (llDebugAudioSourceSetting == null) {
        break missingId;
      }

      id = R.id.loading_imageView;
      ImageView loadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (loadingImageView == null) {
        break missingId;
      }

      id = R.id.loading_view_bg;
      View loadingViewBg = ViewBindings.findChildViewById(rootView, id);
      if (loadingViewBg == null) {
        break missingId;
      }

      id = R.id.rb_a_s_camcorder;
      RadioButton rbASCamcorder = ViewBindings.findChildViewById(rootView, id);
      if (rbASCamcorder == null) {
        break missingId;
      }

      id = R.id.rb_a_s_default;
      RadioButton rbASDefault = ViewBindings.findChildViewById(rootView, id);
      if (rbASDefault == null) {
        break missingId;
      }

      id = R.id.rb_a_s_mic;
      RadioButton rbASMic = ViewBindings.findChildViewById(rootView, id);
      if (rbASMic == null) {
        break missingId;
      }

      id = R.id.rb_a_s_remote_submix;
      RadioButton rbASRemoteSubmix = ViewBindings.findChildViewById(rootView, id);
      if (rbASRemoteSubmix == null) {
        break missingId;
      }

      id = R.id.rb_a_s_unprocessed;
      RadioButton rbASUnprocessed = ViewBindings.findChildViewById(rootView, id);
      if (rbASUnprocessed == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_call;
      RadioButton rbASVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceCall == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_communication;
      RadioButton rbASVoiceCommunication = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceCommunication == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_downlink;
      RadioButton rbASVoiceDownlink = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceDownlink == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_performance;
      RadioButton rbASVoicePerformance = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoicePerformance == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_recognition;
      RadioButton rbASVoiceRecognition = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceRecognition == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_uplink;
      RadioButton rbASVoiceUplink = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceUplink == null) {
        break missingId;
      }

      id = R.id.rg_audio_selector;
      RadioGroup rgAudioSelector = ViewBindings.findChildViewById(rootView, id);
      if (rgAudioSelector == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      ConstraintLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.view_web;
      WebView viewWeb = ViewBindings.findChildViewById(rootView, id);
      if (viewWeb == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null, which is what allows all fields to be
      // marked NonNull.
      return new ActivityFullscreenPhoneBinding((FrameLayout) rootView, bDebugAudioSourceSwitch,
          flAudioSourceRadioGroup, layoutRoot, llDebugAudioSourceSetting, loadingImageView,
          loadingViewBg, rbASCamcorder, rbASDefault, rbASMic, rbASRemoteSubmix, rbASUnprocessed,
          rbASVoiceCall, rbASVoiceCommunication, rbASVoiceDownlink, rbASVoicePerformance,
          rbASVoiceRecognition, rbASVoiceUplink, rgAudioSelector, textView, videoContainer,
          videoView, viewWeb);
    }
    // Example: if loading_imageView is absent, the checks stop there and id still holds that id.
    // The message then reads Missing required view with ID:
    // com.briterex.myet8:id/loading_imageView, and later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException rather than a resource exception, so callers
    // catching failures from bind must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
