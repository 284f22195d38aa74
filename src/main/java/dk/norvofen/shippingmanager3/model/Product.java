/*
 * Plain product record. getDescriptionPrice maps SKUs am1 to am4 to fixed amounts and returns 0
 * for any other or null SKU.
 */
package dk.norvofen.shippingmanager3.model;

public class Product {
	public String title;
	public String description;
	public String price;
	public String sku;
	
	public int getDescriptionPrice() {
		if(sku != null) {
			if(sku.equals("am1")) {
				return  5000000;
			}
			if(sku.equals("am2")) {
				return 10000000;
			}
			if(sku.equals("am3")) {
				return 20000000;
			}
			if(sku.equals("am4")) {
				return 50000000;
			}
		}
		
		return 0;
	}
}
