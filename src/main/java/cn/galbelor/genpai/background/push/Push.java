/*
 * A hand-written protobuf codec for Talk, the one message type of the push socket. A Builder
 * collects the fields with empty defaults, and build wraps them in a Talk. getSerializedSize,
 * writeTo and toByteArray encode that Talk, and parseFrom decodes it using the same field numbers.
 * Sizing and writing walk the same fields with the same skip-when-empty tests, so changing one
 * without the other makes checkNoSpaceLeft or the write throw. writeDelimitedTo and
 * parseDelimitedFrom frame each message with its varint length for the socket.
 */
package cn.galbelor.genpai.background.push;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Messages of the push socket. Talk is one protobuf message, written by hand over protobuf's
 * wire format (CodedOutputStream / CodedInputStream), with these fields:
 * <pre>
 *  1 type        enum ProType (varint)
 *  2 nettype     int32   network type of the client (SYN)
 *  3 installid   string  device id (SYN)
 *  4 appid       string  "genpai" (SYN)
 *  5 clientver   string  client version (SYN)
 *  6 clienttype  string  "android" (SYN)
 *  7 auth        string  account token, left out when there is none (SYN)
 *  8 ackmsgid    int64   msgid of the PUSH being acknowledged (ACK)
 *  9 datatype    int32   dt of the PUSH, echoed in its ACK (PUSH, ACK)
 * 10 clientid    string  client id the server gives (SYN reply)
 * 11 msgid       int64   id of a pushed message (PUSH)
 * 12 data        bytes   payload of a pushed message (PUSH)
 * </pre>
 * As in proto3, fields holding 0, "" or no bytes are not written, and unknown fields are skipped.
 * On the socket each Talk is a varint length followed by that many bytes (writeDelimitedTo /
 * parseDelimitedFrom).
 */
public final class Push {

    /**
     * Push is never instantiated; it only groups Talk.
     */
    private Push() {
    }

    public static final class Talk {

        /**
         * A field's tag is its number shifted left by 3, OR'd with the wire type. TYPE, a varint
         * (wire type 0), has tag byte 0x08; DATA, length-delimited (wire type 2), has 12<<3|2 =
         * 98, or 0x62.
         */
        private static final int TYPE = 1;
        private static final int NETTYPE = 2;
        private static final int INSTALLID = 3;
        private static final int APPID = 4;
        private static final int CLIENTVER = 5;
        private static final int CLIENTTYPE = 6;
        private static final int AUTH = 7;
        private static final int ACKMSGID = 8;
        private static final int DATATYPE = 9;
        private static final int CLIENTID = 10;
        private static final int MSGID = 11;
        private static final int DATA = 12;

        /**
         * What a Talk is. SYN: client hello, and the server's reply carrying the client id.
         * ACK: client acknowledges a PUSH. HEART: heartbeat (the server answers with one).
         * PUSH: a message from the server.
         */
        public enum ProType {
            /**
             * These numbers go on the wire. 0 belongs to no type, so an unset type is never
             * written and reads back as null.
             */
            SYN(1),
            ACK(2),
            HEART(3),
            PUSH(4);

            private final int number;

            ProType(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            /**
             * The type with this wire number, or null for a number no type has.
             */
            public static ProType forNumber(int number) {
                for (ProType type : values()) {
                    if (type.number == number) {
                        return type;
                    }
                }
                // For example, forNumber(0) and forNumber(5) both return null.
                return null;
            }
        }

        /**
         * Kept as the raw wire number, so a Talk parsed with an unknown type writes that same
         * number back even though getType reports null.
         */
        private final int type;
        private final int nettype;
        private final String installid;
        private final String appid;
        private final String clientver;
        private final String clienttype;
        private final String auth;
        private final long ackmsgid;
        private final int datatype;
        private final String clientid;
        private final long msgid;
        /**
         * The same array the builder held. getData hands out that array, so changing it changes
         * the message and its encoded size.
         */
        private final byte[] data;

