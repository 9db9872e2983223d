/*
 * Immutable pairing of a Format with the URL it is served from, set once by the package-private
 * constructor and read through getters. Value equality and hashing cover both fields, so instances
 * work as map keys or set members.
 */
package com.fenrelor.video.downloader.AsyncTask.Youtube;

public class YtFile {
   /**
    * The empty default is always overwritten by the constructor, which may store null; equals and
    * hashCode both allow for that.
    */
   private String url = "";
    private Format format;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return format;
    }


    /**
     * Returns the same object as getFormat and has no separate behaviour.
     */
    @Deprecated
    public Format getMeta() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        YtFile ytFile = (YtFile) o;

        // Null-tolerant comparison: two null formats match, while null against non-null does not;
        // the URL check on the next line follows the same rule.
        if (format != null ? !format.equals(ytFile.format) : ytFile.format != null)
            return false;
        return url != null ? url.equals(ytFile.url) : ytFile.url == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, with null counting as 0, so objects that
        // are equal always hash alike.
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "YtFile{" +
                "format=" + format +
                ", url='" + url + '\'' +
                '}';
    }

}
