/*
 * Keeps a file name, the file's raw bytes and a parameters text in one process-wide instance. The
 * lock uses tryLock, so a caller gets false at once instead of waiting while another thread holds
 * it. The getters and setters never take the lock themselves, so the data is guarded only when
 * callers surround their use with lock and unlock.
 */
package com.peltatro.anpr.storage;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton class encapsulating temporary content for sending in bug reports.
  */
public class BugreportData {
    private String fileName;
    private byte[] fileData;
    private String anprParams;

    private static BugreportData instance = new BugreportData();
    private BugreportData() {};

    private ReentrantLock reentrantLock = new ReentrantLock();

    public static BugreportData getInstance() { return instance; }

    public String getAnprParams() {
        return anprParams;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The lock is reentrant: the holding thread can take it again, and it needs one unlock for
     * each successful lock.
     */
    public boolean lock() { return reentrantLock.tryLock(); }

    public void setAnprParams(String anprParams) {
        this.anprParams = anprParams;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
     * hold the lock.
     */
    public void unlock() {
        reentrantLock.unlock();
    }
}
