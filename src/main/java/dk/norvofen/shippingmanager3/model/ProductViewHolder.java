/*
 * Caches one product row's widgets so recycled rows skip view lookups.
 */
package dk.norvofen.shippingmanager3.model;

import android.widget.Button;
import android.widget.TextView;

public class ProductViewHolder {
	public Button buyButton;
	public TextView titleTextView;
	public TextView descriptionTextView;
	public TextView priceTextView;
}
