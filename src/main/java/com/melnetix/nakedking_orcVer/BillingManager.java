/*
 * Connects the game to Google Play Billing and handles one-time in-app purchases. The constructor
 * builds the BillingClient, stores it on the game and starts connecting. querySkuDetails loads
 * product details for GameData.productIds into game.purchaseList. buy records the chosen index in
 * game.productIndex and opens the store's purchase screen. Its results arrive in
 * onPurchasesUpdated, which consumes each purchase; a successful consume calls game.applyPurchase,
 * so products can be bought again. Queries and purchases depend on the connection started in the
 * constructor having succeeded.
 */
package com.melnetix.nakedking_orcVer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener{
	final MyGame game;
	/**
	 * One listener is shared by every consume; it receives only the token, so game.applyPurchase
	 * is called with nothing about which purchase finished.
	 */
	ConsumeResponseListener consumeListener;

	public BillingManager(final MyGame game) {
		this.game = game;
		consumeListener = new ConsumeResponseListener() {
			public void onConsumeResponse(int rspCode, String purchaseToken) {
				// A response code of 0 is the Billing library's OK; failed consumes leave the
				// purchase unapplied and unconsumed.
				if (rspCode == 0){ // consume success
					MMain.log("CONSUME ==================" + purchaseToken);
					game.applyPurchase();
				}
			}
		};
		// Registering this object as listener routes results of launchBillingFlow to
		// onPurchasesUpdated.
		game.billingClient = BillingClient.newBuilder(MyGame.appContext).setListener(this).build();
		game.billingClient.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(int rspCode) { // connection setup result
				if (rspCode == 0) {
					MMain.log("CONNECT BILLING MANAGER=================");
				}
			}
			// A lost connection is not re-established by this class.
			public void onBillingServiceDisconnected() {
			}

		});
	}

	private void consumePurchase(Purchase purchase) {
		game.billingClient.consumeAsync(purchase.getPurchaseToken(), consumeListener);
	}

	public void querySkuDetails() {

		// The array is copied because setSkusList takes a List.
		List<String> prodIds = new ArrayList<String>();
		for (int i = 0; i < GameData.productIds.length; ++i) {
			prodIds.add(GameData.productIds[i]);
		}
		
		SkuDetailsParams.Builder paramsBld = SkuDetailsParams.newBuilder();
		// The "inapp" type selects one-time products, matching the type used in buy.
		paramsBld.setSkusList(prodIds).setType("inapp");
		game.billingClient.querySkuDetailsAsync(paramsBld.build(), new SkuDetailsResponseListener() {
			public void onSkuDetailsResponse(int rspCode, List<SkuDetails> skuDetailsList) {
				if (rspCode != 0) { // read details of iap products error occured
					MMain.log("ERROR OCCURED WHILE GET INAPP INFO : " + rspCode);
				}
				else {
					if (null != skuDetailsList) { 
						for (int i = 0; i < skuDetailsList.size(); ++i) {
							SkuDetails detail = skuDetailsList.get(i);		
							MMain.log("SKU INFO [" + i + "] ======" + detail.getSku()  + " / " + detail.getType());
						}
						// The list is replaced only on success with a non-null list, so an error
						// keeps whatever purchaseList held before.
						game.purchaseList = skuDetailsList;
					}
					else { // no iap product information
						 MMain.log("NO INAPP INFO : " + rspCode);
					}
				}
			}
		});
	}

	public void buy(int si) {
		game.productIndex = si;
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setType(
				"inapp").setSku(
				GameData.productIds[si]).build();
		// The returned code only says whether the flow opened; the purchase outcome comes later
		// through onPurchasesUpdated.
		int response = game.billingClient.launchBillingFlow(game.activity, flowParams);
		if (0 == response) {
			game.productIndex = si;
		}
	}
	
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// Non-zero codes, such as a user cancel, are ignored; with code 0 the purchases list is
		// iterated without a null check.
		if (responseCode == 0) {
			for (Purchase purchase : purchases) {
				consumePurchase(purchase);
			}
		}
	}

}
