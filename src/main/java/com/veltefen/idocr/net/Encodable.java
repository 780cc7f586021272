package com.veltefen.idocr.net;

/**
 * An object that can be written out as bytes.
 */
public interface Encodable {
    byte[] toByteArray();
}
