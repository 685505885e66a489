/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.extra;

import java.util.Date;

/** One copy of the database in the backup folder. */
public class BackupInfo {

    private final Date date;
    private final String location;

    public BackupInfo(Date date, String location) {
        this.date = date;
        this.location = location;
    }

    public Date getDate() {
        return date;
    }

    /** Path of the copy. */
    public String getLocation() {
        return location;
    }
}
