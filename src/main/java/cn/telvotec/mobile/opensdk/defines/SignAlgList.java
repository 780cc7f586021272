/*
 * Output holder for a list of sign algorithms; algs starts out null.
 */
package cn.telvotec.mobile.opensdk.defines;

import java.util.ArrayList;

import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;

public class SignAlgList {
    public ArrayList<TeIDSignAlg> algs;
}
