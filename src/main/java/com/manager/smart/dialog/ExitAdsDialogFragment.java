/*
 * Shows an exit dialog with an ad, in either a full-screen form or a sized, centered form.
 * createDialog makes that choice through shouldUseFullScreenAd, which checks a user setting and
 * the screen size in dp. The inner dialog then inflates the matching layout and moves the owner
 * MainActivity's exit ad view into its container. It either fills the window or sizes itself
 * through setDialogSize. Pressing back logs an analytics event and finishes the owner activity,
 * while the skip button only cancels the dialog.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.user.UserManager;

public class ExitAdsDialogFragment extends BaseDialogFragment {

  @Override public void onReadArguments() {
    super.onReadArguments();

  }

  @Override public Dialog createDialog() {
    // The two-argument constructor leaves ExitAdsDialog.fullScreen true and the one-argument one
    // clears it, so this choice decides both the layout and the window size in onCreate.
    return shouldUseFullScreenAd() ? new ExitAdsDialog(getContext(), R.style.ExitAdsDialogTheme)
        : new ExitAdsDialog(getContext());
  }

  private boolean shouldUseFullScreenAd() {
    boolean fullScreen = false;
    if (UserManager.getInstance().isFullScreenAdEnabled()) {
      int heightDp = CommonUtils.screenHeightDp(getActivity());
      // Bounds are inclusive: a 360x640dp phone qualifies, while 600x960dp fails on width and
      // 400x470dp fails on height.
      if (CommonUtils.screenWidthDp(getActivity()) <= 420 && heightDp <= 800 && heightDp >= 480) {
        fullScreen = true;
      }
    }
    return fullScreen;
  }

  private static void setDialogSize(Context context, Window window) {

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    // Taking the smaller and larger sides makes the computed size independent of orientation.
    int smallerDimension = metrics.widthPixels < metrics.heightPixels ?
        metrics.widthPixels : metrics.heightPixels;
    int largerDimension = metrics.widthPixels < metrics.heightPixels ?
        metrics.heightPixels : metrics.widthPixels;

    // Calculate ideal dialog width
    int idealWidth = computeScaledWidth(smallerDimension, metrics.density, 480, 800);
    // Example: 1080x1920px at density 3 gives smallerDimension 1080, which is 360dp; that is under
    // 480dp, so the ratio is 1.0 and the width is 1080px.
    int width = Math.min(idealWidth, metrics.widthPixels);

    // Example: a larger side of 1920px at density 3 is 640dp, above 512, so it becomes 1536px. In
    // landscape the heightPixels cap on the next line can cut this further, for example to 1080.
    int idealHeight = clampToMaxSize(largerDimension, metrics.density, 512);
    int height = Math.min(idealHeight, metrics.heightPixels);

    window.setLayout(width, height);
  }

  /**
   * Ratio falls linearly from 1.0 at minWidthDp to 0.5 at maxWidthDp. Example: 640dp with 480/800 gives
   * 0.5 + 160/320 * 0.5 = 0.75 of smallerDimension.
   */
  private static int computeScaledWidth(int smallerDimension, float density, int minWidthDp, int maxWidthDp) {
    // The cast truncates the dp value toward zero before it is compared against the bounds.
    int widthDp = (int) (smallerDimension / density);

    double scaledRatio;
    if (widthDp <= minWidthDp) {
      // smaller than 480dp
      // use 100% screen width
      scaledRatio = 1.0;
    } else if (widthDp < maxWidthDp) {
      // between 480-800dp
      // 50% to 100%
      scaledRatio = 0.5 + (double) (maxWidthDp - widthDp) / (maxWidthDp - minWidthDp) * 0.5;
    } else {
      // larger than 800dp
      // 50% screen width
      scaledRatio = 0.5;
    }

    // The product is truncated to whole pixels.
    return (int) (scaledRatio * smallerDimension);
  }

  private static int clampToMaxSize(int largerDimension, float density, int maxSizeDp) {
    int heightDp = (int) (largerDimension / density);
    if (heightDp > maxSizeDp) {
      // Returns the cap converted back to pixels, so the caller always receives pixels.
      return (int) (maxSizeDp * density);
    } else {
      return largerDimension;
    }
  }


  private class ExitAdsDialog extends Dialog {
    private FrameLayout contentLayout;
    private CoordinatorLayout adContainer;

    // whether the dialog uses the full-screen layout
    private boolean fullScreen = true;

    private ExitAdsDialog(Context context, int style) {
      super(context, style);
    }

    private ExitAdsDialog(Context context) {
      super(context);
      fullScreen = false;
    }

    @Override
    public void onBackPressed() {
      // The base Dialog handling cancels the dialog first; the event and finish() only happen when
      // an owner activity was set.
      super.onBackPressed();
      if (getOwnerActivity() != null)
      {
        AnalyticsTracker.getInstance().newEvent("general", "double_back_exit")
            .putParam("from", "ExitAdsDialog")
            .send();

        getOwnerActivity().finish();
      }
    }

    private void setupAdView(View view) {

      View skip = view.findViewById(com.velvatra.infinite.free.R.id.exit_ads_skip);
      skip.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Unlike back, skipping leaves the owner activity running.
          ExitAdsDialog.this.cancel();
        }
      });

      adContainer = (CoordinatorLayout) view.findViewById(R.id.ad_container);

      View adView;
      // Only a MainActivity owner supplies an ad; any other owner, or none, leaves ad_container
      // empty.
      if(getOwnerActivity() instanceof MainActivity) {
        adView = ((MainActivity)getOwnerActivity()).getExitAdView();
      } else {
        adView = null;
      }
      if (adView != null) {
        // A View can have only one parent, so addView below would throw if the ad were still
        // attached to an earlier dialog or layout.
        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
          ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        adContainer.addView(adView);
      }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Android requires window features to be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      contentLayout = new FrameLayout(getContext());
      if (fullScreen) {
        getLayoutInflater().inflate(R.layout.dialog_exit_ads_full, contentLayout);
      } else {
        getLayoutInflater().inflate(R.layout.dialog_exit_ads, contentLayout);
      }
      setupAdView(contentLayout);
      setContentView(contentLayout);

      getWindow().setGravity(Gravity.CENTER);
      // The full-screen form relies on its theme and MATCH_PARENT, and the other form is sized
      // from the display metrics.
      if (fullScreen) {
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT);
      } else {
        setDialogSize(getContext(), getWindow());
      }
    }
  }

}
