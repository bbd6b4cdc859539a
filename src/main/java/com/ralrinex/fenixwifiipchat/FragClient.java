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
 * Client tab: reads the server IP and port and opens HomeScreenClient with them as the "ip" and
 * "port" extras.
 */
public class FragClient extends Fragment implements View.OnClickListener{

    //Atributos
    private EditText editCliIp, editCliPort;
    private Button btnCliConnect;
    private String ip;
    private int port;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Pegando a activity que representa o Fragment da Aba "Cliente"
        View view = inflater.inflate(R.layout.settings_client, null, true);

        //Pegando a referência dos objetos da tela
        editCliIp = view.findViewById(R.id.edit_client_ip);
        editCliPort = view.findViewById(R.id.edit_client_port);
        btnCliConnect = view.findViewById(R.id.button_connect_client);

        //Chamando o evento OnClick do botão
        btnCliConnect.setOnClickListener(this);

        return view;

    }

    @Override
    public void onClick(View view) {

        //Switch
        switch (view.getId()){

            case R.id.button_connect_client:
                getClientData();
            break;

        }//Fecha o switch

    }// Fecha o método onClick

    /**
     * Port 0 counts as missing, the same as an empty field; for the IP only emptiness is checked.
     */
    private void getClientData(){

        //Pegando os dados da tela
        ip = editCliIp.getText().toString();

        //Porta vazia é tratada como zero
        String portText = editCliPort.getText().toString();
        // Text that is not a plain integer, such as one too large for an int, counts as zero too.
        try{
            port = portText.equalsIgnoreCase("") ? 0 : Integer.valueOf(portText);
        } catch (NumberFormatException e){
            port = 0;
        }

        //Testando se o campo está vazio
        if(ip.equalsIgnoreCase("") || port == 0){

            //Exibindo mensagem toast de alerta
            Toast.makeText(getActivity(), "O ip e a porta não podem estar vazios", Toast.LENGTH_SHORT).show();

        } else{

            //Entrando na tela de chat
            Intent i = new Intent(getActivity(), HomeScreenClient.class);

            //Enviando os dados para a classe HomeScreenClient
            i.putExtra("ip", ip);
            // These keys must match HomeScreenClient.getClientData, which reads a missing port as
            // 0.
            i.putExtra("port", port);

            //Iniciando a activity
            startActivity(i);

            //Killando a activity atual
            getActivity().finish();

        }//Fecha o if/else do CliPort

    }// Fecha o método getClientData

}//Fecha a classe FragClient
