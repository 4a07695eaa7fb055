// Stand-in for Google's consent SDK com.google.ads.consent.ConsentForm (no consent web form here):
// load() reports the form loaded; show() opens it and the user's answer closes it. The answer is
// NON_PERSONALIZED unless a test chose the next one with setNextAnswer (test hook; used once).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private static ConsentStatus nextAnswer = ConsentStatus.NON_PERSONALIZED;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConsentFormListener listener;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    /** Test hook: the answer the user gives the next form shown. */
    public static void setNextAnswer(ConsentStatus answer) {
        nextAnswer = answer;
    }

    public void load() {
        handler.post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        // No consent form is ever displayed. The answer arrives on a later main-looper turn
        // without the user, and the Builder's options and privacy policy URL are ignored.
        listener.onConsentFormOpened();
        ConsentStatus answer = nextAnswer;
        nextAnswer = ConsentStatus.NON_PERSONALIZED;
        handler.post(() -> {
            ConsentInformation.getInstance(context).setConsentStatus(answer);
            listener.onConsentFormClosed(answer, false);
        });
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
