/*
 * Runs a long ChDU operation as an AsyncTask behind a non-cancelable progress dialog and shows the
 * result text in an OK dialog at the end; doInBackground is left to subclasses. As an export
 * listener it turns progress callbacks into dialog messages and splits print data into QR lines
 * and text blocks. After every fifth QR it prints the batch and waits a hardware-dependent time
 * before continuing.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.calnora.DialogFragmentOk;

import java.util.ArrayList;
import java.util.List;

import sk.meldelor.ekasa.ChduExportUtils;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.DataMessage;

/**
 * Sending to ChDU
 *
 */
public abstract class TaskChdu extends AsyncTask<String, String, String> implements ChduExportUtils.ExportListener {

    /**
     * A batch is printed after every INTERVAL1-th QR line; INTERVAL2 and INTERVAL3 choose the
     * longer waits on A5 hardware.
     */
    private final static int INTERVAL1 = 5;
    private final static int INTERVAL2 = 10;
    private final static int INTERVAL3 = 50;
    /**
     * Countdown lengths in seconds for the A5 hardware.
     */
    private final static int WAIT1 = 60;
    private final static int WAIT2 = 120;
    private final static int WAIT3 = 300;

    /**
     * Must be an Activity: onPostExecute casts it to show the result dialog.
     */
    Context context;

    private ProgressDialog dialog;

    /**
     * Kontruktor
     */
    TaskChdu(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        dialog = new ProgressDialog(this.context);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... message) {

        // Only the first published string is shown.
        dialog.setMessage(message[0]);
    }

    @Override
    protected void onPostExecute(String response) {        // ~ onCompleted()

        dialog.dismiss();

        // show result
        DialogFragmentOk dff = DialogFragmentOk.newInstance(null, response);
        dff.show(((Activity) context).getFragmentManager(), "dialogOk");
    }


    @Override
    protected void onCancelled(String message) {

        super.onCancelled(message);
    }


    @Override
    public void onProgress(int position, int total) {
        // Shows "record position of total" progress in the dialog.
        publishProgress("Záznam " + position + " z " + total);
    }


    @Override
    public boolean onFile(ChduFileInfo chduFileInfo) throws Exception {
        return false;
    }

    /**
     * tlacova zprava ...
     *
     * @param data
     */
    @Override
    public void onPrint(String data) {

        List<Object> list = new ArrayList<>();
        // Splits on LF or CR LF so both line endings work.
        String lines[] = data.split("\\r?\\n");

        StringBuilder sb = new StringBuilder(1024);

        int loop = 0;

        for(String line : lines) {

            // each QR as single print job
            if(line.startsWith("QR: ")){

                // Text gathered before a QR line is closed into its own print item so the order
                // stays the same.
                if(sb.length() > 0){
                    list.add(sb.toString());
                }
                sb.setLength(0);

                // QR as separeted item
                list.add(line);
                // Counts QR lines over the whole data, so batches fall on QR 5, 10, 15 and so on.
                loop++;

                // print each n. QR
                if(loop % INTERVAL1 == 0){

                    publishProgress("Odosielanie tlačových údajov ...");
                    // Batches in the middle never cut paper; only the final print uses the
                    // configured cut setting.
                    EkasaUtils.printViaChdu(context, list, false, false);

                    // wait ...
                    waitForPrinting(loop);

                    // forget items
                    list.clear();
                }
            }
            // all other rows
            else{
                sb.append(line);
                sb.append("\n");
            }
        }

        // Text after the last QR line is added before the final print.
        if(sb.length() > 0){
            list.add(sb.toString());
        }

        // print finally
        EkasaUtils.printViaChdu(context, list, false, Configuration.isCutPaper(context));
    }


    /**
     * Blocks the calling thread for 1 s plus a countdown: 15 s by default, and on A5 hardware 300
     * s at multiples of 50 QRs, 120 s at multiples of 10, else 60 s. Example: loop 20 gives 120 s
     * and loop 15 gives 60 s.
     */
    private void waitForPrinting(int loops){

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) { }

        int seconds = 15;

        if(Configuration.getHardware() == Configuration.HARDWARE_IMACHINE_A5){

            if(loops % INTERVAL3 == 0){
                seconds = WAIT3;
            }else if(loops % INTERVAL2 == 0){
                seconds = WAIT2;
            }else{
                seconds = WAIT1;
            }
        }

        // count down, one second per step
        for(; seconds > 0; seconds--){
            String message = "Čakanie " + seconds + " sekúnd ...";
            publishProgress(message);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) { }
        }
    }

    @Override
    public void onMessage(DataMessage dataMessage) {
        // do not display anything on API messages from CHDU
    }

}
