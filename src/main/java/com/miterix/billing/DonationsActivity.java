/*
 * Donation screen built on the Play Billing client. The button connects the client when needed,
 * looks up the single in-app product and opens the purchase flow for it. Results arrive in
 * onPurchasesUpdated, which consumes each completed purchase so the product can be bought again,
 * and thanks the user. Every failure on that path ends in the same "not purchased" toast. The
 * connection is closed in onDestroy.
 */
package com.miterix.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Donation screen, started from the home drawer: one button buys the in-app donation product
 * through Play Billing.
 */
public class DonationsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

	private static final String DONATION_SKU = "donazione";

	/**
	 * Built in onCreate with this activity as the purchase listener; the library requires
	 * enablePendingPurchases before build.
	 */
	private BillingClient billingClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donations);
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		final Button btnDonate = findViewById(R.id.btnDonate);
		btnDonate.setOnClickListener(this::onDonateClick);
	}

	private void onDonateClick(View view) {
		// A client that is already connected goes straight to the product lookup.
		if (billingClient.isReady()) {
			launchDonation();
			return;
		}
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					launchDonation();
				else
					showNotPurchased();
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private void launchDonation() {
		final List<String> skuList = new ArrayList<>();
		skuList.add(DONATION_SKU);
		final SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
		// Only one SKU is requested, so only the first returned detail is used.
		billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
					|| skuDetailsList == null || skuDetailsList.isEmpty()) {
				showNotPurchased();
				return;
			}
			final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetailsList.get(0)).build();
			// Only an immediate launch failure is reported here; the outcome of the flow itself
			// arrives in onPurchasesUpdated.
			if (billingClient.launchBillingFlow(this, flowParams).getResponseCode()
					!= BillingClient.BillingResponseCode.OK)
				showNotPurchased();
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A flow the user cancels also lands here, with a non-OK code, and shows the same toast.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			showNotPurchased();
			return;
		}
		for (Purchase purchase : purchases) {
			// Pending purchases are skipped, so they are neither consumed nor thanked until they
			// complete.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				continue;
			// A donation can be given again: consuming it also completes the purchase.
			billingClient.consumeAsync(ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> { });
			Toast.makeText(this, R.string.donations__thanks, Toast.LENGTH_LONG).show();
		}
	}

	private void showNotPurchased() {
		Toast.makeText(this, R.string.donations__not_purchased, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		billingClient.endConnection();
		super.onDestroy();
	}
}
