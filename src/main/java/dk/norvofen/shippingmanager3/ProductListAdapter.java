/*
 * Backs a ListView of purchasable products and forwards buy-button taps to the purchase view. The
 * adapter keeps the caller's list object itself, so items the caller adds later appear once it
 * notifies the adapter. getView builds or recycles a row, caches its widgets in a holder and
 * stores the row position on the buy button. onClick reads that position back to pick the product
 * and calls buy.
 */
package dk.norvofen.shippingmanager3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import dk.norvofen.shippingmanager3.model.Product;
import dk.norvofen.shippingmanager3.model.ProductViewHolder;
import dk.norvofen.shippingmanager3.views.ProductPurchaseView;

import java.util.ArrayList;

public class ProductListAdapter extends BaseAdapter implements  View.OnClickListener {
	private ArrayList<Product> products = new ArrayList<Product>();
	private Context context;
	/**
	 * Static, so every adapter shares one inflater and each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
    private ProductPurchaseView purchaseView;

    public ProductListAdapter(ProductPurchaseView purchaseView,Context c, ArrayList<Product> products) {
    	context = c;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.products = products;
        this.purchaseView = purchaseView;
    }

    public int getCount() {
        return products.size();
    }

    public Object getItem(int position) {
        return products.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View vi = convertView;
    	ProductViewHolder holder;
    	// A recycled row already carries its holder in its tag, so view lookups happen only when a
    	// row is first inflated.
    	if (vi != null) {
    		holder = (ProductViewHolder) vi.getTag();
    	} else {
    		vi = inflater.inflate(R.layout.product_row, parent, false);
    		holder = new ProductViewHolder();
    		holder.buyButton = (Button) vi.findViewById(R.id.product_buy_button);
    		holder.titleTextView = (TextView) vi.findViewById(R.id.product_title);
    		holder.descriptionTextView = (TextView) vi.findViewById(R.id.product_description);
    		holder.priceTextView = (TextView) vi.findViewById(R.id.product_price);
    		holder.buyButton.setOnClickListener(this);
    		vi.setTag(holder);
    	}
    	Product p = products.get(position);
    	holder.titleTextView.setText(p.title);
    	holder.descriptionTextView.setText(p.description);
    	holder.priceTextView.setText(p.price);
    	// Reset on every bind because a recycled button keeps the position of the row it last
    	// showed.
    	holder.buyButton.setTag(position);
        return vi;
    }

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		// Guards against a position tagged before the list shrank.
		if(index < products.size()) {
			Product p = products.get(index);
			purchaseView.buy(p);
		}
		
	}
}
