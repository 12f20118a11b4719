package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.documentfile.provider.DocumentFile;

import cz.calnora.eet.babisjevul.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentSelectFile extends DialogFragment {
    /**
     * The adapter is built over this same object, and fillList clears and refills it in place, so
     * a new listing only needs notifyDataSetChanged rather than a new adapter.
     */
    private List<FileInfo> list;
    private ArrayAdapterFiles adapter;
    /**
     * mask holds the regular expression made by MaskToRegexp, or an empty string when no mask was
     * given. dir is the path on screen: a plain path without a trailing slash, or a content URI
     * whose levels are joined by %2F.
     */
    private String mask,dir;
    private boolean isSelectFolder;
    private OnFileSelectedListener listener;

    /**
     * The arguments go into a Bundle so the framework can rebuild the fragment after recreation.
     * The listener is not part of it and must be set again or found through the activity.
     */
    public static DialogFragmentSelectFile newInstance(String dir,String mask,boolean isSelectFolder) {
        DialogFragmentSelectFile frag = new DialogFragmentSelectFile();
        Bundle args = new Bundle();
        args.putString("dir", dir);
        args.putString("mask", mask);
        args.putBoolean("isSelectFolder", isSelectFolder);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mask = getArguments().getString("mask");
        isSelectFolder = getArguments().getBoolean("isSelectFolder");
        // A saved dir wins over the argument, so after recreation the dialog stays at the level
        // the user had navigated to instead of returning to the start directory.
        dir = (savedInstanceState == null) ? getArguments().getString("dir") : savedInstanceState.getString("dir");

        if (mask==null) {
            mask="";
        }
        else {
            // Turns the wildcard mask into a regex, e.g. "*.xml" becomes ".+\.xml".
            mask=MaskToRegexp(mask);
        }

        // Strips one trailing slash so later joins do not double it: "/sdcard/" becomes "/sdcard",
        // while "/" itself is kept because its length is 1.
        if (dir!=null && dir.length()>1 && dir.endsWith("/")) dir=dir.substring(0,dir.length()-1);


        // Use the Builder class for convenient dialog construction
        list = new ArrayList<FileInfo>();
        fillList(list, dir);

        AlertDialog.Builder builder;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_filelist, null);
        ListView listView=(ListView)view.findViewById(R.id.listView_files);
        adapter=new ArrayAdapterFiles(getActivity(),list,mask);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
        Button button = (Button) view.findViewById(R.id.button_selectFolder);

        int resource_title=R.string.Select_file;
        // Only folder mode shows the select button and the directory title; in file mode the
        // button is hidden.
        if (!isSelectFolder) {
            button.setVisibility(View.GONE);
            resource_title=R.string.Select_file;
        }
        else {
            button.setOnClickListener(onClickListener);
            resource_title=R.string.Select_directory;
        }

        // The dialog is themed through a wrapper context: the Material alert theme from Lollipop
        // on, the plain dialog theme below it.
        ContextThemeWrapper myContext = new ContextThemeWrapper( getActivity(), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Dialog );
        builder  = new AlertDialog.Builder(myContext);

        AlertDialog dialog=builder.setView(view).setTitle(resource_title).create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only dir needs saving, because mask and isSelectFolder are read again from the
        // arguments, which the framework restores itself.
        outState.putString("dir",dir);
    }
    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Set on resume, when the dialog window exists, so the dialog takes the full screen height
        // whatever the length of the list.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Assign window properties to fill the parent
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
    }


    /**
     * Optional. When it is left null, the click handlers cast the host activity to
     * OnFileSelectedListener, which throws ClassCastException if the activity does not implement
     * it.
     */
    public void setListener(OnFileSelectedListener listener) {
        this.listener=listener;
    }


    public interface OnFileSelectedListener {
        void onFileSelected(String filename);
    }


    /**
     * For a non-empty path, the first entry describes path itself with its readability, and for
     * content URIs isBack is set when the URI still has a %2F level to go up to. The children
     * follow it. An empty path is treated as the root "/" and gets no such first entry. When
     * listFiles returns null, only the first entry remains.
     */
    private void fillList(List<FileInfo> list,String path) {
        list.clear();

        if (path.isEmpty()) path="/";
        else {
            FileInfo info=new FileInfo(path);
            if (path.startsWith("content:")) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(path));
                info.isReadable = documentFile.canRead();
            }
            else info.isReadable = new File(path).canRead();

            if (path.startsWith("content:")) info.isBack=path.contains("%2F");

            list.add(info);
        }

        if (path.startsWith("content:")) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(path));
            DocumentFile[] files = documentFile.listFiles();
            if (files != null) {

                // directories first, then files, case-insensitive by name
                Arrays.sort(files, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile f1, DocumentFile f2) {
                        // A space (0x20) sorts before a tilde (0x7E), so directories come first.
                        // For example, folder "b" gives " B" and file "A.txt" gives "~A.TXT",
                        // which puts the folder ahead despite the letters.
                        String prefix1 = f1.isDirectory() ? " " : "~";
                        String prefix2 = f2.isDirectory() ? " " : "~";
                        return (prefix1 + f1.getName().toUpperCase()).compareTo(prefix2 + f2.getName().toUpperCase());
                    }
                });


                for (DocumentFile document : files) {
                    FileInfo info = new FileInfo(document);
                    list.add(info);
                }

            }
        }
        else {
            File files[] = new File(path).listFiles();
            if (files != null) {

                // directories first, then files, case-insensitive by name
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Same ordering rule as the DocumentFile comparator above.
                        String prefix1 = f1.isDirectory() ? " " : "~";
                        String prefix2 = f2.isDirectory() ? " " : "~";
                        return (prefix1 + f1.getName().toUpperCase()).compareTo(prefix2 + f2.getName().toUpperCase());
                    }
                });


                for (File file : files) {
                    FileInfo info=new FileInfo(file);
                    list.add(info);
                }

            }
        }


    }

    private final View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the current directory with a trailing slash added, e.g. "/sdcard/Download/".
            if (listener==null) listener=(OnFileSelectedListener)getActivity();
            listener.onFileSelected(dir+"/");
            dismiss();
        }
    };

    private final AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Content URIs encode path levels as %2F, so joining and cutting use that token there
            // and a plain slash for file paths.
            String separator = dir.startsWith("content:")?"%2F":"/";
            FileInfo info=list.get(position);
            if (info.isDirectory) {
                // Descends one level. At the root no separator is added, so "/" plus "sdcard"
                // gives "/sdcard"; otherwise "/sdcard" plus "Download" gives "/sdcard/Download".
                dir+=dir.equals("/")?info.name:separator+info.name;
            }
            else if (info.isBack) {
                // Goes up by cutting at the last separator, e.g. "/sdcard/Download" becomes
                // "/sdcard".
                dir=dir.substring(0,dir.lastIndexOf(separator));
            }
            else if (!info.name.equals("/") && (!info.name.startsWith("content:") || info.name.contains("%2F"))) {

                // In folder mode a tapped file is ignored, and the code falls through to refresh
                // the same listing.
                if (isSelectFolder) {
                    // files cannot be picked when selecting a folder
                } else {
                    // For content trees the file's own uri replaces dir instead of the name being
                    // appended, so dir then names the file rather than a folder.
                    if (dir.startsWith("content:")) dir=info.uri;
                    else dir+=dir.equals("/")?info.name:"/"+info.name;


                    if (listener==null) listener=(OnFileSelectedListener)getActivity();
                    listener.onFileSelected(dir);
                    dismiss();
                    // The return skips the refresh below, because the dialog has been dismissed.
                    return;
                }
            }

            // Every other branch refills the list for the possibly changed dir.
            fillList(list,dir);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Only * and . are translated; any other regex metacharacter passes through and keeps its
     * regex meaning. Because * becomes .+, at least one character is required where the star
     * stood.
     */
    private static String MaskToRegexp(String mask) {
        StringBuilder result=new StringBuilder();
        char c;
        for (int i=0;i<mask.length();i++) {
            c=mask.charAt(i);
            switch (c) {
                case '*': result.append(".+"); break;
                case '.': result.append("\\."); break;
                default: result.append(c); break;
            }
        }

        return result.toString();
    }

}
