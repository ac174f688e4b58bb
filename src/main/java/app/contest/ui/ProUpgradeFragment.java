/*
 * Shows the Pro upgrade screen and runs a Google Play Billing purchase of the "versione_pro"
 * product, with a second path that asks a separate key app to recheck its license by broadcast.
 * onCreate builds the BillingClient and starts connecting. Each successful setup sets billingReady
 * and calls queryPurchases2, so owned purchases are rechecked silently whenever the screen
 * connects. The buy button queries SKU details and launches the billing flow; its results come
 * back through onPurchasesUpdated and handlePurchase, which check the signature against publicKey
 * and record the outcome in LicenseManager. The restore link and an already-owned response both go
 * through queryPurchases2, which verifies locally and then asks a Firebase callable function to
 * confirm the token before granting or consuming the purchase.
 */
package app.contest.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;

import com.galnovia.quiz.R;

import app.license.LicenseManager;

import security.SignatureVerifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the upgrade to the Pro version, either through an in-app purchase
 * or through the separate Pro Key app.
 */
public class ProUpgradeFragment extends Fragment implements PurchasesUpdatedListener {

    protected boolean enabled = true;

    /**
     * Base64 key text passed to SignatureVerifier.verify by isValidSignature. Every purchase
     * signature check in this class uses it.
     */
    protected String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl7C6Q8PtBKy/Oy65ok5lavRpI+DaLFoAi9MIYn5nsniLJHXonS46vHAovSxsTChW69UamplF8OEZDS6AAP5IPaRLO9ICjqmhXuqQuiTZt93+1OkdGRMpprMeusipbn2YwyqtXIH0WmuS4dS+NgyICvT7KQ1OtzDx7NsYK8cJuD2Zia02Jk+6C+mitu3PdbyHvWj/MJcFrdR2oBpvJY6Qa4mBz1NmhnxeBqBOivfGRbHPozDpfhvoo7L3YJio0LThYnNVSPootAbKaagrVu4ffsaofVvOukfN4LVwT5Oq9NcuBU65/KvETKY861OtB9VLhs2Z+Rm/9XQjwDO6wMg23wIDAQAB";
    /** Test SKUs. */
    protected static final String[] testPurchaseIds = {"android.test.purchased",
        "android.test.canceled",
        "android.test.refunded",
        "android.test.item_unavailable"};

    /**
     * Set true only when onBillingSetupFinished reports OK, and set false on disconnect or in
     * onDestroy. launchPurchaseFlow and queryPurchases2 fall back to startConnection while it is
     * false, so a tap made before setup finishes only reconnects and opens nothing.
     */
    private boolean billingReady;
    private int position;
    /**
     * Created in setupBillingClient from onCreate, and set to null in onDestroy when the
     * connection is ended there.
     */
    private BillingClient billingClient;

