/*
 * Base for screens built from one inflated layout; subclasses supply click handling, teardown and
 * an amount for their host.
 */
package dk.norvofen.shippingmanager3.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SubView implements View.OnClickListener {
    protected LayoutInflater inflater;
    protected Context context;
    protected View rootView;

    public SubView(Context context, int layoutID) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller attaches getView() to its own container.
        rootView = inflater.inflate(layoutID,null);
    }

    public abstract void destroy();

    public View getView() {
        return rootView;
    }
    
    protected void initClickViews(int[] viewIds) {
		for(int id : viewIds) {
			// Each id must exist in the layout, otherwise findViewById returns null and
			// setOnClickListener throws.
			View v = rootView.findViewById(id);
			v.setOnClickListener(this);
		}
    }

    public abstract int getAmount();
    
}
