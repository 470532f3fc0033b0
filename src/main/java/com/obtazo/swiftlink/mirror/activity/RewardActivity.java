/*
 * Shows a screen where the user can ask to watch a rewarded ad and see when an earned reward runs
 * out. onCreate starts loading the ad through the shared ExternalADManager and fills the info text
 * from a template plus buildRewardTimeText. A later click on the go button calls showRewardAd,
 * which checks the shower's load state at that moment. Each attempt is logged to Analytics as
 * Success, Shown or Notloaded, and a Notloaded attempt also raises a long toast.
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

public class RewardActivity extends BaseToolbarActivity implements View.OnClickListener, RewardListener {

  private RewardedADShower rewardedAd;
  private boolean adLoaded = false;
  private TextView rewardTextView;
  private ExternalADManager adManager = ExternalADManager.getInstance();

  /**
   * Returns a thank-you line plus an expiry line, or an empty string when the stored reward time
   * is 0. The expiry is the stored time plus one hour, formatted in the device's time zone, so a
   * reward stored at 14:30:00 prints that day's date with 15:30:00 in place of [time].
   */
  String buildRewardTimeText() {
    long rewardTime = MirrorApplication.getInstance().getRewardAdTime();
    if (rewardTime == 0) {
      return "";
    }
    String timeText = (String) getResources().getText(R.string.rewarded_expire);
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(rewardTime));
    cal.add(Calendar.HOUR_OF_DAY, 1);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String timeStr = sdf.format(cal.getTime()).toString();
    return (String) getResources().getText(R.string.rewarded_thankyou) + "\n" + timeText
        .replace("[time]", timeStr);
  }

  void showRewardAd() {
    // The ad is shown only when it is loaded and not yet shown. Each branch logs its own result
    // label. The ad loads in the background, so the shower is asked at the click.
    adLoaded = rewardedAd != null && rewardedAd.isLoaded();
    if (adLoaded && rewardedAd != null) {
      if (!rewardedAd.hasShown()) {
        rewardedAd.show();
        Analytics.logAdRewardsLoad("Success");
      } else {
        Analytics.logAdRewardsLoad("Shown");
      }
    } else {
      Analytics.logAdRewardsLoad("Notloaded");
      // The toast joins the error text and the rewarded-ad brief with a blank line between them.
      Toast.makeText(this, (String) getResources().getText(R.string.error_500) + "\n\n" + (String) getResources().getText(R.string.rewarded_add_brief), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.rewarded_button_go) {
      showRewardAd();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The event is logged before super.onCreate, so it is recorded on every creation of this
    // screen.
    Analytics.logEventName("ad_rewards_click");
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.activity_reward_list);
    setTitle(R.string.rewarded_title);

    findViewById(R.id.rewarded_button_go).setOnClickListener(this);
    rewardTextView = (TextView) findViewById(R.id.rewarded_txt_info);

    // The returned shower is kept for showRewardAd, and a null result sends every click down the
    // Notloaded branch.
    rewardedAd = adManager.loadRewardedAD(this, ExternalADManager.PositionRewarded.Common);

    String template = (String) getResources().getText(R.string.rewarded_brief_info);
    // The [timespan] value 1 matches the one hour that buildRewardTimeText adds to the stored
    // time. The reward text is appended with no separator and is empty when no reward is stored.
    String adStr = template.replace("[timespan]", "1");
    String rewardTime = buildRewardTimeText();
    rewardTextView.setText(adStr + rewardTime);
  }
}
