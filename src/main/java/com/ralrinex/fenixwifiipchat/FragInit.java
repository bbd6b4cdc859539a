package com.ralrinex.fenixwifiipchat;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Start tab shown by Init.onCreate; it only inflates init_frag and sets no listeners.
 */
public class FragInit extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Pegando o layout do fragment e exibindo ele na classe
        View view = inflater.inflate(R.layout.init_frag, null, true);

        return view;

    }// Fecha o método onCreateView

}// Fecha a classe FragInit
