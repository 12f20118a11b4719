/*
 * Reads taxpayer and cash-register identity from an XML string in one pull-parser pass, then
 * exposes the values and two formatted address blocks. The constructor fills the package-private
 * fields. getCompany, getShop and isOneAddress only read those fields afterwards, so their output
 * depends on what parsing found. Addresses are held in inner Address objects: a PhysicalAddress
 * element inside OrganizationUnit becomes the organization (shop) address, and any other becomes
 * the physical (company) address. isOneAddress decides whether getShop yields a separate block.
 */
package sk.meldelor.qrpay.ekasa;

import java.io.StringReader;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parsuje identifikačné údaje daňovníka a pokladnice z XML.
 */
public class IdentityData {
    String dic;
    String ico;
    String icDph;
    String corporateBodyFullName;
    String organizationUnitName;
    String cashRegisterCode;
    String cashRegisterType;
    /**
     * Filled from a PhysicalAddress element nested in OrganizationUnit; stays null when the XML
     * has none.
     */
    Address organizationAddress;
    /**
     * Filled from a PhysicalAddress element outside OrganizationUnit; if several appear, the last
     * one wins, because each such start tag creates and assigns a new Address.
     */
    Address physicalAddress;

    /**
     * Parsing runs fully in the constructor, and any parser or I/O exception propagates, so
     * malformed input yields no instance. Tags are matched by local name, since the factory is
     * namespace aware. Nesting is ignored except for OrganizationUnit, so a repeated tag such as
     * Ico keeps the last value read.
     */
    public IdentityData(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        String currentTag = null;
        // True between the start and end tags of OrganizationUnit; it decides which field a
        // PhysicalAddress is stored in.
        boolean inOrganizationUnit = false;

        // prechádzanie XML
        int eventType = parser.getEventType();
        // Target of the address sub-tags: StreetName, PostalCode and the rest are written into
        // whichever Address the latest PhysicalAddress tag created, so they must come after such a
        // tag.
        Address currentAddress = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
                switch (currentTag) {
                    case "StreetName":
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() at the bottom of the loop continues after this element.
                        currentAddress.streetName = parser.nextText();
                        break;
                    case "Municipality":
                        currentAddress.municipality = parser.nextText();
                        break;
                    case "Country":
                        currentAddress.country = parser.nextText();
                        break;
                    case "PostalCode":
                        currentAddress.postalCode = parser.nextText();
                        break;
                    case "BuildingNumber":
                        currentAddress.buildingNumber = parser.nextText();
                        break;
                    case "PropertyRegistrationNumber":
                        currentAddress.propertyRegistrationNumber = parser.nextText();
                        break;
                    case "CorporateBodyFullName":
                        corporateBodyFullName = parser.nextText();
                        break;
                    case "OrganizationUnitName":
                        this.organizationUnitName = parser.nextText();
                        break;
                    case "CashRegisterCode":
                        this.cashRegisterCode = parser.nextText();
                        break;
                    case "CashRegisterType":
                        this.cashRegisterType = parser.nextText();
                        break;
                    case "Ico":
                        this.ico = parser.nextText();
                        break;
                    case "Dic":
                        this.dic = parser.nextText();
                        break;
                    case "IcDph":
                        this.icDph = parser.nextText();
                        break;
                    case "OrganizationUnit":
                        inOrganizationUnit = true;
                        break;
                    case "PhysicalAddress":
                        currentAddress = new Address();
                        // Both branches keep the field pointing at currentAddress, so the sub-tags
                        // that follow fill the assigned object directly. Example: OrganizationUnit
                        // > PhysicalAddress sets organizationAddress, while a top-level
                        // PhysicalAddress sets physicalAddress.
                        if (inOrganizationUnit) {
                            organizationAddress = currentAddress;
                        } else {
                            physicalAddress = currentAddress;
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String endTag = parser.getName();
                switch (endTag) {
                    // Leaving the unit routes any later PhysicalAddress back to physicalAddress.
                    case "OrganizationUnit":
                        inOrganizationUnit = false;
                        break;
                }
            }
            eventType = parser.next();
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

    /**
     * Three lines: company name, street with numbers, then postal code and municipality separated
     * by a space, e.g. "81101 Bratislava". Reads physicalAddress, so that element must have been
     * parsed.
     */
    public String getCompany() {
        return corporateBodyFullName + "\n"
                + physicalAddress.getStreetNameWithNumbers() + "\n"
                + physicalAddress.postalCode + " " + physicalAddress.municipality;
    }

    /**
     * Returns null whenever isOneAddress is true, including when there is no organization address,
     * so a shop block appears only when it differs from the company address. The unit name line is
     * left out when that name is null.
     */
    public String getShop() {
        if (isOneAddress()) {
            return null;
        } else {
            return (organizationUnitName != null ? (organizationUnitName + "\n") : "")
                    + organizationAddress.getStreetNameWithNumbers() + "\n"
                    + organizationAddress.postalCode + " " + organizationAddress.municipality;
        }

    }

    /**
     * A missing organization address counts as the same place, while an organization address with
     * no physical address counts as different. Otherwise all six fields must match exactly, case
     * included.
     */
    public boolean isOneAddress() {
        if (organizationAddress == null)
            return true;

        if (physicalAddress == null)
            return false;

        // Country, municipality, street and postal code are compared null-safely; null on both
        // sides counts as equal.
        boolean sameCountry = Objects.equals(organizationAddress.country, physicalAddress.country);
        boolean sameMunicipality = Objects.equals(organizationAddress.municipality, physicalAddress.municipality);
        boolean sameStreetName = Objects.equals(organizationAddress.streetName, physicalAddress.streetName);
        boolean samePostalCode = Objects.equals(organizationAddress.postalCode, physicalAddress.postalCode);

        // porovnanie voliteľných polí (môžu byť null):
        boolean sameBuildingNumber = (organizationAddress.buildingNumber == null && physicalAddress.buildingNumber == null)
                || (organizationAddress.buildingNumber != null && organizationAddress.buildingNumber.equals(physicalAddress.buildingNumber));

        // Same rule as the building number: both null match; otherwise String.equals decides.
        boolean samePropertyRegNumber = (organizationAddress.propertyRegistrationNumber == null && physicalAddress.propertyRegistrationNumber == null)
                || (organizationAddress.propertyRegistrationNumber != null && organizationAddress.propertyRegistrationNumber.equals(physicalAddress.propertyRegistrationNumber));

        return sameCountry
                && sameMunicipality
                && sameStreetName
                && samePostalCode
                && sameBuildingNumber
                && samePropertyRegNumber;
    }

    /**
     * Non-static inner class, so each Address is tied to an IdentityData instance; its fields stay
     * null when their element is absent.
     */
    public class Address {
        String streetName;
        String municipality;
        String country;
        String buildingNumber;
        String propertyRegistrationNumber;
        String postalCode;

        public Address() {
        }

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

        /**
         * With street "Hlavná", property registration number 123 and building number 4, the result
         * is "Hlavná 123/4". With only one of the numbers, just that number follows a space; with
         * neither, the street name stands alone.
         */
        public String getStreetNameWithNumbers() {
            String result = streetName;

            if (propertyRegistrationNumber != null && buildingNumber != null)
                result += " " + propertyRegistrationNumber + "/" + buildingNumber;
            else if (propertyRegistrationNumber != null)
                result += " " + propertyRegistrationNumber;
            else if (buildingNumber != null)
                result += " " + buildingNumber;

            return result;
        }
    }
}
