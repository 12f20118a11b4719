/*
 * Parses an identity XML document with a namespace-aware pull parser into flat string fields and
 * two address records, then formats company and shop address blocks from them. The constructor
 * walks the events once and copies the text of known elements wherever they appear. An
 * OrganizationUnit start tag sets a flag that lasts until its end tag, so a PhysicalAddress opened
 * inside that block becomes the organization address and one outside it becomes the physical
 * address. getShop relies on isOneAddress to leave out a second block when both addresses match.
 */
package sk.meldelor.qrpay_lib.ekasa;

import java.io.StringReader;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IdentityData {
    /**
     * Address record filled field by field by the enclosing parser. As an inner, non-static class,
     * each instance belongs to the IdentityData that created it, and any field whose element was
     * absent stays null.
     */
    public class Address{
        String country;
        String municipality;

        String streetName;
        String buildingNumber;
        String propertyRegistrationNumber;

        String postalCode;

        public String getCountry() {
            return country;
        }

        public String getMunicipality() {
            return municipality;
        }

        public String getStreetName () {
            return streetName;
        }

        public String getBuildingNumber () {
            return buildingNumber;
        }

        public String getPropertyRegistrationNumber () {
            return propertyRegistrationNumber;
        }

        public String getPostalCode() {
            return postalCode;
        }

        /**
         * Appends whichever numbers exist after the street name, joining both as
         * property/building. For example, street "Main", property "1234" and building "5" give
         * "Main 1234/5", while building "5" alone gives "Main 5".
         */
        public String getStreetNameWithNumbers () {
            String line = streetName;

            if (propertyRegistrationNumber != null && buildingNumber != null) {
                line += " " + propertyRegistrationNumber + "/" + buildingNumber;
            } else if (propertyRegistrationNumber != null) {
                line += " " + propertyRegistrationNumber;
            } else if (buildingNumber != null) {
                line += " " + buildingNumber;
            }

            return line;
        }
    }

    String ico;
    String dic;
    String icDph;
    String corporateBodyFullName;
    String organizationUnitName;
    Address organizationAddress;
    Address physicalAddress;
    String cashRegisterCode;
    String cashRegisterType;

    /**
     * Reads the whole document in one pass, and malformed XML surfaces as the declared exception.
     * nextText moves the parser to the matching end tag, so the loop's next() continues with the
     * following node. A repeated element overwrites the earlier value, and unknown elements are
     * passed over.
     */
    public IdentityData(String identityXml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(identityXml));

        int event = parser.getEventType();
        Address currentAddress = null;
        boolean insideOrgBlock = false;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    // With namespace awareness on, getName gives the local name, so tags match
                    // whatever prefix they carry.
                    switch (parser.getName()) {
                        case "Ico":
                            ico = parser.nextText();
                            break;
                        case "Dic":
                            dic = parser.nextText();
                            break;
                        case "IcDph":
                            icDph = parser.nextText();
                            break;
                        case "CorporateBodyFullName":
                            corporateBodyFullName = parser.nextText();
                            break;
                        case "OrganizationUnitName":
                            organizationUnitName = parser.nextText();
                            break;
                        case "CashRegisterCode":
                            cashRegisterCode = parser.nextText();
                            break;
                        case "CashRegisterType":
                            cashRegisterType = parser.nextText();
                            break;
                        case "OrganizationUnit":
                            insideOrgBlock = true;
                            break;
                        // Each PhysicalAddress starts a new record, so a second one in the same
                        // block replaces the earlier reference.
                        case "PhysicalAddress":
                            currentAddress = new Address();
                            if (insideOrgBlock)
                                organizationAddress = currentAddress;
                            else
                                physicalAddress = currentAddress;
                            break;
                        // The address child tags write into the most recent PhysicalAddress
                        // record, so they must follow one; before the first PhysicalAddress,
                        // currentAddress is still null.
                        case "Country":
                            currentAddress.country = parser.nextText();
                            break;
                        case "Municipality":
                            currentAddress.municipality = parser.nextText();
                            break;
                        case "StreetName":
                            currentAddress.streetName = parser.nextText();
                            break;
                        case "BuildingNumber":
                            currentAddress.buildingNumber = parser.nextText();
                            break;
                        case "PropertyRegistrationNumber":
                            currentAddress.propertyRegistrationNumber = parser.nextText();
                            break;
                        case "PostalCode":
                            currentAddress.postalCode = parser.nextText();
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the flag here makes a later PhysicalAddress outside the unit land
                    // in physicalAddress.
                    if ("OrganizationUnit".equals(parser.getName()))
                        insideOrgBlock = false;
                    break;
            }

            event = parser.next();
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
     * Builds three lines: the full name, the street with numbers, then the postal code and
     * municipality. It dereferences physicalAddress, so it needs a document that had a
     * PhysicalAddress outside the OrganizationUnit block. A null part is concatenated as the text
     * "null".
     */
    public String getCompany() {
        return
            corporateBodyFullName
            + "\n" + physicalAddress.getStreetNameWithNumbers()
            + "\n" + physicalAddress.postalCode + " " + physicalAddress.municipality
        ;
    }

    /**
     * Returns null whenever isOneAddress holds, which includes having no organization address, so
     * a shop block appears only when it differs from the company block. The unit name line is left
     * out when that name is absent.
     */
    public String getShop() {
        if (isOneAddress())
            return null;

        return
            (organizationUnitName != null ? organizationUnitName + "\n" : "")
            + organizationAddress.getStreetNameWithNumbers()
            + "\n" + organizationAddress.postalCode + " " + organizationAddress.municipality
        ;
    }

    /**
     * True when there is no organization address. Otherwise country, municipality, street name and
     * postal code must be equal (null on both sides counts as equal); building and property
     * numbers may be null on both sides. A missing physical address gives false.
     */
    public boolean isOneAddress() {
        boolean isSame = true;

        if (organizationAddress != null) {
            if (physicalAddress == null) return false;
            boolean countryOp = Objects.equals(organizationAddress.country, physicalAddress.country);
            boolean streetOp = Objects.equals(organizationAddress.municipality, physicalAddress.municipality);
            boolean streetNameOp = Objects.equals(organizationAddress.streetName, physicalAddress.streetName);
            boolean postalCodeOp = Objects.equals(organizationAddress.postalCode, physicalAddress.postalCode);
            // These two checks give the same result as Objects.equals on the number fields.
            boolean buildingNumberOp = (organizationAddress.buildingNumber == null && physicalAddress.buildingNumber == null) ||
                    (organizationAddress.buildingNumber != null && organizationAddress.buildingNumber.equals(physicalAddress.buildingNumber));
            boolean propertyNumberOp = (organizationAddress.propertyRegistrationNumber == null && physicalAddress.propertyRegistrationNumber == null) ||
                    (organizationAddress.propertyRegistrationNumber != null && organizationAddress.propertyRegistrationNumber.equals(physicalAddress.propertyRegistrationNumber));
            isSame = countryOp && streetOp && streetNameOp && postalCodeOp && buildingNumberOp && propertyNumberOp;
        }

        return isSame;
    }
}
