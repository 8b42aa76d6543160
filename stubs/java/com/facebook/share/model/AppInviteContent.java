// Stand-in for the Facebook SDK, whose servers cannot be reached here: an invite's app link,
// preview image and promotion, kept as a Bundle for the stand-in's FacebookActivity.
package com.facebook.share.model;

import android.os.Bundle;

public class AppInviteContent {
    private final Bundle parameters;

    private AppInviteContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return new Bundle(parameters);
    }

    public static class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setApplinkUrl(String applinkUrl) {
            parameters.putString("applink_url", applinkUrl);
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            parameters.putString("preview_image_url", previewImageUrl);
            return this;
        }

        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            parameters.putString("promotion_text", promotionText);
            parameters.putString("promotion_code", promotionCode);
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(new Bundle(parameters));
        }
    }
}
