package resources;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the stream of an import file. With keepOpen, closing this stream leaves the wrapped one
 * open, so that a ZIP archive can go on to its next entry after one recipe file was read.
 */
public class ImportInputStream extends FilterInputStream {
    private final boolean keepOpen;

    public ImportInputStream(InputStream in, boolean keepOpen) {
        super(in);
        this.keepOpen = keepOpen;
    }

    @Override
    public void close() throws IOException {
        if (!keepOpen)
            super.close();
    }
}
