/*
 * Opens DonationsActivity, taps the donate button and checks that the latest toast is the
 * not-purchased string; idling the main looper lets the work posted by the click run before the
 * toast is read.
 */
package com.miterix.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovia.quiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationsActivityTest {

	@Test
	public void donationEndsUnpaid() {
		DonationsActivity activity = Robolectric.buildActivity(DonationsActivity.class).setup().get();
		activity.findViewById(R.id.btnDonate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.donations__not_purchased), ShadowToast.getTextOfLatestToast());
	}
}
