/*
 * Turns an identity-data XML message into an object. The constructor walks the document once with
 * a namespace-aware pull parser and copies the text of known elements into package-private fields,
 * leaving null any field whose element is absent. Address elements fill whichever Address was
 * created last, so a PhysicalAddress start tag must come before its parts. One nested inside
 * OrganizationUnit becomes organizationAddress, and any other becomes physicalAddress. The
 * formatting getters then build printable company and shop blocks from those fields, and getShop
 * relies on isOneAddress to drop the shop block when both addresses match.
 */
package sk.meldelor.ekasa.datamessages;

import java.io.StringReader;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IdentityData {

    /**
     * Each is the text of the element with the same name, or null if the message has none; a
     * repeated element keeps its last value.
     */
    String dic, ico, icDph, corporateBodyFullName, organizationUnitName, cashRegisterCode, cashRegisterType;
    /**
     * Filled only from a PhysicalAddress nested in OrganizationUnit; null when there is none,
     * which isOneAddress treats as having a single address.
     */
    Address organizationAddress;
    Address physicalAddress;

    /**
     * Whatever the parser throws for malformed XML propagates, so no object exists after a failed
     * parse.
     */
    public IdentityData(String identityDataMessage) throws Exception {

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser xpp = parserFactory.newPullParser();
        xpp.setInput(new StringReader(identityDataMessage));
        int eventType = xpp.getEventType();
        // True between OrganizationUnit's start and end tags; it decides which field a new
        // PhysicalAddress is stored in.
        boolean organizationUnit = false;
        // Target of the following address-part elements; it stays the last Address created until
        // another PhysicalAddress starts.
        Address address = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if(eventType == XmlPullParser.START_TAG) {
                // With namespace awareness on, getName gives the local name, so tag prefixes do
                // not affect matching; unlisted elements are passed over but their children are
                // still visited.
                switch (xpp.getName()){

                    case "Dic":
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() at the loop's bottom moves past it.
                        dic = xpp.nextText();
                        break;
                    case "Ico":
                        ico = xpp.nextText();
                        break;
                    case "IcDph":
                        icDph = xpp.nextText();
                        break;
                    case "CorporateBodyFullName":
                        corporateBodyFullName = xpp.nextText();
                        break;
                    case "OrganizationUnitName":
                        organizationUnitName = xpp.nextText();
                        break;
                    case "CashRegisterCode":
                        cashRegisterCode = xpp.nextText();
                        break;
                    case "CashRegisterType":
                        cashRegisterType = xpp.nextText();
                        break;
                    case "PhysicalAddress":
                        // A fresh object each time, so the two addresses never share one instance.
                        address = new Address();
                        if (organizationUnit) {
                            organizationAddress = address;
                        } else {
                            physicalAddress = address;
                        }
                        break;
                    case "OrganizationUnit":
                        organizationUnit = true;
                        break;
                    case "StreetName":
                        address.streetName = xpp.nextText();
                        break;
                    case "Country":
                        address.country = xpp.nextText();
                        break;
                    case "PropertyRegistrationNumber":
                        address.propertyRegistrationNumber = xpp.nextText();
                        break;
                    case "Municipality":
                        address.municipality = xpp.nextText();
                        break;
                    case "BuildingNumber":
                        address.buildingNumber = xpp.nextText();
                        break;
                    case "PostalCode":
                        address.postalCode = xpp.nextText();
                        break;
                }

            } else if(eventType == XmlPullParser.END_TAG) {
                switch (xpp.getName()){
                    case "OrganizationUnit":
                        organizationUnit = false;
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public String getDic() {
        return dic;
    }

    public String getIco() {
        return ico;
    }

    public String getIcDph() {
        return icDph;
    }

    public String getCorporateBodyFullName() {
        return corporateBodyFullName;
    }

    public String getOrganizationUnitName() {
        return organizationUnitName;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    public String getCashRegisterType() {
        return cashRegisterType;
    }

    public Address getOrganizationAddress() {
        return organizationAddress;
    }

    public Address getPhysicalAddress() {
        return physicalAddress;
    }

    public String getCompany() {
        // Three lines: full name, street with numbers, then postal code and municipality;
        // physicalAddress must be non-null here.
        return corporateBodyFullName + "\n" + physicalAddress.getStreetNameWithNumbers() + "\n" + physicalAddress.postalCode + " " + physicalAddress.municipality;
    }

    public String getShop() {
        if(isOneAddress()) {
            return null;
        }
        // Reached only when organizationAddress is non-null, because isOneAddress returns true
        // otherwise; the unit-name line is left out when that name is null.
        return ((organizationUnitName != null) ? organizationUnitName + "\n" : "") + organizationAddress.getStreetNameWithNumbers() + "\n" + organizationAddress.postalCode + " " + organizationAddress.municipality;
    }

    /**
     * Without an organization address there is only one address, so this returns true. Otherwise
     * a missing physicalAddress gives false, and fields are compared null-safely.
     */
    public boolean isOneAddress() {
        if(organizationAddress != null) {
            if(physicalAddress == null)
                return false;
            boolean countryEquals = Objects.equals(organizationAddress.country, physicalAddress.country);
            boolean municipalityEquals = Objects.equals(organizationAddress.municipality, physicalAddress.municipality);
            boolean streetNameEquals = Objects.equals(organizationAddress.streetName, physicalAddress.streetName);
            boolean postalCodeEquals = Objects.equals(organizationAddress.postalCode, physicalAddress.postalCode);
            // Same outcome as Objects.equals: both null, or equal text.
            boolean buildingNumberEquals = ((organizationAddress.buildingNumber == null && physicalAddress.buildingNumber == null) || ((organizationAddress.buildingNumber != null) && organizationAddress.buildingNumber.equals(physicalAddress.buildingNumber)));
            boolean propertyRegistrationNumberEquals = ((organizationAddress.propertyRegistrationNumber == null && physicalAddress.propertyRegistrationNumber == null) || ((organizationAddress.propertyRegistrationNumber != null) && organizationAddress.propertyRegistrationNumber.equals(physicalAddress.propertyRegistrationNumber)));
            return (countryEquals && municipalityEquals && streetNameEquals && postalCodeEquals && buildingNumberEquals && propertyRegistrationNumberEquals);
        } else {
            return true;
        }
    }

    public class Address {
        /**
         * Written directly by the enclosing constructor while parsing; as an inner class, each
         * Address belongs to an IdentityData instance.
         */
        String country, municipality, streetName, buildingNumber, propertyRegistrationNumber, postalCode;

        public String getCountry() {
            return country;
        }

        public String getMunicipality() {
            return municipality;
        }

        public String getStreetName() {
            return streetName;
        }

        public String getBuildingNumber() {
            return buildingNumber;
        }

        public String getPropertyRegistrationNumber() {
            return propertyRegistrationNumber;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getStreetNameWithNumbers() {
            // For example, streetName Main, propertyRegistrationNumber 12 and buildingNumber 3
            // give Main 12/3; with only one number it is appended alone, and with neither the
            // street name is returned unchanged.
            String ret = streetName;
            if(propertyRegistrationNumber != null && buildingNumber != null) {
                ret += " " + propertyRegistrationNumber + "/" + buildingNumber;
            } else {
                if(propertyRegistrationNumber != null) {
                    ret += " " + propertyRegistrationNumber;
                } else {
                    if(buildingNumber != null) {
                        ret += " " + buildingNumber;
                    }
                }
            }
            return ret;
        }
    }
}
