/* Working replacement for the toolkit's molecule input stream (beldetia.formats.MolInputStream), written from its callers
   in beldetia SSS. */
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream of molecules with an optional format name ("smiles", "smarts", or "mol" for the MDL files).
 * Without a format, MolImporter detects it from the content.
 */
public class MolInputStream extends FilterInputStream {

    private final String format;

    /**
     * @param in the stream to read
     * @param format the format name, or null to detect it from the content
     */
    public MolInputStream(InputStream in, String format) {
        super(in);
        this.format = format;
    }

    /**
     * @return the format name given, or null
     */
    public String getFormat() {
        return format;
    }
}
