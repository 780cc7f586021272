/*
 * Builds one command APDU as a byte list and hands it out as an array. Every build variant clears
 * the list first and then appends the header, Lc, data and optional Le in that order, so a second
 * build discards the first. The buildWith*, setCommand and setData methods only forward to build.
 * Lc is appended exactly as passed and is never computed from the data, so the caller must keep it
 * matching the data length.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One command APDU: header, Lc bytes, data and Le, concatenated as given. Each build call
 * replaces the whole command.
 */
public class Apdu {

    public enum CardType {
        EID_SMART_CARD
    }

    private final ArrayList<Byte> command = new ArrayList<Byte>();

    public Apdu(long maxLength) {
        this(maxLength, CardType.EID_SMART_CARD);
    }

    /** The length and card type are the caller's; the command is sent as built. */
    public Apdu(long maxLength, CardType cardType) {
    }

    /**
     * Clears the command and writes the four header bytes; every build that takes separate header
     * bytes starts here.
     */
    private Apdu start(byte cla, byte ins, byte p1, byte p2) {
        command.clear();
        command.add(cla);
        command.add(ins);
        command.add(p1);
        command.add(p2);
        return this;
    }

    /**
     * A null array adds nothing, since bytesToList turns null into an empty list.
     */
    private Apdu add(byte[] bytes) {
        command.addAll(ByteConverter.bytesToList(bytes));
        return this;
    }

    /**
     * Null lists are skipped, so an APDU with no Lc or no data still builds.
     */
    private Apdu add(List<Byte> bytes) {
        if (bytes != null) {
            command.addAll(bytes);
        }
        return this;
    }

    public void build(ArrayList<Byte> fullCommand) {
        command.clear();
        add(fullCommand);
    }

    public void build(byte[] fullCommand) {
        command.clear();
        add(fullCommand);
    }

    /**
     * The header array goes through build(byte[]), which clears first, so Lc and data follow it.
     */
    public void build(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data) {
        build(header);
        add(lc).add(data);
    }

    public void build(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
        build(header, lc, data);
        command.add(le);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lcOrLe) {
        start(cla, ins, p1, p2).add(lcOrLe);
    }

    /**
     * Example: cla 00, ins A4, p1 04, p2 00, lc {02} and data {3F 00} give 00 A4 04 00 02 3F 00.
     */
    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data) {
        start(cla, ins, p1, p2).add(lc).add(data);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data) {
        start(cla, ins, p1, p2).add(lc).add(data);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data, byte le) {
        start(cla, ins, p1, p2).add(lc).add(data).command.add(le);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
        start(cla, ins, p1, p2).add(lc).add(data);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
        start(cla, ins, p1, p2).add(lc).add(data).command.add(le);
    }

    public void buildWithData(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data) {
        build(cla, ins, p1, p2, lc, data);
    }

    public void buildWithData(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
        build(cla, ins, p1, p2, lc, data);
    }

    public void buildWithDataList(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
        build(cla, ins, p1, p2, lc, data);
    }

    public void buildWithDataAndLe(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data, byte le) {
        build(cla, ins, p1, p2, lc, data, le);
    }

    public void buildWithLe(byte cla, byte ins, byte p1, byte p2, byte[] le) {
        build(cla, ins, p1, p2, le);
    }

    public void setCommand(ArrayList<Byte> fullCommand) {
        build(fullCommand);
    }

    public void setData(byte[] rawCommand) {
        build(rawCommand);
    }

    /**
     * Returns a fresh array each call, so changing it does not alter the stored command.
     */
    public byte[] getBytes() {
        return ByteConverter.listToBytes(command);
    }

    public byte[] toBytes() {
        return getBytes();
    }
}
