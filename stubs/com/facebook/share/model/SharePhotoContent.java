// Stand-in for the Facebook SDK's photo share: the photos of one post.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the photos as a read-only copy but has no getPhotos, unlike the SDK's class.
 */
public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder.shareHashtag);
        photos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.photos));
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();
        private ShareHashtag shareHashtag;

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