        private Talk(Builder builder) {
            this.type = builder.type;
            this.nettype = builder.nettype;
            this.installid = builder.installid;
            this.appid = builder.appid;
            this.clientver = builder.clientver;
            this.clienttype = builder.clienttype;
            this.auth = builder.auth;
            this.ackmsgid = builder.ackmsgid;
            this.datatype = builder.datatype;
            this.clientid = builder.clientid;
            this.msgid = builder.msgid;
            this.data = builder.data;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * The type, or null when the Talk has none or one this side does not know.
         */
        public ProType getType() {
            // A Talk built without setType holds 0, so this returns null.
            return ProType.forNumber(type);
        }

        public int getNettype() {
            return nettype;
        }

        public String getInstallid() {
            return installid;
        }

        public String getAppid() {
            return appid;
        }

        public String getClientver() {
            return clientver;
        }

        public String getClienttype() {
            return clienttype;
        }

        public String getAuth() {
            return auth;
        }

        public long getAckmsgid() {
            return ackmsgid;
        }

        public int getDatatype() {
            return datatype;
        }

        public String getClientid() {
            return clientid;
        }

        public long getMsgid() {
            return msgid;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Size in bytes of the message without its length prefix.
         */
        public int getSerializedSize() {
            // Example: a HEART Talk with nothing else set costs computeEnumSize(1, 3) = 2 bytes,
            // tag 0x08 and value 0x03. With its length prefix 0x02 the frame is 3 bytes.
            int size = 0;
            if (type != 0) {
                size += CodedOutputStream.computeEnumSize(TYPE, type);
            }
            if (nettype != 0) {
                // int32 writes a negative value as a sign-extended 10-byte varint, so a negative
                // nettype costs 11 bytes with its tag.
                size += CodedOutputStream.computeInt32Size(NETTYPE, nettype);
            }
            size += stringSize(INSTALLID, installid);
            size += stringSize(APPID, appid);
            size += stringSize(CLIENTVER, clientver);
            size += stringSize(CLIENTTYPE, clienttype);
            size += stringSize(AUTH, auth);
            if (ackmsgid != 0) {
                size += CodedOutputStream.computeInt64Size(ACKMSGID, ackmsgid);
            }
            if (datatype != 0) {
                size += CodedOutputStream.computeInt32Size(DATATYPE, datatype);
            }
            size += stringSize(CLIENTID, clientid);
            if (msgid != 0) {
                size += CodedOutputStream.computeInt64Size(MSGID, msgid);
            }
            // An empty array leaves the field out, matching the empty default after parsing.
            if (data.length > 0) {
                size += CodedOutputStream.computeByteArraySize(DATA, data);
            }
            return size;
        }

        private static int stringSize(int field, String value) {
            // An empty string is left out, so setting "" is the same as never setting it. The size
            // counts the tag, the length varint and the UTF-8 bytes: appid "genpai" takes 1 + 1 +
            // 6 = 8 bytes.
            return value.isEmpty() ? 0 : CodedOutputStream.computeStringSize(field, value);
        }

        /**
         * Writes the fields in field-number order.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if (type != 0) {
                output.writeEnum(TYPE, type);
            }
            if (nettype != 0) {
                output.writeInt32(NETTYPE, nettype);
            }
            writeString(output, INSTALLID, installid);
            writeString(output, APPID, appid);
            writeString(output, CLIENTVER, clientver);
            writeString(output, CLIENTTYPE, clienttype);
            writeString(output, AUTH, auth);
            if (ackmsgid != 0) {
                output.writeInt64(ACKMSGID, ackmsgid);
            }
            if (datatype != 0) {
                output.writeInt32(DATATYPE, datatype);
            }
            writeString(output, CLIENTID, clientid);
            if (msgid != 0) {
                output.writeInt64(MSGID, msgid);
            }
            if (data.length > 0) {
                output.writeByteArray(DATA, data);
            }
        }

        private static void writeString(CodedOutputStream output, int field, String value) throws IOException {
            if (!value.isEmpty()) {
                output.writeString(field, value);
            }
        }

        public byte[] toByteArray() {
            // The buffer has exactly the computed size. A CodedOutputStream over an array writes
            // straight into it, so no flush is needed.
            byte[] bytes = new byte[getSerializedSize()];
            CodedOutputStream output = CodedOutputStream.newInstance(bytes);
            try {
                writeTo(output);
            } catch (IOException e) {
                // Writing into an array of the computed size does not fail.
                throw new RuntimeException(e);
            }
            // Throws IllegalStateException when fewer bytes were written than were computed, which
            // exposes a mismatch between sizing and writing.
            output.checkNoSpaceLeft();
            return bytes;
        }

        public void writeTo(OutputStream output) throws IOException {
            // Writes the bare message with no length prefix, a form parseDelimitedFrom cannot
            // read; the socket needs writeDelimitedTo.
            output.write(toByteArray());
        }

        /**
         * Writes the varint length and the message in one write, so one frame is never split
         * between two writers holding the same lock.
         */
        public void writeDelimitedTo(OutputStream output) throws IOException {
            int size = getSerializedSize();
            // Example: a 200-byte message needs a 2-byte prefix (C8 01), since 200 is above 127,
            // so the frame is 202 bytes.
            byte[] frame = new byte[CodedOutputStream.computeUInt32SizeNoTag(size) + size];
            CodedOutputStream coded = CodedOutputStream.newInstance(frame);
            coded.writeUInt32NoTag(size);
            writeTo(coded);
            coded.checkNoSpaceLeft();
            // The frame goes out in one write. The stream is not flushed here.
            output.write(frame);
        }

        public static Talk parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            try {
                // readTag returns 0 once the array is used up, which ends the parse loop.
                return parseFrom(CodedInputStream.newInstance(bytes));
            } catch (InvalidProtocolBufferException e) {
                // Rethrown as it is, so it is not wrapped a second time by the catch below.
                throw e;
            } catch (IOException e) {
                // An array holds no other failure than a malformed message.
                throw new InvalidProtocolBufferException(e);
            }
        }

        /**
         * Each case overwrites its builder field, so when a field appears twice in the input the
         * last value wins, as protobuf requires for scalars.
         */
        public static Talk parseFrom(CodedInputStream input) throws IOException {
            Builder builder = newBuilder();
            while (true) {
                // readTag throws InvalidProtocolBufferException for a tag whose field number is 0.
                int tag = input.readTag();
                if (tag == 0) {
                    break;
                }
                // tag >>> 3 drops the three wire-type bits: tag 0x62 gives field 12, DATA.
                switch (tag >>> 3) {
                    case TYPE:
                        // The raw number is kept, and an unknown value is not rejected.
                        builder.type = input.readEnum();
                        break;
                    case NETTYPE:
                        builder.nettype = input.readInt32();
                        break;
                    case INSTALLID:
                        // Bytes that are not valid UTF-8 throw InvalidProtocolBufferException.
                        builder.installid = input.readStringRequireUtf8();
                        break;
                    case APPID:
                        builder.appid = input.readStringRequireUtf8();
                        break;
                    case CLIENTVER:
                        builder.clientver = input.readStringRequireUtf8();
                        break;
                    case CLIENTTYPE:
                        builder.clienttype = input.readStringRequireUtf8();
                        break;
                    case AUTH:
                        builder.auth = input.readStringRequireUtf8();
                        break;
                    case ACKMSGID:
                        builder.ackmsgid = input.readInt64();
                        break;
                    case DATATYPE:
                        builder.datatype = input.readInt32();
                        break;
                    case CLIENTID:
                        builder.clientid = input.readStringRequireUtf8();
                        break;
                    case MSGID:
                        builder.msgid = input.readInt64();
                        break;
                    case DATA:
                        // Copies the bytes out of the input into a new array.
                        builder.data = input.readByteArray();
                        break;
                    default:
                        // Steps over fields with other numbers according to their wire type, so
                        // fields this side does not know are ignored.
                        input.skipField(tag);
                        break;
                }
            }
            // Fields absent from the input keep the builder defaults of 0, "" and an empty array,
            // which are exactly the values writeTo leaves out.
            return builder.build();
        }

        /**
         * Reads one frame: a varint length, then the message. Returns null when the stream ends
         * before a frame starts; a frame cut short throws EOFException.
         */
        public static Talk parseDelimitedFrom(InputStream input) throws IOException {
            // One byte is read first, to tell a clean end of stream (-1) from a frame that has
            // started.
            int first = input.read();
            if (first == -1) {
                return null;
            }
            // Continues the varint from the byte already read. A stream that ends inside the
            // varint throws.
            int size = CodedInputStream.readRawVarint32(first, input);
            // A varint whose fifth byte sets bit 31 comes back as a negative int.
            if (size < 0) {
                throw new InvalidProtocolBufferException("negative frame size: " + size);
            }
            byte[] bytes = new byte[size];
            // DataInputStream adds no buffering, so it reads exactly size bytes and leaves the
            // next frame in input. readFully blocks until those bytes arrive.
            new DataInputStream(input).readFully(bytes);
            // A size of 0 gives a Talk with every field at its default, so getType returns null.
            return parseFrom(bytes);
        }

        @Override
        public String toString() {
            // The token never appears in the string, only whether one is set, and data appears as
            // its length.
            return "Talk{" +
                    "type=" + getType() +
                    ", nettype=" + nettype +
                    ", installid=" + installid +
                    ", appid=" + appid +
                    ", clientver=" + clientver +
                    ", clienttype=" + clienttype +
                    ", auth=" + (auth.isEmpty() ? "" : "set") +
                    ", ackmsgid=" + ackmsgid +
                    ", datatype=" + datatype +
                    ", clientid=" + clientid +
                    ", msgid=" + msgid +
                    ", data=" + data.length + " bytes" +
                    '}';
        }

        /**
         * Fields that are never set stay 0, "" or empty. Every setter returns the builder.
         */
        public static final class Builder {
            /**
             * These defaults match what writeTo leaves out, so a field left unset is absent on the
             * wire.
             */
            private int type;
            private int nettype;
            private String installid = "";
            private String appid = "";
            private String clientver = "";
            private String clienttype = "";
            private String auth = "";
            private long ackmsgid;
            private int datatype;
            private String clientid = "";
            private long msgid;
            /**
             * Starts as an empty array, so data.length is valid without a null check.
             */
            private byte[] data = new byte[0];

            private Builder() {
            }

            public Builder setType(ProType type) {
                // Stores the wire number; type must not be null.
                this.type = type.getNumber();
                return this;
            }

            public Builder setNettype(int nettype) {
                this.nettype = nettype;
                return this;
            }

            public Builder setInstallid(String installid) {
                this.installid = installid;
                return this;
            }

            public Builder setAppid(String appid) {
                this.appid = appid;
                return this;
            }

            public Builder setClientver(String clientver) {
                this.clientver = clientver;
                return this;
            }

            public Builder setClienttype(String clienttype) {
                this.clienttype = clienttype;
                return this;
            }

            public Builder setAuth(String auth) {
                this.auth = auth;
                return this;
            }

            public Builder setAckmsgid(long ackmsgid) {
                this.ackmsgid = ackmsgid;
                return this;
            }

            public Builder setDatatype(int datatype) {
                this.datatype = datatype;
                return this;
            }

            public Builder setClientid(String clientid) {
                this.clientid = clientid;
                return this;
            }

            public Builder setMsgid(long msgid) {
                this.msgid = msgid;
                return this;
            }

            public Builder setData(byte[] data) {
                // Stores the array itself, not a copy.
                this.data = data;
                return this;
            }

            public Talk build() {
                // build does not copy: two Talks built from one builder share its data array.
                return new Talk(this);
            }
        }
    }
}
