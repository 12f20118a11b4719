/*
 * Bridges the app's Message objects and a GoogleMail client bound to the last signed-in Google
 * account. Outgoing messages are either sent or saved under the "EET" label, and a failure hands
 * the message to EetDb so that resendMessage and resaveMessage can retry it later and delete the
 * stored row once it succeeds. The read side lists messages under the same label with a
 * caller-supplied filter and turns each into a FileInfo built from its Subject and Date headers.
 * It also fetches a single message's body or attachments by id.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.util.Base64;
import com.google.api.client.util.StringUtils;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import cz.calnora.FileInfo;
import cz.calnora.email.GoogleMail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GmailHelper {

	private GoogleMail email;
	private Context context;
	/**
	 * Id of the "EET" label, null until the first lookup in saveMessage or resaveMessage; a
	 * non-null result is reused so later saves skip the lookup.
	 */
	private String labelId;

	public GmailHelper(Context c){
		this.context = c;
		email = new GoogleMail();
		// The client uses the address of the account GoogleSignIn reports, so a user must already
		// have signed in before this helper is built.
		GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
		email.init(this.context, acc.getEmail());
	}
	
	public void saveMessage(Message msg){
		try {
            if (labelId == null) {
                labelId = email.getLabelId("EET");
            }
            email.saveMessage(msg.src, msg.dst, msg.subject, msg.body,  labelId);
        } catch (Exception e){
            // Unlike sendMessage, this failure path leaves attempts and lastError unchanged; the
            // message is only stored through EetDb for a later resaveMessage.
            new EetDb().insertMessage(context, msg);
        }
	}


    /**
     * Posle email; pri chybe ho ulozi do databaze k pozdejsimu odeslani.
     * @param msg
     */
    public void sendMessage(Message msg){
        try {
            email.sendMessage(msg.src, msg.dst, msg.subject, msg.body);
        } catch (Exception e){
            // A first failed send is recorded as attempt 1 with the exception text before being
            // stored, and resendMessage counts up from there.
            msg.attempts = 1;
            msg.lastError = e.getMessage();
            new EetDb().insertMessage(context, msg);
        }
    }

    public void resendMessage(Message msg){
        try {
            email.sendMessage(msg.src, msg.dst, msg.subject, msg.body);
            // The stored row is deleted only after the send returns without throwing; a failed
            // send keeps the row and updates it instead.
            new EetDb().deleteMessageById(context, msg.id);
        } catch (Exception e){
            // Each failed retry bumps the counter, so a row stored with 1 becomes 2, and it
            // overwrites lastError before the row is updated in place.
            msg.attempts++;
            msg.lastError = e.getMessage();
            new EetDb().updateMessage(context, msg);
        }
    }

    public void resaveMessage(Message msg){
        try{
            if(labelId == null){
                labelId = email.getLabelId("EET");
            }
            email.saveMessage(msg.src, msg.dst, msg.subject, msg.body,  labelId);
            new EetDb().deleteMessageById(context, msg.id);
        } catch (Exception e){
            // A failed re-save is only printed, and the stored row stays as it was, so the message
            // can be retried again.
            e.printStackTrace();
        }
    }


    public List<FileInfo> loadListMessages(String filter) throws Exception {
        List<com.google.api.services.gmail.model.Message> list = email.loadListMessages("me", "EET", filter);
        List<FileInfo> rslt = new ArrayList<>();
        for(com.google.api.services.gmail.model.Message m : list){
            String id = m.getId();
            long size = m.getSizeEstimate();
            String fileName = null;
            long crt = 0;
            // Only the Subject and Date headers are read: the subject becomes the FileInfo name
            // and the date its creation time in milliseconds. A missing header leaves null or 0,
            // and a repeated header keeps its last value.
            for(MessagePartHeader h : m.getPayload().getHeaders()){
                switch (h.getName()) {
                    case "Subject":
                        fileName = h.getValue();
                        break;
                    case "Date":
                        crt = gmailDateToTime(h.getValue());
                        break;
                }
            }
            rslt.add(new FileInfo(id, fileName, size, crt));
        }
        return rslt;
    }

    public String loadMessageBody(String id) throws Exception {
        com.google.api.services.gmail.model.Message m = email.loadMessage("me", id);
        MessagePart mp = m.getPayload();
        // The top-level payload body arrives Base64-encoded; it is decoded to bytes and read as
        // UTF-8, and nested parts are not looked at.
        return StringUtils.newStringUtf8(Base64.decodeBase64(mp.getBody().getData()));
    }

    public String[] loadMessageAttachments(String id, String folder) throws Exception {
        return GoogleMail.getAttachments(email.mService, "me", id, folder);
    }

    /**
     * Uses English day and month names so parsing does not depend on the device locale; an
     * unparseable date yields 0 rather than an exception.
     */
    private long gmailDateToTime(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        long crt = 0;
        try {
            crt = dateFormat.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return crt;
    }
	
	
}
