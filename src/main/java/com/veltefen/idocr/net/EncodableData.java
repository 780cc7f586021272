/*
 * Runs a subclass's writeTo against an in-memory buffer to give it toByteArray.
 */
package com.veltefen.idocr.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EncodableData implements Encodable {
    public final static Logger LOG = Logger.getLogger("org.jmrtd");

    public abstract void writeTo(OutputStream outputStream) throws IOException;

    @Override
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            writeTo(baos);

            baos.flush();
            baos.close();

            return baos.toByteArray();
        } catch (IOException ioe) {
            // An IOException is logged at WARNING and toByteArray returns null instead of
            // throwing, so callers must handle null.
            LOG.log(Level.WARNING, "Exception", ioe);

            /* NOTE: fall through */
        }

        return null;
    }
}
