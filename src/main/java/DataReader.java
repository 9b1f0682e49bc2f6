/*
 * Wraps a DataInputStream so that reads never throw: each read catches any exception, sets an
 * error flag and returns 0, false or an empty string. Callers can read a whole record and check
 * isError once at the end. The flag is never cleared, so a single failure stays visible for the
 * life of the reader.
 */
import java.io.DataInputStream;

public final class DataReader {
   private boolean error;
   private DataInputStream input;

   protected DataReader(DataInputStream input) {
      this.input = input;
   }

   /**
    * Close errors are ignored; input is then null, so any later read fails inside its try and sets
    * the error flag.
    */
   public final void close() {
      try {
         this.input.close();
      } catch (Exception e) {
      }

      this.input = null;
   }

   public final boolean isError() {
      return this.error;
   }

   public final boolean readBoolean() {
      try {
         return this.input.readBoolean();
      } catch (Exception e) {
         this.error = true;
         return false;
      }
   }

   public final byte readByte() {
      try {
         return this.input.readByte();
      } catch (Exception e) {
         this.error = true;
         return 0;
      }
   }

   public final int readUnsignedByte() {
      try {
         return this.input.readUnsignedByte();
      } catch (Exception e) {
         this.error = true;
         return 0;
      }
   }

   public final short readShort() {
      try {
         return this.input.readShort();
      } catch (Exception e) {
         this.error = true;
         return 0;
      }
   }

   public final int readUnsignedShort() {
      try {
         return this.input.readUnsignedShort();
      } catch (Exception e) {
         this.error = true;
         return 0;
      }
   }

   public final int readInt() {
      try {
         return this.input.readInt();
      } catch (Exception e) {
         this.error = true;
         return 0;
      }
   }

   public final long readLong() {
      try {
         return this.input.readLong();
      } catch (Exception e) {
         this.error = true;
         return 0L;
      }
   }

   /**
    * Either fills the whole buffer or sets the error flag; an early end of stream can leave the
    * buffer partly filled.
    */
   public final void readFully(byte[] buffer) {
      try {
         this.input.readFully(buffer, 0, buffer.length);
      } catch (Exception e) {
         this.error = true;
      }
   }

   /**
    * An empty result is only known to be a failure by checking isError.
    */
   public final String readUTF() {
      try {
         return this.input.readUTF();
      } catch (Exception e) {
         this.error = true;
         return "";
      }
   }
}
