/* Stand-in for the AdES library's document abstraction: the bytes to sign or validate, with a name and type. */
package kz.gov.quaberex.ades.document;

public interface AdesDocument {

    byte[] getBytes();

    String getName();

    MimeType getMimeType();
}