    /**
     * Use this factory rather than the bare constructor: onCreate reads getArguments().getInt
     * without a null check, so a fragment with no arguments would throw there.
     */
    public static ProUpgradeFragment newInstance(final int position) {
        final ProUpgradeFragment fragment = new ProUpgradeFragment();
        final Bundle args = new Bundle();
        // Stored under "position" and read back into the position field by onCreate.
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finishes the host activity and then starts it again with the intent it was launched with, so
     * the activity is recreated after the license state has changed. finish does not detach the
     * fragment at once, so getActivity and startActivity still work after it.
     */
    private void restartApp()
    {
        getActivity().finish();
        Intent i = getActivity().getIntent();
        startActivity(i);
    }

    /**
     * Returns true only when SignatureVerifier.verify returns true. An IOException is logged and
     * treated the same as a failed check, while any other exception is not caught here.
     */
    private boolean isValidSignature(final String purchaseData, final String signature)
    {
        try {
            if(SignatureVerifier.verify(publicKey, purchaseData, signature))
            {
                return true;
            }
        } catch (IOException e) {
            Log.e("Pro iap", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
        return false;
    }

    /**
     * Registered as the client listener in setupBillingClient and called with the outcome of a
     * launched billing flow. A user cancel is silent. An OK result with a null list fails the
     * first test and, because OK is not USER_CANCELED, shows an error that carries the OK code.
     */
    @Override
    public void onPurchasesUpdated(
        final BillingResult billingResult,
        final List purchases
    )
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // The listener receives a raw List, so this cast to Purchase is unchecked.
            for (final Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle any other error code.
            showError("Si è verificato un errore\nERROR CODE: " + billingResult.getResponseCode());
        }
    }
    /**
     * Acknowledges a completed purchase, then checks its signature. A bad signature marks the
     * in-app license invalid and stops. The license is granted only for a PURCHASED state whose
     * first SKU is "versione_pro", and a restart dialog follows. A pending purchase with a valid
     * signature matches neither branch, so the license state stays as it was.
     */
    private void handlePurchase(final Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement runs asynchronously, and its result is handed to onAcknowledged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ProUpgradeFragment::onAcknowledged);
            }
        }
        // Verify the purchase.
        if (!isValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i("Pro iap", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            LicenseManager.setIapValid(false);
            return;
        }
        // Only the first SKU of the purchase is compared, so a purchase that lists "versione_pro"
        // in a later position is not granted.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getSkus().get(0).equals("versione_pro")) {
            // user bought product!
            LicenseManager.setIapValid(true);
            showMessage("Grazie per aver aggiornato alla versione Pro.\n\n" +
                    "Premendo OK l'app verrà riavviata per avere tutte le funzionalità",true);
        }
    }

    private static void onAcknowledged(BillingResult billingResult)
    {

    }
    /**
     * Click handler of the buy button, wired in onCreateView.
     */
    private void onBuyClick(final View view) {
        launchPurchaseFlow();
    }
    /**
     * Restore link handler. It passes true so that each failure path of the check shows a toast.
     */
    private void onRestoreClick(final View view) {
        queryPurchases2(true);
    }
    /**
     * OK handler of the post-purchase dialog, which recreates the activity.
     */
    private void onConfirmRestart(final DialogInterface dialog, final int which) {
        restartApp();
    }
    /**
     * Close button handler of the dialog that reports billing as unsupported.
     */
    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Inflates the card, wraps it in a new FrameLayout with 8dp margins, picks a background from
     * the theme preference, and wires the cancel, buy, key-recheck and restore controls. It
     * returns the wrapper, not the inflated view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.profragment, container, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        FrameLayout targetViewParent = new FrameLayout(getActivity());
        targetViewParent.setLayoutParams(layoutParams);

        // Converts 8dp to pixels using the screen density. For example, a density of 2.0 gives
        // 16.0, which the cast truncates to 16 px.
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        // The wrapper and the inflated view hold the same LayoutParams object, so these margins
        // apply to both.
        layoutParams.setMargins(margin,margin,margin,margin);
        view.setLayoutParams(layoutParams);
        view.setLayoutParams(layoutParams);

        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to "dark" when the preference is unset. Any other stored value selects the
        // light card background.
        final String theme = sPrefs.getString("theme_color", "dark");


        if(theme.equals("dark"))
        {
            view.setBackgroundResource(R.drawable.background_card_dark);
        }
        else
        {
            view.setBackgroundResource(R.drawable.background_card);
        }

        final TextView tVPro = view.findViewById(R.id.tpro);
        // An optional "string" argument replaces the default message. newInstance never sets it,
        // so only callers that put it into the arguments themselves get custom text.
        if(getArguments() != null && getArguments().getString("string")!= null)
        {
            tVPro.setText(getArguments().getString("string"));
        }
        else
        {
            tVPro.setText("Per sbloccare la modalità offline è necessario acquistare la versione Pro di MilitariTest");
        }

        final Button cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getParentFragmentManager()!= null)
                {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        // The cancel button is shown only when the parent manager has back-stack entries, because
        // popBackStack would otherwise have nothing to pop.
        if(getParentFragmentManager()!= null && getParentFragmentManager().getBackStackEntryCount() > 0)
        {
            cancelButton.setVisibility(View.VISIBLE);
        }
        else
        {
            cancelButton.setVisibility(View.GONE);
        }
        final Button proButton = view.findViewById(R.id.btnPro);
        proButton.setText("Acquista versione Pro");
        proButton.setOnClickListener(this::onBuyClick);

        final TextView proKey = view.findViewById(R.id.btnRestKey);
        proKey.setText(Html.fromHtml("<u>Ricontrolla licenza Pro Key</u>"));
        // Key recheck. It deletes the "lc" file in the app's files directory. If the key app is
        // installed, it sends an explicit broadcast to that app's License component with its CHECK
        // action. If the app is missing, a toast asks for its latest version instead.
        proKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file is removed before the broadcast is sent, whether or not the key app
                // turns out to be installed.
                final File lcFile = new File(getActivity().getFilesDir() + "/lc");
                if (lcFile.exists())
                    lcFile.delete();
                // The launch intent is used only to test whether the key app's package is
                // installed. It is never started.
                final Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.exampledev.quiz_key");
                if (launchIntent != null) {
                    final android.content.ComponentName componentName = new
                            android.content.ComponentName("com.exampledev.quiz_key",
                            "com.exampledev.quiz_key.License");
                    final Intent i = new Intent();
                    i.setAction("com.exampledev.quiz_key.intent.action.CHECK");
                    // Lets the broadcast reach the key app even if it is in the stopped state, for
                    // example never launched since install or force-stopped.
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i.setComponent(componentName);
                    getActivity().sendBroadcast(i);
                } else
                {
                    Toast.makeText(getActivity(),"Per il controllo della licenza è necessaria la " +
                            "versione piu recente della Pro Key",Toast.LENGTH_LONG).show();
                }
            }
        });
        final TextView restoreButton = view.findViewById(R.id.btnRestIAB);
        restoreButton.setText(Html.fromHtml("<u>Ripristina acquisto in-app</u>"));
        restoreButton.setOnClickListener(this::onRestoreClick);

        // The inflated card becomes the only child of the margin wrapper returned below.
        targetViewParent.addView(view);
        return targetViewParent;
    }
    /**
     * Ends the billing connection only when the client reports ready. Otherwise the field and
     * billingReady keep their values.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(billingClient != null && billingClient.isReady())
        {
            billingClient.endConnection();
            billingClient = null;
            billingReady = false;
        }
    }
    /**
     * With restart false the OK button has no listener and only dismisses the dialog. With restart
     * true, OK calls onConfirmRestart, which recreates the activity.
     */
    void showMessage(final String msg,boolean restart) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        if (!restart) {
            builder.setNeutralButton("OK", null);
        } else {
            builder.setNeutralButton("OK", this::onConfirmRestart);
        }
        builder.create().show();
    }
    /**
     * Adds an "Error: " prefix and shows a dialog without restart.
     */
    void showError(final String e)
    {
        showMessage("Error: " + e, false);
    }
    /**
     * This fragment is the purchase listener for the new client. enablePendingPurchases is
     * required by this billing library for build to succeed.
     */
    void setupBillingClient() {
        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Requires billingClient to be non-null. After onDestroy clears it, startConnection would fail
        // until setupBillingClient runs again.
        startConnection();
    }
    /**
     * If the client is not ready, this only reconnects, and the user has to tap again once setup
     * has finished. When ready, it queries details for "versione_pro" as an in-app product and
     * launches the flow with the first result. An ITEM_ALREADY_OWNED response turns into a silent
     * restore through queryPurchases2(false). An empty details list shows a "not found" error.
     */
    public void launchPurchaseFlow() {
        if (!billingReady) {
            startConnection();
        } else {
            // A raw list holding the single product id to look up.
            final List skuList = new ArrayList();
            skuList.add("versione_pro");
            final SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List skuDetailsList
                        ) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    final BillingFlowParams purchaseParams =
                                            BillingFlowParams.newBuilder()
                                                    .setSkuDetails((SkuDetails) skuDetailsList.get(0))
                                                    .build();
                                    // This result only says whether the purchase screen could
                                    // start. The purchase itself is reported later through
                                    // onPurchasesUpdated.
                                    final BillingResult responseCode = billingClient.launchBillingFlow(getActivity(), purchaseParams);
                                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                    {
                                        if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                                        {
                                            queryPurchases2(false);
                                        }
                                        else
                                        {
                                            showError("Si è verificato un errore\nERROR CODE: " + responseCode.getResponseCode());
                                        }
                                    }
                                }
                                else
                                {
                                    showError("Si è verificato un errore\nERROR CODE: not found");

                                }
                            } else {
                                showError("Si è verificato un errore\nERROR CODE: " + billingResult.getResponseCode());
                            }
                        }
                    }
            );
        }
    }
    /**
     * Runs on every creation, including recreation, so each instance builds its own client and
     * starts connecting at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        position = getArguments().getInt("position");
        setupBillingClient();
    }

    /**
     * Cancelable alert with a caller-supplied icon, title and message. Its single close button
     * dismisses it.
     */
    void showMarketNotSupportedDialog(final int iconId, final int titleId,
                                      final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(iconId);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.donations__button_close,
                ProUpgradeFragment::dismissDialog);
        builder.show();
    }

    /**
     * Rechecks owned in-app purchases and looks only at the first one. If it is a PURCHASED
     * "versione_pro" with a valid signature, a server call decides the outcome. A bad signature
     * leaves the license untouched and shows no toast. An empty list or a non-matching first
     * purchase marks the license invalid. A non-OK query response only logs a warning. If the
     * client is not ready, it reconnects instead.
     */
    public void queryPurchases2(final boolean withToast) {
        if (billingReady) {
            // "inapp" is the value of BillingClient.SkuType.INAPP, so only one-time products are
            // returned.
            billingClient.queryPurchasesAsync("inapp",
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(
                                BillingResult billingResult,
                                List purchases
                        ) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i("Pro iap",
                                        "Skipped subscription purchases query since they are not supported"
                                );
                                // For example, a list whose first entry is another product and
                                // whose second is "versione_pro" fails this test and takes the
                                // invalid branch.
                                if (purchases.size() > 0 && purchases.get(0) != null && ((Purchase) purchases.get(0)).getSkus().get(0).equals("versione_pro")
                                        && ((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if(isValidSignature(((Purchase) purchases.get(0)).getOriginalJson(), ((Purchase) purchases.get(0)).getSignature()))
                                    {
                                        // Let the server confirm the purchase token
                                        final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance("europe-west1");
                                        // The payload holds the first SKU, the purchase token and
                                        // a fixed package name.
                                        final Map<String, Object> data = new HashMap<>();
                                        data.put("sku_id",((Purchase) purchases.get(0)).getSkus().get(0));
                                        data.put("purchase_token",((Purchase) purchases.get(0)).getPurchaseToken());
                                        data.put("package_name","com.exampledev.quiz");
                                        mFunctions.getHttpsCallable("verifyPurchase")
                                                .call(data)
                                                .addOnCompleteListener(
                                                        (task) ->
                                                        {
                                                            if (task.isSuccessful() && task.getResult() != null) {
                                                                final HttpsCallableResult httpsCallableResult = (HttpsCallableResult) task.getResult();
                                                                // The callable's data is serialized with Gson and
                                                                // reparsed with org.json to read "status". A missing
                                                                // or non-integer status throws JSONException, which
                                                                // the catch below handles as a failure.
                                                                final String jsonString = new Gson().toJson(httpsCallableResult.getData());
                                                                final JSONObject mainObject;
                                                                try {
                                                                    mainObject = new JSONObject(jsonString);

                                                                    final int status = mainObject.getInt("status");
                                                                    // Only status 200 grants the license, and the
                                                                    // activity is then recreated. Any other status
                                                                    // consumes the purchase and marks the license
                                                                    // invalid.
                                                                    if (status == 200) {
                                                                        LicenseManager.setIapValid(true);
                                                                        restartApp();
                                                                    } else {
                                                                        Log.d("Pro iap", "handleConsumablePurchasesAsync");
                                                                        final ConsumeParams consumeParams =
                                                                                ConsumeParams.newBuilder()
                                                                                        .setPurchaseToken(((Purchase) purchases.get(0)).getPurchaseToken())
                                                                                        .build();
                                                                        // Consumption is asynchronous and its result is only
                                                                        // logged. A consumed purchase is no longer owned, so
                                                                        // the product can be bought again.
                                                                        billingClient.consumeAsync(consumeParams, (cbillingResult, s) -> logConsumeResult(billingResult,cbillingResult,s));
                                                                        LicenseManager.setIapValid(false);
                                                                        if (withToast) {
                                                                            if (getActivity() != null) {
                                                                                // The completion callback is not assumed to run on
                                                                                // the UI thread, so toasts are posted through
                                                                                // runOnUiThread. They are skipped when getActivity() returns
                                                                                // null.
                                                                                getActivity().runOnUiThread(ProUpgradeFragment.this::showNoPurchaseToast);
                                                                            }
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    // A malformed server response is treated like no
                                                                    // purchase: the license is marked invalid, and a
                                                                    // toast appears when requested.
                                                                    e.printStackTrace();
                                                                    LicenseManager.setIapValid(false);
                                                                    if (withToast) {
                                                                        if (getActivity() != null) {
                                                                            getActivity().runOnUiThread(ProUpgradeFragment.this::showNoPurchaseToastOnError);
                                                                        }
                                                                    }
                                                                }

                                                            } else {
                                                                // The call failed or returned no result. The
                                                                // exception is printed if there is one, and the
                                                                // license is marked invalid.
                                                                Throwable e = task.getException();
                                                                if(e!=null)
                                                                {
                                                                    e.printStackTrace();
                                                                }
                                                                LicenseManager.setIapValid(false);
                                                                if (withToast) {
                                                                    if (getActivity() != null) {
                                                                        getActivity().runOnUiThread(ProUpgradeFragment.this::showNoPurchaseToastOnFailure);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                );
                                    }
                                } else {
                                    // No matching first purchase, including an empty list.
                                    LicenseManager.setIapValid(false);
                                    if (withToast) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(ProUpgradeFragment.this::showNoPurchaseToastOnEmpty);
                                        }
                                    }
                                }
                            } else
                            {
                                // A failed query leaves the license state unchanged and shows no
                                // toast, even when withToast is true.
                                Log.w("Pro iap", "queryPurchases() got an error response code: " +
                                        billingResult.getResponseCode());
                            }
                            Log.d("Pro iap", "Query inventory was successful.");
                        }
                    });
        } else {
            startConnection();
        }
    }

    /**
     * Connects asynchronously. On OK it sets billingReady and runs a silent purchase recheck.
     * BILLING_UNAVAILABLE and FEATURE_NOT_SUPPORTED open the unsupported-market dialog, and any
     * other code opens a generic error dialog.
     */
    void startConnection() {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    Log.d("Pro iap", "Setup successful. Querying inventory.");
                    queryPurchases2(false);
                } else {
                    // Handle failure

                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                    {
                        showMarketNotSupportedDialog(android.R.drawable.ic_dialog_alert,
                                R.string.iap__google_android_market_not_supported_title,
                                getString(R.string.iap__google_android_market_not_supported) + "\nERROR CODE: " + billingResult.getResponseCode()
                        );
                    }
                    else
                    {
                        showError("Si è verificato un errore\nERROR CODE: " + billingResult.getResponseCode());
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is not retried here. The next buy or restore tap calls
                // startConnection again.
                billingReady = false;
            }
        });
    }
    /**
     * Each no-purchase path has its own method, but all four show the same short toast. The
     * callers post them through runOnUiThread.
     */
    private void showNoPurchaseToast() {
        Toast.makeText(getActivity(), "Nessun acquisto trovato", Toast.LENGTH_SHORT).show();
    }
    private void showNoPurchaseToastOnError() {
        Toast.makeText(getActivity(), "Nessun acquisto trovato", Toast.LENGTH_SHORT).show();
    }
    private void showNoPurchaseToastOnFailure() {
        Toast.makeText(getActivity(), "Nessun acquisto trovato", Toast.LENGTH_SHORT).show();
    }
    private void showNoPurchaseToastOnEmpty() {
        Toast.makeText(getActivity(), "Nessun acquisto trovato", Toast.LENGTH_SHORT).show();
    }
    /**
     * Logs whether consumption succeeded, judged by the response code of the consume callback.
     */
    private static void logConsumeResult(BillingResult billingResult,
                                  BillingResult cbillingResult, String s)
    {
        if (cbillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("Pro iap", "Consumed the old purchase that hasn't already been acknowledged");
        } else {
            Log.d("Pro iap", "Error consume the old purchase that hasn't already been acknowledged -> %s" + billingResult.getResponseCode());
        }
    }

}
