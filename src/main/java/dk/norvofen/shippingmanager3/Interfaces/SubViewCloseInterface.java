/*
 * Callbacks a subview uses to ask its host to close it, optionally with an amount, or to apply
 * configuration text.
 */
package dk.norvofen.shippingmanager3.Interfaces;

import dk.norvofen.shippingmanager3.views.SubView;

public interface SubViewCloseInterface {
	public void closeSubview(SubView subview);
	public void closeSubview(SubView subview,int amount);
	public void applyConfiguration(String configuration);
}
