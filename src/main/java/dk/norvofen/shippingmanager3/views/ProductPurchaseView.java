/*
 * Shows in-app products from the store and runs their purchase through Play billing and a backend
 * confirmation call. The constructor starts billing setup. Once setup succeeds, an inventory query
 * fills the shared product list and resends any purchase the store still reports as owned. A buy
 * tap launches the purchase flow, and its success hands the purchase to amPurchase, which reports
 * it to the server, consumes it and closes the subview through closeInterface. The activePurchase
 * flag blocks new purchase flows until that sequence finishes or fails.
 */
package dk.norvofen.shippingmanager3.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dk.norvofen.shippingmanager3.Interfaces.SubViewCloseInterface;
import dk.norvofen.shippingmanager3.ProductListAdapter;
import dk.norvofen.shippingmanager3.R;
import dk.norvofen.shippingmanager3.model.Product;
import dk.norvofen.shippingmanager3.utils.Statics;

import java.util.ArrayList;

public class ProductPurchaseView extends SubView {
	private ListView productsList;
	private ProductListAdapter productsAdapter;
	private SubViewCloseInterface closeInterface;
	private ArrayList<Product> products;
	/**
	 * Set when a purchase flow starts and cleared on purchase failure, on consume failure or when
	 * the server call completes.
	 */
	private boolean activePurchase;
	private Activity activity;
	private ArrayList<String> skus;
	private IabHelper iapHelper;
	private final String secret = "YOUR_BASE64_PUBLIC_KEY";
	private final String paymentCode = "";
	private final int BUY_REQUEST = 7366;
	private Product activeProduct;
	private int purchasedAmount=0;
	
	public ProductPurchaseView(Activity activity, SubViewCloseInterface closeInterface) {
		super(activity,R.layout.products_fragment);
		this.activity = activity;
		this.closeInterface = closeInterface;
		this.products = new ArrayList<Product>();
        productsList = (ListView) rootView.findViewById(R.id.product_list);
		productsAdapter = new ProductListAdapter(this, context,products);
		productsList.setAdapter(productsAdapter);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.products_description_text);
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        int[] clickViews = {R.id.products_back_button};
        initClickViews(clickViews);
        
        // Queried in this order, which is also the order products appear in the list.
        skus = new ArrayList<String>();
        skus.add("am1");
        skus.add("am2");
        skus.add("am3");
        skus.add("am4");
        skus.add("am5");
        skus.add("am6");
        
        iapHelper = new IabHelper(context,secret);
        
