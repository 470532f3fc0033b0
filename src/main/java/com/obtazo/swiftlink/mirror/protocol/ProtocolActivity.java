/*
 * Entry screen that gates startup on stored consent. If AgreementPrefs already records agreement,
 * it forwards its launch extras to AdvertisementActivity and finishes. Otherwise it shows
 * PrivacyDialog. Confirming saves the agreement and reruns the check, which then takes the launch
 * branch. Cancelling saves the refusal and closes the screen.
 */
package com.obtazo.swiftlink.mirror.protocol;

import app.util.AgreementPrefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AdvertisementActivity;

import app.popup.PrivacyDialog;

public class ProtocolActivity extends Activity {
    AgreementPrefs consentManager;

    /**
     * Reruns checkProtocol on the given activity. The confirm callback calls it after saving
     * consent, so the check now passes.
     */
    static void recheckProtocol(ProtocolActivity protocolActivity) {
        protocolActivity.checkProtocol();
    }

    private void launchAdvertisement() {
        Intent advertisementIntent = new Intent(ProtocolActivity.this, AdvertisementActivity.class);
        Intent launchIntent = getIntent();
        // Extras are copied only when present, so the launch data reaches AdvertisementActivity.
        // finish() then removes this screen so that Back does not return to it.
        if ((launchIntent != null) && (launchIntent.getExtras() != null)) {
            advertisementIntent.putExtras(launchIntent.getExtras());
        }
        startActivity(advertisementIntent);
        finish();
    }

    private void checkProtocol() {
        // The preferences are fetched again on each check, so a rerun reads the value that
        // setAgree just wrote.
        consentManager = AgreementPrefs.getInstance(ProtocolActivity.this);
        if (!consentManager.isAgree()) {
            PrivacyDialog.show(this, new PrivacyDialog.PrivacyListener() {
                @Override
                public void onConfirm() {
                    consentManager.setAgree(true);
                    ProtocolActivity.recheckProtocol(ProtocolActivity.this);
                }

                @Override
                public void onCancel() {
                    consentManager.setAgree(false);
                    finish();
                }
            });
        } else {
            launchAdvertisement();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The background is set before the check, so it shows behind the privacy dialog.
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.protocol_background));

        checkProtocol();
    }
}
