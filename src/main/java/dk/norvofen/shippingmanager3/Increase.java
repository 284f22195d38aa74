/*
 * Shows a ProductPurchaseView as its whole screen and serves as that view's close handler, passing
 * activity results and destruction to the view before the framework gets them.
 */
package dk.norvofen.shippingmanager3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dk.norvofen.shippingmanager3.Interfaces.SubViewCloseInterface;
import dk.norvofen.shippingmanager3.views.ProductPurchaseView;
import dk.norvofen.shippingmanager3.views.SubView;

/**
 * The store, started by Game.launchIncrease; an amount bought goes back to Game as the result.
 */
public class Increase extends Activity implements SubViewCloseInterface {
    private ProductPurchaseView productView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productView = new ProductPurchaseView(this, this);
        setContentView(productView.getView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The view's billing helper sees every activity result first; only a result it reports as
        // not its own goes on to the superclass.
        if (!productView.getIapHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        productView.destroy();
        super.onDestroy();
    }

    @Override
    public void closeSubview(SubView subview) {
        finish();
    }

    @Override
    public void closeSubview(SubView subview, int amount) {
        // Stores the amount under Game.EXTRA_MESSAGE_2 with RESULT_OK for Game to read; unlike the
        // plain close above, this method does not call finish itself.
        Intent data = new Intent();
        data.putExtra(Game.EXTRA_MESSAGE_2, amount);
        setResult(RESULT_OK, data);
    }

    @Override
    public void applyConfiguration(String configuration) {
    }
}
