package gr.brimeza.databases.flavours.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base for fragments that report to their host activity. The host is taken as the listener when it
 * implements FragmentInteractionListener (or one of its sub-interfaces); otherwise the field stays
 * null.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentInteractionListener fragmentInteractionListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener)
            fragmentInteractionListener = (FragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentInteractionListener = null;
    }

    /**
     * Marker for the listeners that the fragments' own interfaces extend.
     */
    public interface FragmentInteractionListener {
    }
}
