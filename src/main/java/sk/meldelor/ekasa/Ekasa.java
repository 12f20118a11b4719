/*
 * Signs a data message, sends it to the eKasa SOAP service and stores the request and the response
 * in the CHDU according to the HTTP status and the signature check. loadChduData must run first.
 * It reads the identity and authentication files from the CHDU, keeps the password and checks that
 * the two files match and are still valid. processMessage then uses the keystore and password to
 * sign, reports its progress through OnEventListener, and returns the parsed ResponseMessage.
 */
package sk.meldelor.ekasa;

import android.text.Html;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.ekasa.datamessages.ResponseMessage;
import sk.meldelor.utils.SoapCommunicator;

public class Ekasa {

    /**
     * This password is set by loadChduData and used as the keystore key password when signing.
     */
    private String password;

    /**
     * These states are reported in order during processMessage: create, then send, then save.
     */
    public static final int STATE_CREATE = 2;
    public static final int STATE_SEND = 3;
    public static final int STATE_SAVE = 4;

    /**
     * These fields stay null until loadChduData succeeds.
     */
    private IdentityData identityData;
    private AuthData authData;

    public IdentityData getIdentityData() {
        return identityData;
    }

    public AuthData getAuthData() {
        return authData;
    }

    /**
     * This holds the last signed request built by processMessage, and it is what gets stored in
     * the CHDU.
     */
    private String xmlMessage;

    public String getXmlMessage() {
        return xmlMessage;
    }

    private String xmlMessageBody;

    public String getXmlMessageBody() {
        return xmlMessageBody;
    }

    public ResponseMessage processMessage(DataMessage message, OnEventListener listener) throws Exception {
        if(listener != null) listener.onEvent(STATE_CREATE);
        MessageCreator mp = new MessageCreator();
        mp.setKeyStore(authData.getKeystore());
        mp.setKeyPassword(this.password);
        this.xmlMessage = mp.createXml(message);
        this.xmlMessageBody = mp.getBody();

        // The floor raises the shared configuration value itself, so later readers also see at
        // least 5.
        if(EkasaConfiguration.timeout < 5) {
            EkasaConfiguration.timeout = 5;
        }

        if(listener != null) {
            listener.onEvent(STATE_SEND);
        }

        SoapCommunicator sc = new SoapCommunicator();
        // The timeout is configured in seconds and passed in milliseconds.
        int statusCode = sc.https2(EkasaConfiguration.url, this.xmlMessage, EkasaConfiguration.timeout * 1000);

        ResponseMessage rm = new ResponseMessage();
        rm.setResponseCode(statusCode);
        rm.setResponseErrorMessage(sc.getErrorMessage());
        // A status below 200 is treated as no reply: no body is read, and the request is stored as
        // not sent.
        if(statusCode >= 200) {
            String body = sc.getData();
            rm.setResponseData(body);
            try {
                // A body that fails to parse is ignored, and rm still keeps the raw text.
                rm.parseXml(body);
            } catch (Exception ex) {
            }
            // For status 499, the error text is the response body with its HTML converted to plain
            // text.
            if (statusCode == 499) {

                rm.setResponseErrorMessage(Html.fromHtml(rm.getResponseData()).toString());
            }
        }

        if(listener != null) {
            listener.onEvent(STATE_SAVE);
        }

        Exception ex = null;
        boolean isSignatureValid = false;
        try {
            // Any exception from checkSignature other than EkasaException propagates here, before
            // anything is stored.
            rm.checkSignature();
            isSignatureValid = true;
        } catch(EkasaException e) {
            ex = e;
        }

        try {
            if(statusCode == 200) {
                // A request whose reply fails the signature check is stored as not sent (2), yet
                // its response is still kept as type 3.
                Chdu.getInstance().writeFile(isSignatureValid ? (byte) 1 : (byte) 2, xmlMessage.getBytes());
                Chdu.getInstance().writeFile((byte) 3, rm.getResponseData().getBytes());
            } else if (statusCode < 200) {
                Chdu.getInstance().writeFile((byte) 2, xmlMessage.getBytes());
            } else if("1".equals(message.getSendingCount())) {  // prve odoslanie s chybovou odpovedou sa neuklada

            } else {
                Chdu.getInstance().writeFile((byte) 2, xmlMessage.getBytes());
                Chdu.getInstance().writeFile((byte) 3, rm.getResponseData().getBytes());
            }
        } catch(Exception e) {
            // Only a 200 reply is downgraded to code 100 when storing fails; for other statuses
            // the storing failure is passed to the caller.
            if(statusCode == 200) {
                rm.setResponseCode(100);
                rm.setReceiptId(null);
                rm.setResponseErrorMessage(e.getMessage());
            } else {
                throw e;
            }
        }

        if(!isSignatureValid) {
            // This is thrown only after storing, so the request is already kept in the CHDU as not
            // sent.
            throw new EkasaException(ex.getMessage());
        }

        return rm;
    }

    public void loadChduData(String identityDataJsonFile,
                             String authDataJsonFile,
                             String password) throws Exception {

        Chdu chdu = Chdu.getInstance();
        // The password is kept even if the checks below fail.
        this.password = password;
        if(!chdu.isInitialized()) {
            throw new EkasaException("CHDÚ nie je pripojené.");
        }
        if(chdu.getChduType() == Chdu.TYPE_SWISSBIT) {
            int version = chdu.getVersion();
            // Only the two listed versions are accepted for this CHDU type.
            if(version != 0xf6 && version != 0x180) {
                throw new EkasaException("Invalid WORM Swissbit version " + version + ".");
            }
        }

        byte[] identityData = chdu.readFile(identityDataJsonFile);
        this.identityData = new IdentityData(new String(identityData));

        byte[] p12 = chdu.readFile(authDataJsonFile);
        this.authData = new AuthData(new String(p12), password);

        // Loading fails when the authentication data's validity end is already in the past.
        if(this.authData.getDateUntil().getTime() < System.currentTimeMillis()) {
            throw new EkasaException("Platnosť autentifikačných údajov skončila " + MessageUtils.getDatetimeAsString(this.authData.getDateUntil().getTime()) + ".");
        }

        // Both the DIC and the cash register code must be the same in the identity and
        // authentication data.
        if(!this.identityData.getDic().equals(this.authData.getDic())) {
            throw new EkasaException("Rozdielne DIČ v identifikačných a autentifikačných údajoch.");
        }

        if(!this.identityData.getCashRegisterCode().equals(this.authData.getCashRegisterCode())) {
            throw new EkasaException("Rozdielne označenia pokladníc v identifikačných a autentifikačných údajoch.");
        }
    }

    public interface OnEventListener {
        void onEvent(int state);
    }

}
