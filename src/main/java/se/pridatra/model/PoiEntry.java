/*
 * Holds a point of interest as optional text fields plus a numeric type, read and written in two
 * binary layouts. The DataReader constructor reads a fixed header and then only the fields
 * belonging to the entry's type, while read and visit use a flagged layout covering every field in
 * one shared order. Their string widths match: fields read with readString are written with
 * writeShortString, and fields read with readTinyString with writeByteString.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class PoiEntry implements RouteProvider {

    public String name;
    public String code;
    public String category;
    public String subCategory;
    public String phone;
    public String website;
    public String email;
    public String openingHours;
    public String description;
    public String imageUrl;
    /**
     * Selects which fields the DataReader constructor reads after the header; read and visit carry
     * it as an int.
     */
    public int type;

    public PoiEntry() {
        this.name = null;
        this.code = null;
        this.category = null;
        this.subCategory = null;
        this.phone = null;
        this.website = null;
        this.email = null;
        this.openingHours = null;
        this.description = null;
        this.imageUrl = null;
    }

    /**
     * Reads the type as a short, then code, category and image URL, then a type-specific tail;
     * fields the tail omits stay null.
     */
    public PoiEntry(DataReader dataReader) throws IOException {
        this.name = null;
        this.code = null;
        this.category = null;
        this.subCategory = null;
        this.phone = null;
        this.website = null;
        this.email = null;
        this.openingHours = null;
        this.description = null;
        this.imageUrl = null;
        this.type = dataReader.readShort();
        this.code = dataReader.readTinyString();
        this.category = dataReader.readString();
        this.imageUrl = dataReader.readTinyString();
        // Types 0 and 1 read no tail and reuse the code as the name; a type with no case, such as
        // 6 or 10, stops after the header with a null name.
        switch (this.type) {
            case 0:
            case 1:
                this.name = this.code;
                return;
            case 2:
                this.name = dataReader.readString();
                this.subCategory = dataReader.readString();
                return;
            // Type 3 is the only layout with phone, website and email, read in that order before
            // opening hours.
            case 3:
                this.name = dataReader.readString();
                this.phone = dataReader.readTinyString();
                this.website = dataReader.readString();
                this.email = dataReader.readString();
                this.openingHours = dataReader.readTinyString();
                return;
            // Types 4, 8 and 9 share the name, description and opening-hours tail; 5, 7 and 11
            // read only name and description.
            case 4:
                this.name = dataReader.readString();
                this.description = dataReader.readTinyString();
                this.openingHours = dataReader.readTinyString();
                return;
            case 5:
            case 7:
                this.name = dataReader.readString();
                this.description = dataReader.readTinyString();
                return;
            case 8:
                this.name = dataReader.readString();
                this.description = dataReader.readTinyString();
                this.openingHours = dataReader.readTinyString();
                return;
            case 9:
                this.name = dataReader.readString();
                this.description = dataReader.readTinyString();
                this.openingHours = dataReader.readTinyString();
                return;
            // case 10 skipped
            case 11:
                this.name = dataReader.readString();
                this.description = dataReader.readTinyString();
                return;
            // case 6 skipped
        }
    }

    /**
     * Reads an int type, then for name, code, category, subcategory, phone, website, email,
     * opening hours, description and image URL a flag followed by the value only when true; fields
     * flagged false keep their current values.
     */
    @Override
    public RouteProvider read(DataReader reader) throws IOException {

        this.type = reader.readInt();

        if (reader.readBoolean()) {
            this.name = reader.readString();
        }
        if (reader.readBoolean()) {
            this.code = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            this.category = reader.readString();
        }

        if (reader.readBoolean()) {
            this.subCategory = reader.readString();
        }

        if (reader.readBoolean()) {
            this.phone = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            this.website = reader.readString();
        }
        if (reader.readBoolean()) {
            this.email = reader.readString();
        }
        if (reader.readBoolean()) {
            this.openingHours = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            this.description = reader.readTinyString();
        }
        if (reader.readBoolean()) {
            this.imageUrl = reader.readTinyString();
        }
        return this;
    }

    /**
     * Writes the type and each field in read's order, sending a null or empty field as just a
     * false flag, so an empty string read back into a fresh instance becomes null.
     */
    @Override
    public void visit(DataWriter writer) throws IOException {

        writer.writeInt(this.type);

        if (name != null && name.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(this.name);
        } else {
            writer.writeBoolean(false);
        }
        if (code != null && code.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.code);
        } else {
            writer.writeBoolean(false);
        }
        if (category != null && category.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(this.category);
        } else {
            writer.writeBoolean(false);
        }

        if (subCategory != null && subCategory.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(this.subCategory);
        } else {
            writer.writeBoolean(false);
        }

        if (phone != null && phone.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.phone);
        } else {
            writer.writeBoolean(false);
        }
        if (website != null && website.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(this.website);
        } else {
            writer.writeBoolean(false);
        }
        if (email != null && email.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(this.email);
        } else {
            writer.writeBoolean(false);
        }
        if (openingHours != null && openingHours.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.openingHours);
        } else {
            writer.writeBoolean(false);
        }
        if (description != null && description.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.description);
        } else {
            writer.writeBoolean(false);
        }
        if (imageUrl != null && imageUrl.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.imageUrl);
        } else {
            writer.writeBoolean(false);
        }
    }

    /**
     * Null when the DataReader constructor had no case for the type.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
