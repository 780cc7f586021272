/*
 * Wraps a CardReader in APDU command objects to start a CardSession; open returns null for a null
 * reader and otherwise builds a fresh session each call.
 */
package cn.telvotec.mobile.opensdk.card.session;

import cn.telvotec.mobile.opensdk.card.apdu.ApduCardCommands;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

public class CardFileProvider {
    private CardReader reader = null;

    public CardFileProvider(CardReader reader) {
        this.reader = reader;
    }

    public CardSession open() {
        if (this.reader == null) return null;
        ApduCardCommands commands = new ApduCardCommands(this.reader);
        return new CardSession(commands);
    }
}
