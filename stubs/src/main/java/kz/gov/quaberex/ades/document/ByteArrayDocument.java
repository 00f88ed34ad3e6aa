/* Stand-in for the AdES library's in-memory document. */
package kz.gov.quaberex.ades.document;

public class ByteArrayDocument implements AdesDocument {

    private final byte[] bytes;
    private final String name;
    private final MimeType mimeType;

    public ByteArrayDocument(byte[] bytes, String name, MimeType mimeType) {
        this.bytes = bytes;
        this.name = name;
        this.mimeType = mimeType;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }
}
