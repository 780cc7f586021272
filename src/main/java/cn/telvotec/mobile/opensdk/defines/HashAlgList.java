/*
 * Output holder for a list of digest algorithms; algs starts out null.
 */
package cn.telvotec.mobile.opensdk.defines;

import java.util.ArrayList;

public class HashAlgList {
    public ArrayList<HashAlg> algs;
}
