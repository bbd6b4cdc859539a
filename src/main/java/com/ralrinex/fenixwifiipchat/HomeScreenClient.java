package com.ralrinex.fenixwifiipchat;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

/**
 * Client chat screen: connects to the ip and port from the intent and exchanges UTF-8 lines with
 * the server. The line "exit", in any letter case, from either side ends the chat.
 */
public class HomeScreenClient extends AppCompatActivity implements View.OnClickListener{

    //Atributos
    private EditText editMsgCli;
    private Button btnCliMsg;
    private TextView txtIpCli, txtCliStatus;
    private String ip;
    private int port;
    private SocketAddress socketAddress;
    /**
     * Set by the thread started in connectNow; null until that thread runs. A send before then
     * fails in sendMsg and ends in its catch.
     */
    private Socket socket;
    private BufferedReader bufferedReader;
    private BufferedWriter bufferedWriter;
    private AdapterChat adapterChat;
    private ArrayList<Integer> icos;
    private ArrayList<String> names;
    private ArrayList<String> contents;
    private ListView listCli;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_client);

        //Pegando referência dos objetos da tela
        txtIpCli = findViewById(R.id.text_your_ip_cli);
        txtCliStatus = findViewById(R.id.text_status_cli);
        listCli = findViewById(R.id.list_chat_cli);
        editMsgCli = findViewById(R.id.edit_message_cli);
        btnCliMsg = findViewById(R.id.button_msg_send_cli);

        //Inicializando o adapter
        icos = new ArrayList<>();
        names = new ArrayList<>();
        contents = new ArrayList<>();
        // The adapter holds these same list objects; every message appends one item to each so
        // that index i matches across all three.
        adapterChat = new AdapterChat(this, icos, names, contents);
        listCli.setAdapter(adapterChat);
        adapterChat.notifyDataSetChanged();

        //Pegando o IP e porta do servidor
        getClientData();

        //Verificando se o Wifi está ativo
        if(!checkWifiState()){

            //Exibindo uma mensagem de alerta
            Init.showMsg(HomeScreenClient.this, "Alerta",
                    "Seu Wifi está desativado. Ative-o e tente novamente");

        } else{

            //Conectando ao servidor
            connectNow(ip, port);

        }//Fecha o if

        //Chamar o evento onClick do botão
        btnCliMsg.setOnClickListener(this);

    }// Fecha o método onCreate

    @Override

    public void onClick(View view){

        switch (view.getId()){

            case R.id.button_msg_send_cli:
                sendMsg(socket);
                break;

        }//Fecha o switch

    }// Fecha o método onClick

    /**
     * Reads the extras set by FragClient; without an intent ip stays null and port stays 0.
     */
    private void getClientData(){

        //Recuperando a intent
        Intent i = getIntent();

        if(i != null){

            //Obtendo os dados
            ip = i.getStringExtra("ip");
            port = i.getIntExtra("port", 0);

        }//Fecha o IF

    }// Fecha o método getClientData

    /**
     * Shows the device IP and reports whether Wi-Fi is on; onCreate connects only when this
     * returns true.
     */
    private boolean checkWifiState(){

        //Obtendo o IP
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // ipAddress holds the first octet in the lowest byte; 0x0501A8C0 prints as 192.168.1.5.
        int ip = wm.getDhcpInfo().ipAddress;

        //Convertendo o IP para formato legível
        String ipForReader = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        //Atualizando o texto do label com o IP obtido
        txtIpCli.setText("Seu IP é " + ipForReader);

        //Verificando se o Wifi está ativo
        if(!wm.isWifiEnabled()){

            return false;

        } else{

            return true;

        }// Fecha o if

    }// Fecha o método checkWifiState

    /**
     * Connects and reads on a new thread because connect and readLine block. connect is called
     * without a timeout, so an unreachable host waits for the system's own timeout.
     */
    private void connectNow(final String ip, final int port){

        //Thread Runnable
        Runnable run = new Runnable() {

            @Override
            public void run() {

                // A null ip or a port outside 0-65535 makes InetSocketAddress throw; a failed
                // connect throws too. Either way the catch shows the disconnected state.
                try{

                    //Instanciando o socket para o cliente
                    socket = new Socket();

                    //Instanciando o SocketAddress
                    socketAddress = new InetSocketAddress(ip, port);

                    //Conectando ao servidor
                    socket.connect(socketAddress);

                    //Pegando o buffer de rede para escutar o servidor
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), "UTF-8"
                    ));

                    //Atualizando a label para informar que o cara está conectado
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //Atualizando a label para informar que o cara está conectado
                            txtCliStatus.setText("Status: Conectado ao servidor: "
                                    + socket.getRemoteSocketAddress().toString());

                        }//Fecha o método run
                    });

                    // readLine strips the \r\n the server appends. When the server closes the
                    // stream it returns null; the comparison below then throws and the catch
                    // handles it.
                    while(true){

                        //Ler a mensagem do servidor pelo bufferReader
                        String msgFromServer = bufferedReader.readLine();

                        //Testando se a mensagem for igual a exit, encerre o chat
                        if(msgFromServer.equalsIgnoreCase("exit")){

                            //Fechando o socket do client
                            socket.close();

                            //Cabide para devolver a interface da thread para o user
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Exibindo o status do servidor que desconectou
                                    txtCliStatus.setText("Status: Desconectado");

                                    //Limpando o chat da tela
                                    adapterChat.clear();
                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                            break;

                        } else{

                            //Cabide para devolver a interface da thread para o user
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Preparando a mensagem para exibir na tela
                                    icos.add(R.drawable.avatar);
                                    // The three adds stay together, on the UI thread that draws the
                                    // list, so the lists keep equal sizes.
                                    names.add("Parceiro");
                                    contents.add(msgFromServer);

                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                        }//Fecha o if

                    }//Fecha o while

                } catch (Exception e){

                    //Cabide para devolver a interface da thread para o user
                    runOnUiThread(new Runnable() {
                        // Reached when connecting fails, the connection drops or the stream ends.
                        @Override
                        public void run() {

                            //Exibindo o status do servidor que desconectou
                            txtCliStatus.setText("Status: Desconectado");

                            //Limpando o chat da tela
                            adapterChat.clear();
                            adapterChat.notifyDataSetChanged();

                        }// Fecha o método run
                    });

                }//Fecha o try

            }//Fecha o método run

        };//Fecha a Thread runnable

        //Passando a Thread como parâmetro
        Thread thr = new Thread(run);
        thr.start();

    }// Fecha o método connectNow

    /**
     * Sends the typed text on a new thread because socket writes may block. If connectNow's thread
     * has not yet set socket, it is null here and the catch shows the disconnected state.
     */
    private void sendMsg(final Socket socket){

        //Thread Runnable
        Runnable run = new Runnable() {

            @Override
            public void run() {

                try{

                    // Only an exactly empty field is rejected; text made only of spaces is sent.
                    final String msg = editMsgCli.getText().toString();

                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                            socket.getOutputStream(), "UTF-8"
                    ));

                    if(msg.equalsIgnoreCase("")){

                        //Cabide para devolver a interface da thread para o user
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                //Enviando uma mensagem de alerta
                                Toast.makeText(HomeScreenClient.this,
                                        "Você não pode enviar mensagem em branco",
                                        Toast.LENGTH_SHORT).show();

                            }// Fecha o método run
                        });

                    } else{

                        //Verificando se o user quer encerrar o bate papo
                        if(msg.equalsIgnoreCase("exit")){

                            //Escrevendo a mensagem para o buffer
                            bufferedWriter.write("exit" + "\r\n");
                            // The server ends its chat when it reads this line; the flush pushes
                            // it out before the socket is closed.
                            bufferedWriter.flush();

                            //Avisando ao usuário
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(HomeScreenClient.this,
                                            "Enviada ordem de encerramento do chat ao servidor",
                                            Toast.LENGTH_SHORT).show();

                                }// Fecha o método run
                            });

                            //Fechando o socket do cliente para sair do chat
                            socket.close();

                            //Cabide para devolver a interface da thread para o user
                            runOnUiThread(new Runnable() {
                                // The socket was closed just above, so the blocked readLine in
                                // connectNow's thread throws and that thread ends in its catch.
                                @Override
                                public void run() {

                                    //Exibindo o status do servidor que desconectou
                                    txtCliStatus.setText("Status: Desconectado");

                                    //Limpando o chat da tela
                                    adapterChat.clear();
                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                        } else{

                            //Montar a mensagem para enviar para o servidor
                            bufferedWriter.write(msg + "\r\n");
                            // The \r\n ends the line so the server's readLine returns it; flush
                            // sends it now.
                            bufferedWriter.flush();

                            //Cabide para devolver a interface da thread para o user
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Preparando a mensagem para exibir na tela
                                    icos.add(R.drawable.avatar);
                                    // Own messages go into the same lists as the server's, with
                                    // the name "Você".
                                    names.add("Você");
                                    contents.add(msg);

                                    //Atualizando o Adapter
                                    adapterChat.notifyDataSetChanged();

                                    //Limpando o campo msg
                                    editMsgCli.setText("");

                                }// Fecha o método run
                            });

                        }//Fecha o if

                    }//Fecha o if

                } catch (Exception e){

                    //Cabide para devolver a interface da thread para o user
                    runOnUiThread(new Runnable() {
                        // Any I/O error while sending, including a null socket, ends the chat on
                        // screen.
                        @Override
                        public void run() {

                            //Exibindo o status do servidor que desconectou
                            txtCliStatus.setText("Status: Desconectado");

                            //Limpando o chat da tela
                            adapterChat.clear();
                            adapterChat.notifyDataSetChanged();

                        }// Fecha o método run
                    });

                }//Fecha o try

            }//Fecha o método run

        };//Encerra a Thread runnable

        //Passando a Thread como parâmetro
        Thread thr = new Thread(run);
        thr.start();

    }//Encerra o método sendMsg

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Saindo da tela: fechando o socket, o que encerra a thread de leitura
        try{

            if(socket != null) socket.close();

        } catch (Exception e){

            //O socket já está encerrado

        }//Fecha o try

    }// Fecha o método onDestroy

}// Fecha a classe HomeScreenClient
