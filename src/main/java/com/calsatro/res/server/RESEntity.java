/*
 * Describes one stored entity of a category: its ID, the filename key that locates its file, an
 * MD5 value and a pending-move marker. It writes itself as colon-separated manifest and metadata
 * lines and rebuilds itself from a metadata line. It can also rename its key so that the file it
 * points to does not land on an existing file.
 */
package com.calsatro.res.server;

import com.calsatro.res.RESCommon;
import com.calsatro.util.CryptUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

public final class RESEntity {
    private final String category;
    private String filenameKey;
    private short id;
    private String md5;
    private transient String priorLocation = null;

    protected RESEntity(String category, String filenameKey, short id, String md5) {
        this.category = category;
        this.filenameKey = filenameKey;
        this.id = id;
        this.md5 = md5;
    }

    /**
     * Keeps the old key until completeMove is called, so isMoved and peekPriorLocation can tell
     * where the file was. A second move before completing overwrites the first prior location.
     */
    public void move(String moveToLocation) {
        this.priorLocation = this.filenameKey;
        this.filenameKey = moveToLocation;
    }

    public boolean isMoved() {
        return null != this.priorLocation;
    }

    public String peekPriorLocation() {
        return this.priorLocation;
    }

    public void completeMove() {
        this.priorLocation = null;
    }

    /**
     * For example, category maps, id 5 and key a.png give "maps] 5 -> a.png".
     */
    public String toString() {
        return this.category + "] " + this.id + " -> " + this.filenameKey;
    }

    public String getCategory() {
        return this.category;
    }

    public String getFilenameKey() {
        return this.filenameKey;
    }

    public short getID() {
        return this.id;
    }

    public void setID(short newID) {
        this.id = newID;
    }

    // ---------------------------------------
    // --- Hidden methods

    protected String getMD5() {
        return this.md5;
    }

    protected void setMD5(String md5) {
        this.md5 = md5;
    }

    /**
     * Writes one line of the form "id:md5" ended by RESCommon.NL.
     */
    protected void writeManifest(Writer writer) throws IOException {
        writer.write( String.valueOf(this.id) );
        writer.write(':');
        writer.write(this.md5);
        writer.write( RESCommon.NL );
    }

    /**
     * Uses the same layout with the key in the middle, "id:filenameKey:md5", which is the form
     * parseFromMetaData reads back.
     */
    protected void writeMetaData(Writer writer) throws IOException {
        writer.write( String.valueOf(this.id) );
        writer.write(':');
        writer.write(this.filenameKey);
        writer.write(':');
        writer.write(this.md5);
        writer.write( RESCommon.NL );
    }

    /**
     * Only the first three colon-separated tokens are read. A missing token or a non-numeric ID is
     * reported as an IOException quoting the whole line, and the underlying exception is not
     * attached.
     */
    static RESEntity parseFromMetaData(String category, String next, boolean autoEncrypt) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(next,String.valueOf(':'));
        try {
            String idStr = tokenizer.nextToken();
            String filename = tokenizer.nextToken();
            String md5 = tokenizer.nextToken();
            short id = Short.parseShort(idStr);
            // With autoEncrypt, a key that CryptUtil.isEncoded does not recognise gets CryptUtil's
            // extension appended.
            if( autoEncrypt && !CryptUtil.isEncoded(filename) )
                filename += CryptUtil.addExtension();
            return new RESEntity( category, filename, id, md5 );
        } catch(Exception exc) {
            throw new IOException( "Corrupted or invalid meta data. Category " + category + ", Meta Data Line: " + next );
        }
    }

    /**
     * Returns a file that does not yet exist by inserting (n) before the extension, with n
     * counting up from 1. For example, if map.png and map(1).png exist, the key becomes
     * map(2).png, and a key with no dot such as notes becomes notes(1).
     */
    protected File stepFilenameToAvoidCollision(ServerCategory serverCategory) {
        File result = serverCategory.entityFileForFilenameKey(this.filenameKey);

        String oldFilename = null;
        String extension = null;
        String newFilename = null;
        int suffix = 0;
        while( result.exists() ) {
            // The key is split into name and extension only once, on the first collision, at the
            // last dot.
            if( null == oldFilename ) {
                int index = this.filenameKey.lastIndexOf( '.' );
                oldFilename = this.filenameKey.substring( 0, -1==index ? this.filenameKey.length() : index );
                extension = -1 == index ? "" : this.filenameKey.substring( index );
            }
            suffix++;
            newFilename = new StringBuilder(oldFilename.length()+extension.length()+5).append( oldFilename ).append('(').append(suffix).append(')').append(extension).toString();
            result = serverCategory.entityFileForFilenameKey(newFilename);
        }
        // The key changes only when at least one collision happened; otherwise it stays as given.
        if( suffix > 0 )
            this.filenameKey = new String( newFilename );

        return result;
    }
}
