package com.ralrinex.fenixwifiipchat;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

/**
 * Server chat screen: listens on the port from the intent, accepts one client and exchanges UTF-8
 * lines with it. The line "exit", in any letter case, from either side ends the chat.
 */
public class HomeScreen extends AppCompatActivity implements View.OnClickListener{

    //Atributos
    private TextView txtIp, txtStatus;
    private ListView listChat;
    private AdapterChat adapterChat;
    private ArrayList<Integer> icos;
    private ArrayList<String> names;
    private ArrayList<String> contents;
    private ServerSocket serverSocket;
    private SocketAddress socketAddress;
    /**
     * Set by the server thread when accept returns; null before that. A send with a null socket
     * fails in sendMessageToClient and ends in its catch.
     */
    private Socket socket;
    private BufferedReader bufferedReader;
    private EditText editMsg;
    private Button btnSend;
    private int port;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);

        //Pegando referência dos objetos da tela
        txtIp = findViewById(R.id.text_your_ip);
        txtStatus = findViewById(R.id.text_status);
        listChat = findViewById(R.id.list_chat);
        btnSend = findViewById(R.id.button_msg_send);
        editMsg = findViewById(R.id.edit_message);

        //Inicializando o adapter do chat
        icos = new ArrayList<>();
        names = new ArrayList<>();
        contents = new ArrayList<>();
        // The adapter holds these same list objects; every message appends one item to each, so
        // index i in all three refers to the same message.
        adapterChat = new AdapterChat(this, icos, names, contents);
        listChat.setAdapter(adapterChat);
        adapterChat.notifyDataSetChanged();

        //Pegando a porta do servidor
        getServerPort();

        //Verificando se o Wifi está ativo e liberando o GetPolicy
        checkWifiStateAndGetPolicy();

        //Chamando o evento OnClick do botão
        btnSend.setOnClickListener(this);

    }// Fecha o método onCreate

    @Override
    public void onClick(View view){

        //Testando o id do botão
        if(view.getId() == R.id.button_msg_send){

            //Enviando a mensagem para o cliente
            sendMessageToClient(socket);

        }//Fecha o IF

    }// Fecha o método onClick

    /**
     * Shows the device IP, then starts the server only when Wi-Fi is on. With Wi-Fi off only an
     * alert is shown and no server is started.
     */
    private void checkWifiStateAndGetPolicy() {

        //Liberando o getPolicy
        StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // A thread policy applies only to the thread that sets it, here the UI thread; the socket
        // work below runs on its own threads.
        StrictMode.setThreadPolicy(politica);

        //Obtendo o IP
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // ipAddress holds the first octet in the lowest byte, hence the shifts below. Example:
        // 0x0501A8C0 prints as 192.168.1.5.
        int ip = wm.getDhcpInfo().ipAddress;

        //Convertendo o IP para formato legível
        String ipForReader = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        //Atualizando o texto do label com o IP obtido
        txtIp.setText("Seu IP é " + ipForReader);

        //Verificando se o Wifi está ativo
        if(!wm.isWifiEnabled()){

            //Exibindo uma mensagem de alerta
            Init.showMsg(HomeScreen.this, "Alerta", "O seu wifi está" +
                    " desativado. Não será possível subir o servidor no" +
                    " presente momento. Ative o wifi e tente novamente");

        } else{

            //Startando o chat server
            startChatServer();

        }

    }// Fecha o método checkWifiStateAndGetPolicy

    /**
     * Must run before startChatServer, which binds to port. A missing extra, or no intent, leaves
     * port at 0.
     */
    private void getServerPort() {

        //Recebendo a intent com a porta do servidor
        Intent i = getIntent();

        //Recebendo a porta do servidor pelo intent
        if(i != null){

            port = i.getIntExtra("port", 0);

        }//Fecha o IF

    }// Fecha o método getServerPort

    /**
     * Bind, accept and the read loop run on a new thread because accept and readLine block. One
     * client is served per screen; the server socket is created only once.
     */
    private void startChatServer() {

        //Criando a Thread de execução
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // bind uses a backlog of 1, so at most one pending connection is queued, and
                // accept is called only once.
                try {

                    //Instanciando o ServerSocket
                    serverSocket = new ServerSocket();

                    //Instanciando o SocketAddress e levando a porta como parâmetro
                    socketAddress = new InetSocketAddress(port);

                    //Bind
                    serverSocket.bind(socketAddress, 1);

                    //Atualizando o texto da label do status
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            txtStatus.setText("Aguardando conexão na porta " + port);

                        }//Fecha o método run
                    });

                    //Aguardando a conexão ser estabelecida
                    socket = serverSocket.accept();

                    // Runs after accept returns, so socket is set when this reads its remote
                    // address.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //Exibindo uma mensagem com o cliente conectado
                            txtStatus.setText("Status: Conectado com o cliente: "
                                    + socket.getRemoteSocketAddress().toString());

                        }//Fecha o método run
                    });

                    //Instanciando o bufferedReader
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), "UTF-8"
                    ));

                    // readLine strips the \r\n the peer appends. When the peer closes the stream
                    // it returns null; the comparison below then throws and the catch shows the
                    // disconnected state.
                    while (true){

                        //Aguardando e lendo a resposta do cliente
                        String messageGetted = bufferedReader.readLine();

                        //Testando se a mensagem é igual a exit. Se for, encerre o chat
                        if (messageGetted.equalsIgnoreCase("exit")){

                            //Encerrando o socket e o serverSocket
                            socket.close();
                            // Both are closed before break, so no further client can connect to
                            // this port from this screen.
                            serverSocket.close();

                            //Chamando o método runOnUiThread para devolver a interface
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Exibindo o status do servidor que desconectou
                                    txtStatus.setText("Status: Desconectado");

                                    //Limpando o chat da tela
                                    adapterChat.clear();
                                    // See AdapterChat: clear() empties names only.
                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                            break;

                        } else {

                            //Chamando o método runOnUiThread para devolver a interface
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Preparando a mensagem para exibir na tela
                                    icos.add(R.drawable.avatar);
                                    // The three adds stay together, on the UI thread that draws the
                                    // list, so the lists keep equal sizes.
                                    names.add("Parceiro");
                                    contents.add(messageGetted);

                                    //Atualizando o adapter
                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                        }//Fecha o if/else

                    }//Fecha o while

                } catch (Exception e){

                    //Encerrando o socket e o serverSocket para liberar a porta
                    closeSockets();

                    //Chamando o método runOnUiThread para devolver a interface
                    runOnUiThread(new Runnable() {
                        // Reached when bind fails, the connection drops or the stream ends; all of
                        // these end the chat the same way.
                        @Override
                        public void run() {

                            //Exibindo o status do servidor que desconectou
                            txtStatus.setText("Status: Desconectado");

                            //Limpando o chat da tela
                            adapterChat.clear();
                            adapterChat.notifyDataSetChanged();

                        }// Fecha o método run
                    });

                }//Fecha o try

            }//Fecha o método run
        };

        //Passando a Thread como parâmetro
        Thread thread = new Thread(run);
        thread.start();

    }// Fecha o método startChatServer

    /**
     * Sends the typed text on a new thread because socket writes may block. If no client has
     * connected yet, socket is null, getOutputStream throws and the catch shows the disconnected
     * state.
     */
    private void sendMessageToClient(final Socket socket){

        //Criando a Thread de execução
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // A new writer wraps the same stream on each send; each line is flushed right
                // away, so nothing is left in an old writer's buffer.
                try{

                    //Recuperando o que o usuário digitou na caixa de mensagens
                    String msg = editMsg.getText().toString();

                    //Preparando o bufferedWriter para enviar a mensagem
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                            socket.getOutputStream(), "UTF-8"
                    ));

                    //Testando se a mensagem está em branco
                    if(msg.equalsIgnoreCase("")){

                        //Exibindo mensagem de alerta
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(HomeScreen.this, "Você não pode enviar " +
                                        "mensagem em branco", Toast.LENGTH_SHORT).show();

                            }// Fecha o método run
                        });

                    } else {

                        //Testando se a mensagem é igual a exit. Se for, deve encerrar o chat
                        if(msg.equalsIgnoreCase("exit")){

                            //Enviando a mensagem de encerramento
                            bufferedWriter.write("exit" + "\r\n");
                            // The peer ends its chat when it reads this line; the flush is needed
                            // because BufferedWriter holds text until its buffer fills.
                            bufferedWriter.flush();

                            //Exibindo mensagem de alerta
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(HomeScreen.this, "Enviada ordem de encerramento do chat" +
                                            " ao cliente", Toast.LENGTH_SHORT).show();

                                }// Fecha o método run
                            });

                            //Encerrando o socket e o serverSocket
                            socket.close();
                            // Closing the accepted socket makes the blocked readLine on the server
                            // thread throw, so that thread ends through its catch.
                            serverSocket.close();

                            //Chamando o método runOnUiThread para devolver a interface
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Exibindo o status do servidor que desconectou
                                    txtStatus.setText("Status: Desconectado");

                                    //Limpando o chat da tela
                                    adapterChat.clear();
                                    adapterChat.notifyDataSetChanged();

                                }// Fecha o método run
                            });

                        } else {

                            //Montando a mensagem para entregar ao cliente
                            bufferedWriter.write(msg + "\r\n");
                            // The \r\n ends the line so the peer's readLine returns it; flush
                            // sends it now.
                            bufferedWriter.flush();

                            //Chamando o método runOnUiThread para devolver a interface
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //Preparando a mensagem para exibir na tela
                                    icos.add(R.drawable.avatar);
                                    // Own messages go into the same lists as the partner's, with
                                    // the name "Você".
                                    names.add("Você");
                                    contents.add(msg);

                                    //Atualizando o adapter
                                    adapterChat.notifyDataSetChanged();

                                    //Limpando o campo editMsg
                                    editMsg.setText("");

                                }// Fecha o método run
                            });

                        }//Fecha o if/else da mensagem exit

                    }//Fecha o if/else do msg

                } catch (Exception e){

                    //Se houver erro, significa que a conexão caiu.
                    //Desse modo, deve tratar isso fazendo o encerramento do chat

                    //Chamando o método runOnUiThread para devolver a interface
                    runOnUiThread(new Runnable() {
                        // Any I/O error while sending, including a null socket, ends the chat on
                        // screen.
                        @Override
                        public void run() {

                            //Exibindo o status do servidor que desconectou
                            txtStatus.setText("Status: Desconectado");

                            //Limpando o chat da tela
                            adapterChat.clear();
                            adapterChat.notifyDataSetChanged();

                        }// Fecha o método run
                    });

                }//Fecha o try

            }//Fecha o método run
        };

        //Passando a Thread para dentro da classe
        Thread thread = new Thread(run);
        thread.start();

    }// Fecha o método sendMessageToClient

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Saindo da tela: encerrando os sockets, o que também solta um accept que ainda aguarda
        closeSockets();

    }// Fecha o método onDestroy

    //Método closeSockets: socket é null antes de um cliente conectar; fechar de novo não faz nada
    private void closeSockets(){

        try{

            if(socket != null) socket.close();
            if(serverSocket != null) serverSocket.close();

        } catch (Exception e){

            //Os sockets já estão encerrados

        }//Fecha o try

    }// Fecha o método closeSockets

}// Fecha a classe HomeScreen
