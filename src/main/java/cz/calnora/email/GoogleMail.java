/*
 * Wraps the Gmail REST client for the account chosen in init. createMessage assembles each message
 * as raw MIME text, which is then sent, inserted or labelled in the "me" mailbox, and messages are
 * read back as metadata lists, full messages or attachment files. init must run before any
 * instance method, since they all use mService; getAttachments is static and takes the client as a
 * parameter. Labels are looked up by name and created on demand, so repeated calls with one name
 * reuse one label id.
 */
package cz.calnora.email;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cz.calnora.eet.babisjevul.R;

/**
 * Gmail access of the signed-in Google account (scope GMAIL_MODIFY, as Utils.checkGmailPermissions
 * asks for): sends messages, stores them under a label and reads them and their attachments back.
 * The messages are built here as plain MIME text.
 */
public class GoogleMail {
    /**
     * Null until init has built it.
     */
    public Gmail mService;

    public void init(Context context, String accountName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(GmailScopes.GMAIL_MODIFY));
        // Picks which device account the OAuth tokens are requested for. The application name is
        // sent along with each request made by the client.
        credential.setSelectedAccountName(accountName);
        mService = new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Id of the user's label of this name; the label is created when it does not exist yet.
     */
    public String getLabelId(String name) throws IOException {
        List<Label> labels = mService.users().labels().list("me").execute().getLabels();
        if (labels != null) {
            for (Label label : labels) {
                // Names are compared exactly, case included, and the first match wins.
                if (name.equals(label.getName())) return label.getId();
            }
        }
        // The new label is shown both in the label list and on messages. A later call with the
        // same name finds it through the listing above and does not create a second one.
        Label label = new Label().setName(name).setLabelListVisibility("labelShow").setMessageListVisibility("show");
        return mService.users().labels().create("me", label).execute().getId();
    }

    /**
     * Stores the message in the mailbox under the label, without sending it.
     */
    public void saveMessage(String from, String to, String subject, String body, String labelId) throws IOException {
        Message message = createMessage(from, to, subject, body, null);
        // The inserted message carries just this label id, so it is filed under the label and is
        // not sent.
        message.setLabelIds(Collections.singletonList(labelId));
        mService.users().messages().insert("me", message).execute();
    }

    public void sendMessage(String from, String to, String subject, String body) throws IOException {
        mService.users().messages().send("me", createMessage(from, to, subject, body, null)).execute();
    }

    /**
     * Sends a backup and files it under the label "EET", where the import lists backups. The
     * settings XML becomes the text of the message, which the import reads back as the body; any
     * other file (the zip) goes as an attachment after the text.
     */
    public void sendMessageAsText(String from, String to, String subject, String text, String attachmentFilename) throws IOException {
        // For a name ending in ".xml", the file's UTF-8 content replaces the text argument and
        // nothing is attached. For example, "settings.xml" gives a plain message whose body is the
        // XML, while "backup.zip" gives the text plus the zip as an attachment.
        Message message = attachmentFilename.endsWith(".xml")
                ? createMessage(from, to, subject, new String(readFile(attachmentFilename), StandardCharsets.UTF_8), null)
                : createMessage(from, to, subject, text, attachmentFilename);
        Message sent = mService.users().messages().send("me", message).execute();
        // Labelling is a separate request after sending. If getLabelId or modify fails, the
        // message is already sent but is not under "EET".
        ModifyMessageRequest request = new ModifyMessageRequest().setAddLabelIds(Collections.singletonList(getLabelId("EET")));
        mService.users().messages().modify("me", sent.getId(), request).execute();
    }

    /**
     * Messages under the label matching the Gmail search query, each with its Subject and Date
     * headers and size.
     */
    public List<Message> loadListMessages(String userId, String labelName, String query) throws IOException {
        List<String> labelIds = Collections.singletonList(getLabelId(labelName));
        List<Message> messages = new ArrayList<>();
        String pageToken = null;
        // Follows nextPageToken until it is null, starting with a null token. Each listed message
        // costs one more get request, so n messages take n requests plus one per page.
        do {
            ListMessagesResponse response = mService.users().messages().list(userId)
                    .setLabelIds(labelIds).setQ(query).setPageToken(pageToken).execute();
            // A page with no matches has no message list at all, so null is checked instead of an
            // empty list.
            if (response.getMessages() != null) {
                for (Message m : response.getMessages()) {
                    // The list response holds only ids. Each message is fetched again in metadata
                    // format, which returns just the Subject and Date headers and the size,
                    // without the body.
                    messages.add(mService.users().messages().get(userId, m.getId())
                            .setFormat("metadata").setMetadataHeaders(Arrays.asList("Subject", "Date")).execute());
                }
            }
            pageToken = response.getNextPageToken();
        } while (pageToken != null);
        return messages;
    }

