package com.ralrinex.fenixwifiipchat;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen: shows FragInit and switches to the client or server tab from the options menu.
 */
public class Init extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);

        //Resolvendo problema do NetworkOnMainThreadException
        loadPermissions();

        //Verificando o estado do wifi
        checkWifiState();

        //Exibindo o init_frag um Fragment que criamos; ao recriar a activity, o Android já
        //restaura o fragment que estava na tela
        if(savedInstanceState == null){
            loadFragment(Init.this, new FragInit());
        }

    }//Fecha o método onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Criação do menu de opções
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;

    }// Fecha o método onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Switch de opções
        switch (item.getItemId()){

            //Menu Client
            case R.id.menu_client:

                // Each choice replaces whatever fragment is in frame_layout; nothing goes on the
                // back stack, so Back leaves the activity.
                loadFragment(Init.this, new FragClient());

                break;

            //Menu Server
            case R.id.menu_server:

                loadFragment(Init.this, new FragServer());

                break;

            case R.id.menu_more_apps:

                showWebPage("https://apps.example/aplicativos");

                break;

        }//Fecha o switch
        // Returns true for every item, including ones not handled above.
        return true;

    }// Fecha o método onOptionsItemSelected

    //Método StrictPolicy
    private void loadPermissions(){

        //Resolvendo problema do NetworkOnMainThreadException
        StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // A thread policy stays on the thread that set it, here the UI thread, for the rest of the
        // process.
        StrictMode.setThreadPolicy(politica);

    }// Fecha o método loadPermissions

    //Método checkWifiState
    private void checkWifiState(){

        //Verificando se o Wifi está ativado
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Only warns; the app stays open and the menu works with Wi-Fi off.
        if(!wm.isWifiEnabled()){

            //Avisando ao usuário que o Wifi deverá ser ativado
            Init.showMsg(Init.this, "Atenção", "O seu Wifi está desativado. Ative o seu Wifi, ou " +
                    "o app não funcionará corretqamente.");

        }//Fecha o if

    }// Fecha o método checkWifiState

    //Método showMsg
    public static void showMsg(Context context, String title, String msg){

        //Preparando a mensagem que será exibida na tela
        final AlertDialog.Builder alerta = new AlertDialog.Builder(context);

        //Agora vamos preparar a estrutura da mensagem que será exibida
        alerta.setTitle(title);
        alerta.setMessage(msg);
        // No buttons are set, so the dialog closes only when the user cancels it.
        alerta.setCancelable(true);

        //Exibindo a mensagem de alerta na tela
        alerta.show();

    }// Fecha o método showMsg

    //Método showWebPage
    private void showWebPage(String url){

        //Criando a intent
        Intent i = new Intent(Intent.ACTION_VIEW);
        // If no app can open the link, startActivity throws ActivityNotFoundException.
        i.setData(Uri.parse(url));

        //Lançando a intent
        startActivity(i);

    }// Fecha o método showWebPage

    //Fazendo o Load do fragment
    public static void loadFragment(Activity context, Fragment fragment){

        //Obtendo o FragmentManager
        FragmentManager fm = context.getFragmentManager();

        //Obtendo a transação do fragmentManager
        FragmentTransaction ft = fm.beginTransaction();

        //Fazendo o replace
        ft.replace(R.id.frame_layout, fragment);

        //Executando o commit de pedido para o Android
        ft.commit();

    }// Fecha o método loadFragment

}//Fecha a classe Init
