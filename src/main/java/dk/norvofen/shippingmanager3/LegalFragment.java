package dk.norvofen.shippingmanager3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The legal documents, shown over the game by Game.openLegal; the close control removes it again.
 */
public class LegalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal, container, false);
        view.findViewById(R.id.legal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Game) getActivity()).removeFragment();
            }
        });
        return view;
    }
}
