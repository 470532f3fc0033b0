/*
 * Shows a rewarded-ad screen that presents the ad through showGoogleAds and allows one attempt per
 * activity instance. onCreate hides the go button when ExternalADManager.canShowAd reports false.
 * It also starts the ad load, clears the request flag and builds the info text from the brief
 * template and the expiry time. A click passes the rewardRequested guard in onClick and reaches
 * showRewardAd, which logs Success or Notloaded to Analytics and shows a toast when the ad is not
 * ready.
 */
package com.obtazo.swiftlink.mirror.activity;

import ads.RewardListener;
import analytics.Analytics;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RewardForGoogleActivity extends BaseToolbarActivity implements View.OnClickListener, RewardListener {
  private RewardedADShower rewardedAd;
  private TextView rewardTextView;
  private ExternalADManager adManager = ExternalADManager.getInstance();
  private boolean adLoaded = false;
  private boolean rewardRequested = false;

  /**
   * Unlike the other screen, this returns only the expiry line, with no thank-you text. It is
   * empty when the stored reward time is 0. Otherwise [time] is filled with the stored time plus
   * one hour, so 09:15:00 becomes 10:15:00.
   */
  String buildRewardTimeText() {
    long reward = MirrorApplication.getInstance().getRewardAdTime();
    if (reward == 0) {
      return "";
    }
    String template = (String) getResources().getText(R.string.rewarded_expire);
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(reward));
    cal.add(Calendar.HOUR_OF_DAY, 1);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String date = sdf.format(cal.getTime()).toString();
    return template.replace("[time]", date);
  }

  void showRewardAd() {
    // There is no isShown check here. The guard in onClick limits each activity instance to one
    // present call. The ad loads in the background, so the shower is asked at the click.
    adLoaded = rewardedAd != null && rewardedAd.isLoaded();
    if (adLoaded) {
      rewardedAd.showGoogleAds(this, this);
      Analytics.logAdRewardsGoogleLoad("Success");
      return;
    }
    Analytics.logAdRewardsGoogleLoad("Notloaded");

    Toast.makeText(this, (String) getResources().getText(R.string.error_500) + "\n\n" + (String) getResources().getText(R.string.rewarded_add_brief), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Only the first click requests the ad
    if (id == R.id.rewarded_button_go && !this.rewardRequested) {
      showRewardAd();
      // The flag is set after the call whatever its outcome. A click that hit Notloaded therefore
      // also blocks later clicks on this instance, even after the ad finishes loading.
      this.rewardRequested = true;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Analytics.logEventName("ad_rewards_google_click");
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.activity_reward_list);
    setTitle(R.string.rewarded_title);

    findViewById(R.id.rewarded_button_go).setOnClickListener(this);

    // INVISIBLE keeps the button's space in the layout, and the click listener set above stays
    // attached.
    if (!ExternalADManager.getInstance().canShowAd()) {
      findViewById(R.id.rewarded_button_go).setVisibility(View.INVISIBLE);
    }

    this.rewardTextView = (TextView) findViewById(R.id.rewarded_txt_info);
    this.rewardedAd = this.adManager.loadRewardedAD(this, ExternalADManager.PositionRewarded.Common);

    // Cleared here so each newly created instance can make its one request.
    this.rewardRequested = false;

    String template = (String) getResources().getText(R.string.rewarded_brief_info);
    String briefText = template.replace("[timespan]", "1");
    String rewardTime = buildRewardTimeText();
    this.rewardTextView.setText(briefText + rewardTime);
  }
}
