/*
 * Builds a signed SOAP envelope for a sales record and reads back the service's reply. makeMsg
 * drives the build. It creates one set of ids and builds the body first, which also computes and
 * stores the pkp, bkp, data sentence and message uuid. It then builds a header whose signature
 * covers a digest of that exact body string, and wraps header and body in a soap:Envelope.
 * processResponse parses a reply string and stores either a fik or an error code and text, which
 * the getters return from the same instance.
 */
package cz.calnora;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EetXml {

// body
private String uuid_zpravy;

// response	
private String fik;
/**
 * Filled by processResponse from an eet:Chyba element: chyba takes the element's text and kod its
 * kod attribute, while fik comes from an eet:Potvrzeni element.
 */
private String chyba;
private String kod;

// ----------------------------
//
// getters

public String getBkp()
{
	return bkp;
}

public String getPkp()
{
	return pkp;
}

public String getDataSentence()
{
	return dataSentence;
}

/**
 * makeBody draws a new value on every makeMsg call, so this identifies only the last message built
 * by this instance.
 */
public String getUuidZpravy()
{
	return uuid_zpravy;
}

/**
 * Each field gets its own EetUtil.getUnique() result behind a fixed prefix; makeMsg creates one
 * instance per message, so the header and body of one envelope share the same ids.
 */
private class Uniques
{
	String bodyId = "BodyId+" + EetUtil.getUnique();	
	String tokenId = "TokenId+" + EetUtil.getUnique();	
	String signatureId = "SigId+" + EetUtil.getUnique(); 
	String keyId = "KeyId+" + EetUtil.getUnique();
	String referenceId = "RefId+" + EetUtil.getUnique(); 
};

// -------------------------------
//
//
// SOAP header
private String makeDigest(String body) throws Exception
{
	return EetUtil.makeDigestValue(body);
}

private String makeSignedInfo(String bodyId, String body) throws Exception
{
	XmlSerializer xmlw = new XmlSerializer();
	StringWriter sw = new StringWriter();
	
	// The digest is taken over the serialized body string, so the body passed in must be the exact
	// text later placed in the envelope, or it will no longer match DigestValue.
	String digestValue = makeDigest(body);

	xmlw.setOutput(sw);		
	xmlw.startTag("ds:SignedInfo");
	// The ds and soap namespaces are declared on SignedInfo itself, so this fragment carries them
	// even as the standalone string that gets signed.
	xmlw.attribute("xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
	xmlw.attribute("xmlns:soap","http://schemas.xmlsoap.org/soap/envelope/");
	xmlw.startTag("ds:CanonicalizationMethod");
	xmlw.attribute("Algorithm","http://www.w3.org/2001/10/xml-exc-c14n#");
	xmlw.startTag("ec:InclusiveNamespaces");
	xmlw.attribute("xmlns:ec","http://www.w3.org/2001/10/xml-exc-c14n#");
	xmlw.attribute("PrefixList","soap");
	xmlw.endTag("ec:InclusiveNamespaces");
	xmlw.endTag("ds:CanonicalizationMethod");
	xmlw.startTag("ds:SignatureMethod");
	xmlw.attribute("Algorithm","http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
	xmlw.endTag("ds:SignatureMethod");
	xmlw.startTag("ds:Reference");
	// Points at the wsu:Id that makeBody writes on soap:Body, so both must receive the same
	// bodyId.
	xmlw.attribute("URI","#"+bodyId);
	xmlw.startTag("ds:Transforms");
	xmlw.startTag("ds:Transform");
	xmlw.attribute("Algorithm","http://www.w3.org/2001/10/xml-exc-c14n#");
	xmlw.endTag("ds:Transform");
	xmlw.endTag("ds:Transforms");
	xmlw.startTag("ds:DigestMethod");
	xmlw.attribute("Algorithm","http://www.w3.org/2001/04/xmlenc#sha256");
	xmlw.endTag("ds:DigestMethod");
	xmlw.startTag("ds:DigestValue");
	xmlw.text(digestValue);
	xmlw.endTag("ds:DigestValue");
	xmlw.endTag("ds:Reference");
	xmlw.endTag("ds:SignedInfo");

	xmlw.flush();

	return sw.toString();
}

private String makeHeader(EetData data, String bodyId, String body, Uniques u) throws Exception
{
	// security token and signature come from the first key in the configured keystore
	KeyStore ks = data.configFix.keystore;
	// Only the first alias is used; on a keystore with no entries nextElement throws
	// NoSuchElementException.
	String certAlias = ks.aliases().nextElement();

	String secToken = EetUtil.makeSecToken(ks, certAlias);

	String tokenId = u.tokenId;
	String signedInfo = makeSignedInfo(bodyId, body);

	// The SignedInfo string signed here is the same one embedded below, so it must not be rebuilt
	// in between.
	String signatureValue = EetUtil.makeSignatureValue(ks, certAlias, data.configFix.cert_pass, signedInfo);
	
	XmlSerializer xmlw = new XmlSerializer();
	StringWriter sw = new StringWriter();

	xmlw.setOutput(sw);	

	xmlw.startTag("SOAP-ENV:Header");
	xmlw.attribute("xmlns:SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
	xmlw.startTag("wsse:Security");
	xmlw.attribute("xmlns:wsse","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
	xmlw.attribute("xmlns:wsu","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	// The soap prefix is not declared inside the header; it resolves to the declaration on
	// soap:Envelope in makeMsg.
	xmlw.attribute("soap:mustUnderstand","1");
	xmlw.startTag("wsse:BinarySecurityToken");
	xmlw.attribute("ValueType","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
	xmlw.attribute("EncodingType","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
	xmlw.attribute("wsu:Id",tokenId);
	xmlw.text(secToken);
	xmlw.endTag("wsse:BinarySecurityToken");
	
	xmlw.startTag("ds:Signature");
	xmlw.attribute("Id",u.signatureId);
	xmlw.attribute("xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
	xmlw.xml(signedInfo);				 
	xmlw.startTag("ds:SignatureValue");
	xmlw.text(signatureValue);
	xmlw.endTag("ds:SignatureValue");
	xmlw.startTag("ds:KeyInfo");
	xmlw.attribute("Id",u.keyId);
	xmlw.startTag("wsse:SecurityTokenReference");
	xmlw.attribute("xmlns:wsse","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
	xmlw.attribute("xmlns:wsu","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	xmlw.attribute("wsu:Id","STR-"+u.referenceId);
	xmlw.startTag("wsse:Reference");
	// Uses the same tokenId as the BinarySecurityToken above, which ties KeyInfo to the
	// certificate carried in the message.
	xmlw.attribute("URI","#"+tokenId);
	xmlw.attribute("ValueType","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
	xmlw.endTag("wsse:Reference");	
	xmlw.endTag("wsse:SecurityTokenReference");
	xmlw.endTag("ds:KeyInfo");
	xmlw.endTag("ds:Signature");
	xmlw.endTag("wsse:Security");
	xmlw.endTag("SOAP-ENV:Header");
	xmlw.flush();

	return sw.toString();
}

// ------------------------
//
//
// XML body
private String pkp;
private String bkp;
private String dataSentence;

private String makePkpPlain(EetData data)
{
	// Joins six fields with '|' in a fixed order that differs from the Data attributes; values A,
	// B, C, D, E, F give "A|B|C|D|E|F", and EetUtil.makePkp signs this string.
	return data.trzba_fix.dic_popl + "|" +
		   data.trzba_fix.id_provoz + "|" +
		   data.trzba_fix.id_pokl + "|" +
		   data.trzba_var.porad_cis + "|" +
		   data.trzba_var.dat_trzby + "|" +
		   data.trzba_var.celk_trzba;
}
	
private String makeBody(EetData data, String bodyId, String dateUtc) throws Exception
{
	// Replaced on every call, so a resent record gets a new uuid.
	uuid_zpravy = EetUtil.getUnique();

	String pkp_plain = makePkpPlain(data);
	
	// If makePkp throws, uuid_zpravy has already changed but dataSentence, pkp and bkp keep their
	// earlier values. pkp is the Base64 form of these bytes and bkp is derived from the same
	// bytes, so the two always come from one signature.
	byte[] pkp_raw = EetUtil.makePkp(pkp_plain, data.configFix.keystore, data.configFix.cert_pass);

	dataSentence = createDataSentence(data);
	pkp = EetUtil.toBase64(pkp_raw);
	bkp = EetUtil.makeBkp(pkp_raw);
	
	XmlSerializer xmlw = new XmlSerializer();
	StringWriter sw = new StringWriter();

	xmlw.setOutput(sw);		
	xmlw.startTag("soap:Body");
	xmlw.attribute("xmlns:soap","http://schemas.xmlsoap.org/soap/envelope/");
	xmlw.attribute("xmlns:wsu","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	// This is the id that the Reference in makeSignedInfo names.
	xmlw.attribute("wsu:Id",bodyId); 
	xmlw.startTag("Trzba");
	xmlw.attribute("xmlns","http://fs.mfcr.cz/eet/schema/v3");
	xmlw.startTag("Hlavicka");
	xmlw.attribute("dat_odesl",dateUtc);
	xmlw.attribute("overeni",data.hlavicka.overeni);
	xmlw.attribute("prvni_zaslani",data.hlavicka.prvni_zaslani);
	xmlw.attribute("uuid_zpravy",uuid_zpravy);
	xmlw.endTag("Hlavicka");
	
	xmlw.text(dataSentence);	
	xmlw.startTag("KontrolniKody");
	xmlw.startTag("pkp");
	xmlw.attribute("cipher","RSA2048");
	xmlw.attribute("digest","SHA256");
	xmlw.attribute("encoding","base64");
	xmlw.text(pkp);
	xmlw.endTag("pkp");
	xmlw.startTag("bkp");
	xmlw.attribute("digest","SHA1");
	xmlw.attribute("encoding","base16");
	xmlw.text(bkp);
	xmlw.endTag("bkp");
	xmlw.endTag("KontrolniKody");
	xmlw.endTag("Trzba");
	xmlw.endTag("soap:Body");
	xmlw.flush();
	
	return sw.toString();
}

private String createDataSentence(EetData data) throws Exception
{
	XmlSerializer xmlw = new XmlSerializer();
	StringWriter sw = new StringWriter();
	
	xmlw.setOutput(sw);		
	// Attributes are written in alphabetical order of their names, each value taken as it stands
	// from trzba_var or trzba_fix.
	xmlw.startTag("Data");
	xmlw.attribute("celk_trzba",data.trzba_var.celk_trzba);
	xmlw.attribute("dan1",data.trzba_var.dan1);
	xmlw.attribute("dan2",data.trzba_var.dan2);
	xmlw.attribute("dan3",data.trzba_var.dan3);
	xmlw.attribute("dat_trzby",data.trzba_var.dat_trzby);
	xmlw.attribute("dic_popl",data.trzba_fix.dic_popl);
	xmlw.attribute("id_pokl",data.trzba_fix.id_pokl);
	xmlw.attribute("id_provoz",data.trzba_fix.id_provoz);
	xmlw.attribute("porad_cis",data.trzba_var.porad_cis);
	xmlw.attribute("pouzit_zboz1",data.trzba_var.pouzit_zboz1);
	xmlw.attribute("pouzit_zboz2",data.trzba_var.pouzit_zboz2);
	xmlw.attribute("pouzit_zboz3",data.trzba_var.pouzit_zboz3);
	xmlw.attribute("rezim",data.trzba_fix.rezim);
	xmlw.attribute("zakl_dan1",data.trzba_var.zakl_dan1);
	xmlw.attribute("zakl_dan2",data.trzba_var.zakl_dan2);
	xmlw.attribute("zakl_dan3",data.trzba_var.zakl_dan3);
	xmlw.attribute("zakl_nepodl_dph",data.trzba_var.zakl_nepodl_dph);
	xmlw.endTag("Data");
	xmlw.flush();

	return sw.toString();
}

public String makeMsg(EetData data) throws Exception
{
	// generate unique ids for body and header signing
	Uniques u = new Uniques();

	// generate datetime
	String dateUtc = EetUtil.getDateUtc();

	// body
	String bodyId = u.bodyId;
	// The body must come before the header, because makeHeader digests the finished body string
	// and needs the signing keystore already used for the pkp.
	String body = makeBody(data, bodyId, dateUtc);

	// header
	String header = makeHeader(data, bodyId, body, u);
		
	// Header precedes body inside the envelope, and the body text is inserted unchanged so it
	// still matches its digest.
	String msg =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			
			header +
			body +
			
			"</soap:Envelope>";
	
	return msg;
}

// ---------------------------
//
//
// response

public String getFik()
{
	return fik;
}

public String getChybaText()
{
	return chyba;
}
public String getChybaKod()
{
	return kod;
}

public void processResponse(String xml) throws Exception
{
	// A factory with default settings is not namespace-aware, so getName returns the prefixed name
	// and only elements written with the eet prefix match.
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	XmlPullParser xpp = factory.newPullParser();
	xpp.setInput(new StringReader(xml));

	// The first next() moves past START_DOCUMENT; text events give a null name and other elements
	// fall through to the next event until the document ends.
	int eventType = xpp.next();
	while (eventType != XmlPullParser.END_DOCUMENT)
	{
		String name = xpp.getName();
		if ("eet:Chyba".equals(name))
		{
			kod = xpp.getAttributeValue(null, "kod");
			// One step forward reaches the element's text; if the element is empty this event is
			// its end tag and getText returns null.
			eventType = xpp.next();
			chyba = xpp.getText();
			break;
		} else
		if ("eet:Potvrzeni".equals(name))
		{
			// The loop stops at whichever of the two elements comes first; fields not set on this
			// call keep the values they already held.
			fik = xpp.getAttributeValue(null, "fik");
			break;
		} else
		{
			eventType = xpp.next();
		}
	}
}

}
