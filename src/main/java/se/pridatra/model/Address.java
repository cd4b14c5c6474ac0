/*
 * Holds a postal address as seven optional text parts and converts it to and from two binary
 * layouts and several display strings. The DataReader constructor and writeAllTo use a fixed order
 * of all seven strings, while read and visit put a presence flag before each part. Display methods
 * look up the country code in ItemTable, whose flags decide the order of street and house number
 * and of postal code and city, and whether the region is shown.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.Joiner;
import se.pridatra.util.Util;

public class Address implements RouteProvider {

    /**
     * Null means absent; the setters and the DataReader constructor turn empty strings into null,
     * but read stores whatever string it receives.
     */
    private String countryCode = null;
    private String region = null;
    private String city = null;
    private String district = null;
    private String postalCode = null;
    private String street = null;
    private String houseNumber = null;

    public Address() {
    }

    /**
     * Reads all seven parts unconditionally: country code, region, city, district, postal code,
     * street, house number, the same order writeAllTo writes.
     */
    public Address(DataReader dataReader) throws IOException {
        countryCode = emptyToNull(dataReader.readTinyString());
        region = emptyToNull(dataReader.readTinyString());
        city = emptyToNull(dataReader.readTinyString());
        district = emptyToNull(dataReader.readTinyString());
        postalCode = emptyToNull(dataReader.readTinyString());
        street = emptyToNull(dataReader.readTinyString());
        houseNumber = emptyToNull(dataReader.readTinyString());
    }

    /**
     * Skips a format byte, then for each part reads a flag and the string only when the flag is
     * true; a part flagged false keeps its current value, so reusing a filled instance can mix old
     * and new parts.
     */
    @Override
    public RouteProvider read(DataReader reader) throws IOException {
        // leading format byte, not used
        reader.readByte();
        if (reader.readBoolean()) {
            city = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            district = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            countryCode = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            postalCode = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            region = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            street = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            houseNumber = reader.readTinyString();
        }

        return this;
    }

    /**
     * Writes a zero format byte, then in read's part order true plus the string for each non-empty
     * part, or just false for a null or empty one.
     */
    @Override
    public void visit(DataWriter writer) throws IOException {

        writer.writeByte((byte) 0);
        if (city != null && city.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(city);
        } else {
            writer.writeBoolean(false);
        }

        if (district != null && district.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(district);
        } else {
            writer.writeBoolean(false);
        }

        if (countryCode != null && countryCode.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(countryCode);
        } else {
            writer.writeBoolean(false);
        }

        if (postalCode != null && postalCode.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(postalCode);
        } else {
            writer.writeBoolean(false);
        }

        if (region != null && region.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(region);
        } else {
            writer.writeBoolean(false);
        }

        if (street != null && street.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(street);
        } else {
            writer.writeBoolean(false);
        }

        if (houseNumber != null && houseNumber.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(houseNumber);
        } else {
            writer.writeBoolean(false);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String code) {
        this.countryCode = emptyToNull(code);
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = emptyToNull(region);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = emptyToNull(city);
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = emptyToNull(district);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = emptyToNull(postalCode);
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = emptyToNull(street);
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = emptyToNull(houseNumber);
    }

    /**
     * A setter given "" therefore stores null.
     */
    private String emptyToNull(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        return str;
    }

    /**
     * No presence flags, so a reader must consume exactly seven strings in this order.
     */
    public void writeAllTo(DataWriter dataw) throws IOException {
        dataw.writeByteString(countryCode);
        dataw.writeByteString(region);
        dataw.writeByteString(city);
        dataw.writeByteString(district);
        dataw.writeByteString(postalCode);
        dataw.writeByteString(street);
        dataw.writeByteString(houseNumber);
    }

    /**
     * An unknown non-empty code is logged and, like a missing code, yields an empty string.
     */
    public String getCountryName() {
        ItemTable ci = ItemTable.findByName(countryCode);
        if (ci == null) {
            if (countryCode != null && !countryCode.equals("")) {
                Services.logger.log("getCountryName " + countryCode, null);
            }
            return "";
        } else {
            return ci.label;
        }
    }

    /**
     * Puts the house number first when the country entry has isDeprecated set: street "Main" with
     * number "5" gives "5 Main", otherwise "Main 5".
     */
    public String getStreetLine() {
        ItemTable ci = ItemTable.findByName(countryCode);
        Joiner j = new Joiner(" ");
        if (ci != null && ci.isDeprecated) {
            j.append(this.houseNumber);
            j.append(this.street);
        } else {
            j.append(this.street);
            j.append(this.houseNumber);
        }
        return j.toString();
    }

    /**
     * Adds the street line after the city only when street or district is set, falling back to the
     * district when the street line is empty and skipping a value equal to the city; city "Town",
     * street "Main", number "5" gives "Town, Main 5".
     */
    public String getCityLine() {
        Joiner j = new Joiner(", ");
        j.append(this.city);
        String streetLine = getStreetLine();
        if (this.street != null || this.district != null) {
            if (streetLine.length() <= 0) {
                streetLine = this.district;
            }
            if (!streetLine.equals(this.city)) {
                j.append(streetLine);
            }
        }
        return j.toString();
    }

    /**
     * At or above 1310.72 with a street set, returns the street line plus ", " and the city when
     * there is one; otherwise the first non-null of city and region, else "".
     */
    public String getLabel(float age) {
        if (age >= 1310.72f && this.street != null) {
            String streetLine = getStreetLine();
            return this.city != null ? streetLine + ", " + this.city : streetLine;
        }
        return this.city != null ? this.city : this.region != null ? this.region : "";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Address) {
            Address other = (Address) obj;
            return Util.objectsEqual(other.countryCode, countryCode)
                    && Util.objectsEqual(other.region, region)
                    && Util.objectsEqual(other.city, city)
                    && Util.objectsEqual(other.district, district)
                    && Util.objectsEqual(other.postalCode, postalCode)
                    && Util.objectsEqual(other.street, street)
                    && Util.objectsEqual(other.houseNumber, houseNumber);
        }
        return false;
    }

    /**
     * Every Address hashes alike, which stays consistent with equals whatever the parts hold.
     */
    @Override
    public int hashCode() {
        return 42;
    }

    /**
     * Null parts pass; others must contain neither '*' nor '?' and be at most 200 characters, or
     * 20 for the house number.
     */
    public boolean isValid() {
        return isWithinLimits(countryCode, 200) && isWithinLimits(region, 200)
                && isWithinLimits(city, 200) && isWithinLimits(district, 200)
                && isWithinLimits(postalCode, 200) && isWithinLimits(street, 200)
                && isWithinLimits(houseNumber, 20);
    }

    private boolean isWithinLimits(String value, int limit) {
        if (value != null) {
            return value.indexOf("*") == -1 && value.indexOf("?") == -1 && value.length() <= limit;
        }
        return true;
    }

    @Override
    public String toString() {
        return countryCode + " " + region + " " + city + " " + district + " " + postalCode + " " + street + " " + houseNumber;
    }

    /**
     * Builds newline-separated lines: street line, district, postal code with city, region, then
     * the country label or raw code.
     */
    public String getDisplayText() {
        StringBuffer sb = new StringBuffer();
        ItemTable country = ItemTable.findByName(this.countryCode);
        String streetLine = getStreetLine();
        if (streetLine.length() > 0) {
            sb.append(streetLine);
            sb.append("\n");
        }
        // The district appears in parentheses unless it is null, equals the city or is "-".
        if (!(this.district == null || this.district.equals(this.city) || this.district.equals("-"))) {
            sb.append("(" + this.district + ")");
            sb.append("\n");
        }

        String channelText;
        // Postal code comes first unless the country entry is marked isAbstract; trim drops the
        // space when one is absent, so a null postal code with city "Town" gives "Town", and both
        // null give an empty line that is skipped.
        if (country == null || !country.isAbstract) {
            channelText = (nullToEmpty(this.postalCode) + " " + nullToEmpty(this.city)).trim();
        } else {
            channelText = (nullToEmpty(this.city) + " " + nullToEmpty(this.postalCode)).trim();
        }
        if (channelText.length() > 0) {
            sb.append(channelText);
            sb.append("\n");
        }
        // The region shows only when set, different from the city, and the country entry is not
        // marked isFinal.
        if (!((country != null && country.isFinal) || this.region == null || this.region.equals(this.city))) {
            sb.append(this.region);
            sb.append("\n");
        }

        if (country != null) {
            sb.append(country.label);
            sb.append("\n");
        } else if (this.countryCode != null) {
            sb.append(this.countryCode);
            sb.append("\n");
        }

        // Drops the newline after the last line; an empty buffer stays empty.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
