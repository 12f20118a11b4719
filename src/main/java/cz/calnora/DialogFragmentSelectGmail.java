/*
 * Shows a fixed list of FileInfo entries handed over at creation, and returns the tapped entry to
 * an OnGmailSelectedListener before closing. Since the arguments Bundle holds a string,
 * newInstance serializes the list into a JSON object of the form {"infos":[...]}. onCreateDialog
 * parses it back into a fresh list, using each FileInfo's own JSON conversion. The layout is
 * shared with the file picker, so its folder button is hidden.
 */
package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cz.calnora.eet.babisjevul.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogFragmentSelectGmail extends DialogFragment {
    private List<FileInfo> list;
    private OnGmailSelectedListener listener;

    public static DialogFragmentSelectGmail newInstance(List<FileInfo> infos) {
        DialogFragmentSelectGmail frag = new DialogFragmentSelectGmail();
        Bundle args = new Bundle();
        args.putString("list", getFileInfosAsJsonString(infos));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A new list is made each time the dialog is built, so a recreated dialog holds exactly
        // the entries stored in the arguments.
        list=new ArrayList<>();
        String infos_json=getArguments().getString("list");
        setFileInfosByJsonString(infos_json,list);


        AlertDialog.Builder builder;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_filelist, null);
        ListView listView=(ListView)view.findViewById(R.id.listView_files);
        ArrayAdapterFiles adapter=new ArrayAdapterFiles(getActivity(),list,".+");
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
        Button button = (Button) view.findViewById(R.id.button_selectFolder);
        button.setVisibility(View.GONE);

        builder = new AlertDialog.Builder(getActivity());
        return builder.setView(view).setTitle("Vyberte soubor").create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("list", getFileInfosAsJsonString(list));
    }
    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
    }

    /**
     * Must be called before any item is tapped. The click handler uses listener directly with no
     * fallback to the activity, so a null listener makes the tap throw NullPointerException.
     */
    public void setListener(OnGmailSelectedListener listener) {
        this.listener=listener;
    }

    /**
     * An exception keeps whatever was already built. If the array was never attached the result is
     * "{}", which setFileInfosByJsonString reads as no entries, because getJSONArray throws and is
     * caught.
     */
    private static String getFileInfosAsJsonString(List<FileInfo> list) {
        JSONObject jsonObject=new JSONObject();
        try {
            JSONArray jsonArray=new JSONArray();
            for (FileInfo info:list) {
                jsonArray.put(info.getFileInfoAsJsonObject());
            }
            jsonObject.put("infos",jsonArray);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * Appends to the caller's list rather than replacing it. A parse error stops at the failing
     * element and keeps the entries added before it; the error is only printed.
     */
    public static void setFileInfosByJsonString(String str,List<FileInfo> list) {
        try {
            JSONObject jsonObject=new JSONObject(str);
            JSONArray jsonArray=jsonObject.getJSONArray("infos");
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject jsonObjectChild=jsonArray.getJSONObject(i);
                FileInfo info=new FileInfo(jsonObjectChild);
                list.add(info);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface OnGmailSelectedListener {
        void onFileSelected(FileInfo fileInfo);
    }


    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileInfo info=list.get(position);
            listener.onFileSelected(info);
            dismiss();
        }
    };
}