    public Message loadMessage(String userId, String id) throws IOException {
        return mService.users().messages().get(userId, id).setFormat("full").execute();
    }

    /**
     * Saves the attachments of the message into the folder (a path ending with "/") and returns
     * the paths of the saved files.
     */
    public static String[] getAttachments(Gmail service, String userId, String messageId, String folder) throws IOException {
        Message message = service.users().messages().get(userId, messageId).setFormat("full").execute();
        List<String> paths = new ArrayList<>();
        // Only the payload's direct parts are scanned.
        List<MessagePart> parts = message.getPayload().getParts();
        if (parts != null) {
            for (MessagePart part : parts) {
                // Parts without a file name, such as the text body, are skipped.
                if (part.getFilename() == null || part.getFilename().isEmpty()) continue;
                byte[] data = service.users().messages().attachments()
                        .get(userId, messageId, part.getBody().getAttachmentId()).execute().decodeData();
                // getName keeps only the last path element of the attachment's name, and folder is
                // joined without adding a separator. For example, "/sdcard/x/" plus "backup.zip"
                // gives "/sdcard/x/backup.zip", and an existing file of that name is overwritten.
                String path = folder + new File(part.getFilename()).getName();
                FileOutputStream out = new FileOutputStream(path);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Builds the message text with CRLF line ends. encodeRaw stores the bytes URL-safe base64
     * encoded in the message's raw field, which is the form send and insert take.
     */
    private static Message createMessage(String from, String to, String subject, String body, String attachmentFilename) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(from).append("\r\n");
        sb.append("To: ").append(to).append("\r\n");
        // The subject becomes an RFC 2047 encoded word, so non-ASCII characters survive in an
        // ASCII header.
        sb.append("Subject: =?UTF-8?B?").append(Base64.encodeBase64String(subject.getBytes(StandardCharsets.UTF_8))).append("?=\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        // The body is also base64, so any UTF-8 text, including its own line breaks, passes
        // unchanged.
        String textPart = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + base64Lines(body.getBytes(StandardCharsets.UTF_8));
        if (attachmentFilename == null) {
            sb.append(textPart);
        } else {
            // The boundary only has to stay out of the parts. Both parts are base64, whose
            // alphabet has neither "_" nor "-", so "--part_" plus the millisecond time cannot
            // occur inside them.
            String boundary = "part_" + System.currentTimeMillis();
            String name = new File(attachmentFilename).getName();
            sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
            sb.append("--").append(boundary).append("\r\n").append(textPart);
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: application/octet-stream; name=\"").append(name).append("\"\r\n");
            sb.append("Content-Disposition: attachment; filename=\"").append(name).append("\"\r\n");
            sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
            sb.append(base64Lines(readFile(attachmentFilename)));
            // The closing delimiter, with "--" after the boundary, ends the multipart body.
            sb.append("--").append(boundary).append("--\r\n");
        }
        return new Message().encodeRaw(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Base64 in lines of 76 characters, as MIME bodies have it.
     */
    private static String base64Lines(byte[] data) {
        String text = Base64.encodeBase64String(data);
        StringBuilder sb = new StringBuilder();
        // Cuts the encoded text into lines of at most 76 characters, each ended by CRLF. For
        // example, 100 bytes encode to 136 characters, giving one line of 76 and one of 60. Empty
        // data gives an empty string.
        for (int i = 0; i < text.length(); i += 76) {
            sb.append(text, i, Math.min(text.length(), i + 76)).append("\r\n");
        }
        return sb.toString();
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // The array is sized from the file length at the time of the call, and readFully fills it
        // exactly. If the file has shrunk by then, readFully throws EOFException.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
}
