/*
 * Serializable data holder with only getters and setters: two keyed maps, total and remain counts,
 * a long cMills value and a version string.
 */
package com.brasavo.carpark.cloud;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CarparkHeartBeat implements Serializable{
    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 139293773247333407L;
    
    /**
     * The setters store the caller's maps as given, so the caller's later changes also show here.
     */
    private Map<String,List<String>> hnos;
    private Map<String,String> eqs;
    /**
     * Nothing checks that remain stays between zero and total.
     */
    private int total;
    private int remain;
    private long cMills;
    private String ver;
    
    public Map<String, List<String>> getHnos() {
        return hnos;
    }
    public void setHnos(Map<String, List<String>> hnos) {
        this.hnos = hnos;
    }
    public Map<String, String> getEqs() {
        return eqs;
    }
    public void setEqs(Map<String, String> eqs) {
        this.eqs = eqs;
    }
    public int getTotal() {
        return total;
    }
    public void setTotal(int total) {
        this.total = total;
    }
    public int getRemain() {
        return remain;
    }
    public void setRemain(int remain) {
        this.remain = remain;
    }
    public long getcMills() {
        return cMills;
    }
    public void setcMills(long cMills) {
        this.cMills = cMills;
    }
    public String getVer() {
        return ver;
    }
    public void setVer(String ver) {
        this.ver = ver;
    }
}
