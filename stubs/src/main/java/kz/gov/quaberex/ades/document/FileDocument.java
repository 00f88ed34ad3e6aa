/* Stand-in for the AdES library's file-backed document: read from disk when asked. */
package kz.gov.quaberex.ades.document;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileDocument implements AdesDocument {

    private final Path path;
    private final MimeType mimeType;

    public FileDocument(Path path, MimeType mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    @Override
    public byte[] getBytes() {
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return path.getFileName().toString();
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }
}
