/*
 * Drives the Pro panel of the contest screen under Robolectric and checks that buying, a purchase
 * with a bad signature, restoring and the Pro Key recheck all leave LicenseManager.checkLicense
 * false. Each test relies on the contest row written in setUp, opens SingleActivity_NEW on it
 * through openPro, presses one panel button through click, and then reads the latest dialog, toast
 * or licence state. Purchases are seeded with BillingClient.setTestPurchases before the click that
 * reads them. tearDown calls it with no arguments, so a seeded purchase does not carry into the
 * next test.
 */
package app.contest.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import app.db.QuizDao;
import app.license.LicenseManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galnovia.quiz.R;
import com.miterix.quiz.info.SingleActivity_NEW;

import contentserver.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The Pro panel reached from the simulation tab: every way to Pro ends unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeFragmentTest {

    /**
     * Purchase JSON shared by the two signature tests; the signed-restore test computes its
     * signature over exactly these characters as UTF-8, so any change here must keep both tests in
     * step.
     */
    private static final String PURCHASE = "{\"productId\":\"versione_pro\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}";

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerRule server = new ServerRule();
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // The intent built in openPro names VFP2024, so this row must exist before the activity is
        // built.
        new QuizDao(context).open().insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, 0, 0, 1, 1, 3, "fap", "FAP", 2, 0, 0, 1);
    }

    @After
    public void tearDown() {
        BillingClient.setTestPurchases();
    }

    /** Opens the contest, then the Pro panel of its simulation tab. */
    private ProUpgradeFragment openPro() throws Exception {
        Intent intent = new Intent(context, SingleActivity_NEW.class).putExtra("idConcorso", "VFP2024");
        activity = Robolectric.buildActivity(SingleActivity_NEW.class, intent).setup().get();
        // Polls up to 500 rounds of 10 ms, about 5 s, while a dialog is still showing, idling the
        // main looper each round so work posted from other threads can dismiss it; if no dialog
        // was ever shown the loop ends at once.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // btnPro2 puts the panel into simulate_root_frame1; the idle lets that fragment
        // transaction commit before findFragmentById reads it back for the cast.
        activity.findViewById(R.id.btnPro2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ProUpgradeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.simulate_root_frame1);
    }

    private void click(ProUpgradeFragment pro, int id) {
        pro.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyEndsUnpaid() throws Exception {
        ProUpgradeFragment pro = openPro();
        // The dialog on screen before the click; assertSame afterwards proves the click opened no
        // new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(pro, R.id.btnPro);
        // the purchase sheet closes without buying: no message, no licence
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(LicenseManager.checkLicense(context, false));
    }

    @Test
    public void boughtPurchaseWithBadSignatureIsRejected() throws Exception {
        // A 256-byte signature that no key produced, Base64-encoded without line breaks so it
        // stays one token.
        Purchase forged = new Purchase(PURCHASE, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        BillingClient.setTestPurchases(forged);
        ProUpgradeFragment pro = openPro();
        Dialog before = ShadowDialog.getLatestDialog();
        click(pro, R.id.btnPro);
        // The purchase is acknowledged although its signature fails, yet no licence follows and no
        // dialog opens.
        assertTrue(forged.isAcknowledged());
        assertFalse(LicenseManager.checkLicense(context, false));
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoreFindsNoPurchase() throws Exception {
        ProUpgradeFragment pro = openPro();
        click(pro, R.id.btnRestIAB);
        assertEquals("Nessun acquisto trovato", ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseManager.checkLicense(context, false));
    }

    @Test
    public void restoreOfSignedPurchaseIsRefusedByTheServer() throws Exception {
        // A fresh RSA pair signs the purchase JSON with SHA1withRSA, so this signature verifies
        // against the public key handed to the panel below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        Purchase signed = new Purchase(PURCHASE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        ProUpgradeFragment pro = openPro();
        // The key goes in as the X.509 bytes from getEncoded, Base64-encoded; it can only be set
        // after openPro, once the fragment exists, and before the click that checks the purchase.
        pro.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        BillingClient.setTestPurchases(signed);
        click(pro, R.id.btnRestIAB);
        // The signature verifies, yet the restore still ends with the no-purchase toast and no
        // licence.
        assertEquals("Nessun acquisto trovato", ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseManager.checkLicense(context, false));
    }

    @Test
    public void proKeyRecheckNeedsTheKeyApp() throws Exception {
        ProUpgradeFragment pro = openPro();
        // The file lc in the activity's files dir; the recheck deletes it before reporting that
        // the key app is needed.
        File lc = new File(activity.getFilesDir(), "lc");
        assertTrue(lc.createNewFile());
        click(pro, R.id.btnRestKey);
        assertFalse(lc.exists());
        assertEquals("Per il controllo della licenza è necessaria la versione piu recente della Pro Key",
                ShadowToast.getTextOfLatestToast());
        // No broadcast is sent when the key app cannot be reached.
        assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
    }
}
