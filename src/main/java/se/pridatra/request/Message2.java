/*
 * Decodes one message record from a DataReader and writes one back through a DataWriter. The
 * layout is a type byte, a zero byte, then fields chosen by type. Types 1 and 5 carry subtitle and
 * title. Type 2 carries a build number, subtitle, title and URL. Type 3 carries only a subtitle.
 * Type 4 carries subtitle, title and two optional pairs of tiny strings. Other types read nothing
 * past the first two bytes.
 */
package se.pridatra.request;

import java.io.IOException;

import se.pridatra.support.Services;

public class Message2 {
   public byte type = 0;
   public String title = null;
   public String subtitle = null;
   public String[] primaryLines = null;
   public String[] secondaryLines = null;
   public int upgradeBuildNr = 0;
   public String url = null;

   public Message2(DataReader reader) throws IOException {
      // read returns an int and the cast keeps its low byte, so end of stream (-1) becomes type -1
      // and no case matches.
      this.type = (byte) reader.read();
      // Second byte is skipped; it is always written as 0.
      reader.read();
      switch (this.type) {
         case 1:
            this.subtitle = reader.readString();
            this.title = reader.readString();
            break;
         case 2:
            this.upgradeBuildNr = reader.readInt();
            this.subtitle = reader.readString();
            this.title = reader.readString();
            this.url = reader.readString();
            Services.logger.info("Update-message upgradeToBuildNr="
                  + this.upgradeBuildNr + " url " + this.url);
            break;
         case 3:
            this.subtitle = reader.readString();
            break;
         case 4:
            this.subtitle = reader.readString();
            this.title = reader.readString();
            String primary = reader.readTinyString();
            // A null first line means the pair is absent and its second line is not read, so an
            // absent pair takes one byte, matching the single null that writeTo writes.
            if (primary != null) {
               this.primaryLines = new String[2];
               this.primaryLines[0] = primary;
               this.primaryLines[1] = reader.readTinyString();
            }

            String secondary = reader.readTinyString();
            if (secondary != null) {
               this.secondaryLines = new String[2];
               this.secondaryLines[0] = secondary;
               this.secondaryLines[1] = reader.readTinyString();
            }
            break;
         case 5:
            this.subtitle = reader.readString();
            this.title = reader.readString();
      }

   }

   public void writeTo(DataWriter writer) throws IOException {
      writer.write(this.type);
      writer.write(0);
      // Subtitle and title are written for every type, and the line pairs only for type 4; the
      // build number and URL are not written.
      writer.writeShortString(this.subtitle);
      writer.writeShortString(this.title);
      if (this.type == 4) {
         if (this.primaryLines != null) {
            writer.writeByteString(this.primaryLines[0]);
            writer.writeByteString(this.primaryLines[1]);
         } else {
            writer.writeByteString((String) null);
         }

         if (this.secondaryLines != null) {
            writer.writeByteString(this.secondaryLines[0]);
            writer.writeByteString(this.secondaryLines[1]);
         } else {
            writer.writeByteString((String) null);
         }
      }

   }
}
