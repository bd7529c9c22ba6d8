package com.valrovex.piustyle;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrovex.piustyle.util.CommonMethods;
import com.idunnololz.widgets.CustomDrawerLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the account menu in the right-hand drawer. The host activity must implement
 * UserDrawerCallbacks, or onAttach throws. setUp must run before the drawer is toggled.
 */
public class UserDrawerFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private UserDrawerCallbacks mCallbacks;

    private CustomDrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    public UserDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_user_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Users of this fragment must call this method to set up the user drawer.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, CustomDrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        setupMenu();
    }

    /**
     * Labels the rows in the stored locale's language. The order must match
     * MainActivity.onUserDrawerItemSelected.
     */
    public void setupMenu() {
        List<String> userItems;
        String currentLanguage = CommonMethods.getStringFromDefaults(getActivity(), "locale");

        if (currentLanguage.equals("nl")) {
            userItems = Arrays.asList("MIJN BESTELLINGEN", "PROFIELGEGEVENS", "PROFIEL BEWERKEN",
                    "ADRES TOEVOEGEN", "NIEUWSBRIEF VOORKEUREN", "CUSTOMER SERVICE", "UITLOGGEN");
        } else if (currentLanguage.equals("es")) {
            userItems = Arrays.asList("MIS PEDIDOS", "DATOS DEL PERFIL", "EDITAR PERFIL",
                    "AÑADIR DIRECCIÓN", "PREFERENCIAS NEWSLETTER", "AYUDA", "CERRAR SESIÓN");
        } else {
            userItems = Arrays.asList("I MIEI ORDINI", "INFO PROFILO", "MODIFICA PROFILO",
                    "AGGIUNGI INDIRIZZO", "PREFERENZE NEWSLETTER", "CUSTOMER SERVICE", "ESCI");
        }

        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_item, R.id.tvMenuText, userItems));
    }

    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onUserDrawerItemSelected(position);
        }
    }

    private boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Requires setUp to have set the layout and container view.
     */
    public void toggleDrawer() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (UserDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement UserDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface UserDrawerCallbacks {
        /**
         * Called when a row of the user drawer is selected.
         */
        void onUserDrawerItemSelected(int position);
    }
}
