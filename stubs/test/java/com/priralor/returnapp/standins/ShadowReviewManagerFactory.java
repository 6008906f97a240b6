// Stand-in for the Play Store behind the review package's ReviewManagerFactory: hands on to the
// review package's own FakeReviewManager.
package com.priralor.returnapp.standins;

import android.content.Context;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    protected static ReviewManager create(Context context) {
        // FakeReviewManager shows no dialog and reports every flow as completed.
        return new FakeReviewManager(context);
    }
}
