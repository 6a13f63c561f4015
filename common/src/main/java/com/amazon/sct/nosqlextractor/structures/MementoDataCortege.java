/*
 * Holds an immutable record of ip, ks, cf, storage type and cassandraId, plus a mutable list of
 * sub ids. The two factories build the same object and differ only in parameter order: conversely
 * takes the arguments in reverse. The sub-id list is handed out and replaced by reference, so
 * changes made through it by callers show up here.
 */
package com.amazon.sct.nosqlextractor.structures;

import java.util.ArrayList;

public final class MementoDataCortege {

    private final String ip;
    private final String ks;
    private final String cf;
    private final FileStorageType storageType;
    private final Integer cassandraId;
    private ArrayList<Integer> subId = new ArrayList<>();


    private MementoDataCortege(String ip, String ks, String cf, FileStorageType storageType, Integer cassandraId) {
        this.ip = ip;
        this.ks = ks;
        this.cf = cf;
        this.storageType = storageType;
        this.cassandraId = cassandraId;
    }

    public String getIP() {
        return ip;
    }

    public String getKS() {
        return ks;
    }

    public String getCF() {
        return cf;
    }

    public FileStorageType getStorageType() {
        return storageType;
    }

    public Integer getCassandraId() {
        return cassandraId;
    }

    /**
     * Appends the id and returns that same id, so a caller can record and use it in one
     * expression.
     */
    public Integer addSubId(Integer id) {
        subId.add(id);
        return id;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Integer> getSubIdList() {
        return subId;
    }

    /**
     * A null argument is ignored, so the list is never null.
     */
    public void setSubIdList(ArrayList<Integer> subId) {
        if (subId != null) {
            this.subId = subId;
        }
    }

    @Override
    public String toString() {
        return "MementoDataCortege{" +
                "ip='" + ip + '\'' +
                ", ks='" + ks + '\'' +
                ", cf='" + cf + '\'' +
                ", storageType=" + storageType +
                ", cassandraId=" + cassandraId +
                ", subId=" + subId +
                '}';
    }

    public static MementoDataCortege of(final String ip, final String ks, final String cf, final FileStorageType storageType, final Integer cassandraId) {
        return new MementoDataCortege(ip, ks, cf, storageType, cassandraId);
    }

    /**
     * The arguments come in reverse order compared with of: cassandraId first, ip last.
     */
    public static MementoDataCortege conversely(final Integer cassandraId, final FileStorageType storageType, final String cf, final String ks, final String ip) {
        return new MementoDataCortege(ip, ks, cf, storageType, cassandraId);
    }
}
