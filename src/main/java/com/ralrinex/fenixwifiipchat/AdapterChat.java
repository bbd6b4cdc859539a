package com.ralrinex.fenixwifiipchat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter over three parallel lists; row i shows icos, names and contents at index i. The row
 * count comes from names, so icos and contents must be at least as long.
 */
public class AdapterChat extends ArrayAdapter{

    //Atributos
    private Activity context;
    private ArrayList<Integer> icos;
    private ArrayList<String> names;
    private ArrayList<String> contents;

    public AdapterChat(Activity context, ArrayList<Integer> icos,
                       ArrayList<String> names, ArrayList<String> contents){

        // ArrayAdapter keeps this list, so its count and clear() act on names only; icos and
        // contents are never emptied by the adapter.
        super(context, R.layout.list_chat, names);
        this.context = context;
        this.icos = icos;
        this.names = names;
        this.contents = contents;

    }// Fecha o construtor

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, so convertView is not reused.
        View view = inflater.inflate(R.layout.list_chat, null, true);

        //Pegando referência dos objetos da tela
        ImageView image = view.findViewById(R.id.image_avatar);
        TextView name = view.findViewById(R.id.text_name);
        TextView content = view.findViewById(R.id.text_msg_content);

        //Testando se a imagem é diferente de zero
        if(icos.get(position) != 0){

            // If the icon is 0 or the name or text is null, nothing is set and the row keeps the
            // layout's default views.
            if(names.get(position) != null){

                if(contents.get(position) != null){

                    //Exibindo a mensagem na linha da lista
                    image.setImageResource(icos.get(position));
                    name.setText(names.get(position));
                    content.setText(contents.get(position));

                }//Fecha o IF de contents

            }//Fecha o IF de names

        }//Fecha o IF de icos

        return view;

    }// Fecha o método getView

}// Fecha a classe AdapterChat
