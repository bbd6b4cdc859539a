package com.ralrinex.fenixwifiipchat;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Server tab: reads the port and opens HomeScreen with it as the "port" extra.
 */
public class FragServer extends Fragment{

    //Atributos
    private EditText editPort;
    private Button btnUpServer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Pegando o layout do fragment e exibindo ele na classe
        View view = inflater.inflate(R.layout.settings_server, null, true);

        //Pegando a referência dos objetos da tela
        editPort = view.findViewById(R.id.edit_server_port);
        btnUpServer = view.findViewById(R.id.button_server_up);

        //Tratando o evento OnClick do botão
        btnUpServer.setOnClickListener(new View.OnClickListener() {
            // Empty or non-digit text makes Integer.valueOf below throw NumberFormatException; a
            // toast is shown and no screen is opened.
            @Override
            public void onClick(View view) {

                //Recuperando a porta que será usada
                int port;
                try{
                    port = Integer.valueOf(editPort.getText().toString());
                } catch (NumberFormatException e){
                    Toast.makeText(getActivity(), "Informe uma porta válida", Toast.LENGTH_SHORT).show();
                    return;
                }

                //Entrando na classe HomeScreen
                Intent i = new Intent(getActivity(), HomeScreen.class);
                // HomeScreen reads this key with a default of 0.
                i.putExtra("port", port);

                //Iniciando a activity
                getActivity().startActivity(i);

                //Killando a activity atual
                getActivity().finish();

            }//Fecha o método onClick
        });

        return view;

    }// Fecha o método onCreateView

}// Fecha a classe FragServer