        // Setup is asynchronous, and the inventory query (with SKU details) runs only if setup
        // succeeds, so a failed setup leaves the list empty.
        iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result){
            	if (result.isSuccess()) {
            		iapHelper.queryInventoryAsync(true, skus, mQueryFinishedListener);
            	}
            }
        });
	}
	
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.e("E","Top");
			if (result.isFailure() || inventory == null) {
				return;
			}

			Log.e("E","Prior to loop");
			for(String s : skus) {
				// SKUs the store returns no details for are left out of the list.
				if(inventory.hasDetails(s)) {
					SkuDetails details = inventory.getSkuDetails(s);
					String price = details.getPrice();
					String title = details.getTitle();
					String description = details.getDescription();
					
					Purchase purchase = inventory.getPurchase(s);
					// An owned purchase that was not yet consumed is sent to the server again
					// before its product is listed.
					if(purchase != null) {
						amPurchase(purchase);
					}
					
					Product p = new Product();
					p.sku = s;
					// Removes a fixed parenthesised text from the store title.
					title = title.replace("(Airline Manager 2)", "");
					p.title = title;
					Log.e("PRODUCT:",title);
					p.description = description;
					p.price = price;
					products.add(p);
				}
			}
			Log.e("E","After loop");
			// Redraws the list only when it holds at least one product.
			if(products.size() > 0) {
				productsAdapter.notifyDataSetInvalidated();
			}
		}
	};
	
	public void buy(Product product) {
		// Ignores taps while another purchase is in progress.
		if(!activePurchase) {
			this.activePurchase = true;
			String sku = product.sku;
			iapHelper.launchPurchaseFlow(activity, sku, BUY_REQUEST, mPurchaseFinishedListener, "");
		}
	}
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure only the busy flag is cleared, and nothing is reported to the server.
            if (result.isFailure()) {
                activePurchase = false;
                return;
            } else {

                amPurchase(purchase);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // Only a failed consume clears the busy flag here; the server callback clears it in
            // every case.
            if (result.isSuccess()) {

            }
            else {
            	activePurchase = false;
            }
        }
    };
    
    private void amPurchase(final Purchase purchase) {
    	String id = PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
    	String token = Statics.getToken(id);
    	String url = context.getResources().getString(R.string.purchase_url);
    	String iapType = purchase.getSku();
    	String iapToken = purchase.getToken();
    	String orderId = purchase.getOrderId();
    	
    	// The purchase_url template must take five arguments in this order: user id, token, SKU,
    	// purchase token, order id.
    	String amFormattedPurchaseUrl = String.format(url , id, token, iapType, iapToken, orderId);
    	
    	// Ion performs the request asynchronously and runs the callback once with either an
    	// exception or the parsed JSON object.
    	Ion.with(context).load(amFormattedPurchaseUrl).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// A network or parse failure still consumes the purchase, then offers to resend
				// the same purchase details.
				if(e != null) {
					e.printStackTrace();
					Log.e("ERROR", "WAS", e);
					
					if(iapHelper != null) {
						iapHelper.consumeAsync(purchase,new IabHelper.OnConsumeFinishedListener() {
						    public void onConsumeFinished(Purchase purchase, IabResult result) {
						    }
						});
					}
					showRetryAlert(purchase);
				} else {
					JsonElement success_element = result.get("Success");

					// Success counts only when the response has a Success field that reads as
					// true.
					if(success_element != null && success_element.getAsBoolean()) {
						if(iapHelper != null) {
							iapHelper.consumeAsync(purchase, mConsumeFinishedListener);
							
							JsonElement plusaccount = result.get("plusaccount");
							
							// A primitive plusaccount value is passed as the amount before the
							// plain close call.
							if(plusaccount != null && plusaccount.isJsonPrimitive()) {
								int value = plusaccount.getAsInt();
								closeInterface.closeSubview(ProductPurchaseView.this,value);
							}
							
							closeInterface.closeSubview(ProductPurchaseView.this);
						}
						
						if(activeProduct != null) {
            				try {
            					activeProduct.getDescriptionPrice();
            				} catch(NumberFormatException e2) {
            					//Do nothing
            				}
						}
					} else {
						// A rejected or unreadable reply is consumed as well, and the user is
						// offered a retry.
						if(iapHelper != null) {
							iapHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(Purchase purchase, IabResult result) {
								}
							});
						}

						showRetryAlert(purchase);
					}
				}
				
				// Runs after every branch, so the next buy tap is accepted once the server has
				// answered.
				activePurchase = false;
			}
		});
	}
	

	/**
	 * Yes resends the same purchase through amPurchase, starting a new server call; No just
	 * dismisses the dialog.
	 */
	private void showRetryAlert(final Purchase purchase) {
		new AlertDialog.Builder(activity)
				.setTitle(context.getResources().getString(R.string.purchase_retry_title))
				.setMessage(context.getResources().getString(R.string.purchase_retry_msg))
				.setPositiveButton(context.getResources().getString(R.string.exit_btn_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						amPurchase(purchase);
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.exit_btn_no), null)
				.show();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch(id) {
		case R.id.products_back_button:
			closeInterface.closeSubview(this);
			break;
		}
	}

	/**
	 * Disposes billing and nulls the helper, so later server callbacks skip consuming.
	 */
	public void destroy() {
		if (iapHelper != null) {
			iapHelper.dispose();
		}
		
		iapHelper = null;
		purchasedAmount = 0;
	}

	@Override
	public int getAmount() {
		return purchasedAmount;
	}
	
	public IabHelper getIapHelper() {
		return iapHelper;
	}
}
