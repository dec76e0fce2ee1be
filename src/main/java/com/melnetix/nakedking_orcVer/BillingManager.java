package com.melnetix.nakedking_orcVer;

import com.android.billingclient.api.aa;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.o;
import com.android.billingclient.api.s;
import com.android.billingclient.api.v;
import com.android.billingclient.api.w;
import com.android.billingclient.api.y;
import com.android.billingclient.api.z;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements v{
	final MyGame game;
	o consumeListener;

	public BillingManager(final MyGame game) {
		this.game = game;
		consumeListener = new o() {
			public void a(int rspCode, String purchaseToken) {
				if (rspCode == 0){ // consume success
					MMain.log("CONSUME ==================" + purchaseToken);
					game.applyStage();
				}
			}
		};
		game.billingClient = com.android.billingclient.api.c.a(MyGame.appContext).a(this).a();
		game.billingClient.a(new k() {
			public void a(int rspCode) { // connection setup result
				if (rspCode == 0) {
					MMain.log("CONNECT BILLING MANAGER=================");
				}
			}
			public void a() {
			}

		});
	}

	private void consumePurchase(s purchase) {
		game.billingClient.a(purchase.e(), consumeListener);
	}

	public void querySkuDetails() {

		List<String> prodIds = new ArrayList<String>();
		for (int i = 0; i < GameData.productIds.length; ++i) {
			prodIds.add(GameData.productIds[i]);
		}
		
		z paramsBld = y.c();
		paramsBld.a(prodIds).a("inapp");
		game.billingClient.a(paramsBld.a(), new aa() {
			public void a(int rspCode, List<w> skuDetailsList) {
				if (rspCode != 0) { // read details of iap products error occured
					MMain.log("ERROR OCCURED WHILE GET INAPP INFO : " + rspCode);
				}
				else {
					if (null != skuDetailsList) { 
						for (int i = 0; i < skuDetailsList.size(); ++i) {
							w detail = skuDetailsList.get(i);		
							MMain.log("SKU INFO [" + i + "] ======" + detail.f()  + " / " + detail.c());
						}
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
		game.stageIndex = si;
		l flowParams = l.i().b(
				"inapp").a(
				GameData.productIds[si]).a();
		int response = game.billingClient.a(game.activity, flowParams);
		if (0 == response) {
			game.stageIndex = si;
		}
	}
	
	@Override
	public void a(int responseCode, List<s> purchases) {
		if (responseCode == 0) {
			for (s purchase : purchases) {
				consumePurchase(purchase);
			}
		}
	}

}
