package com.nordemex.commonpos;

/**
 * One file of a resource folder to be signed; the user and note go into its signed tail.
 */
public class MFile {

    private String filePath;
    private String fileName;
    private String user;
    private String note;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
