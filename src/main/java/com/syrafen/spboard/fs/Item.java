/*
 * Models one entry of a file tree, where a negative fileSize marks a folder and any other value a
 * file, and moves that tree between the disk, memory and a binary stream. load walks a real path
 * and fills names, sizes and subitems; setSize then sums a fixed per-item length up the tree, and
 * setPointer hands each file a running offset into a data area. write emits the tree depth-first
 * as big-endian ints and UTF-8 names, and read rebuilds it from the same layout. Static counters
 * tally created items and the folders and files that load sees, across all instances.
 */
package com.syrafen.spboard.fs;

import com.syrafen.spboard.Dbg;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Item {
    /**
     * Raised by every constructor call, including the children that read creates, and no method of
     * this class resets it.
     */
    public static int      ITEMS;
    /**
     * DIRECTORIES and FILES are raised only by load, once per directory or regular file visited.
     */
    public static int      DIRECTORIES;
    public static int      FILES;

    //item with zero subitems
    private static final int ITEM_FILE_SIZE = 141;

    //smallest serialized item: length, name length, file pointer and file size
    private static final int ITEM_MIN_BYTES = 16;

    /**
     * Only set through setPath; load and read leave it as it is and only print it in debug output.
     */
    private String        path;
//needs to be 32 bit long
    private int            length;
    private String         name;
    /**
     * -1 means no offset assigned yet; setPointer gives files an offset, and load sets folders to
     * 0.
     */
    private int            filePointer = -1;
    /**
     * -1 makes a fresh Item a folder; load and read replace it, and its sign alone decides isFile
     * and isFolder.
     */
    private int            fileSize = -1;
    /**
     * Stays null until allocSubitems, which load and read call for folders; read with all false
     * leaves it null.
     */
    private ArrayList<Item> subItems;


    public Item() {
        ITEMS ++;
    }

    //------------------------------------------------------------------------------------------------------------

    private int store(OutputStream outs, int tos) throws IOException {
        // ByteBuffer defaults to big-endian order, so 258 is written as bytes 0, 0, 1, 2;
        // restoreInt decodes the same order.
        outs.write(ByteBuffer.allocate(4).putInt(tos).array());
        return 4;
    }

    /**
     * Shared by every restoreInt call on this instance; each call overwrites it before decoding.
     */
    byte[] intResBuff = new byte[4];
    private int restoreInt(InputStream ins) throws IOException {
        readFully(ins, intResBuff);
        ByteBuffer bb = ByteBuffer.wrap(intResBuff);
        return bb.getInt();
    }

    private int store(OutputStream outs, byte[] tos) throws IOException {
        outs.write(tos);
        return tos.length;
    }
    /**
     * Allocates exactly len bytes; read calls it only after bounding len to
     * 0..NAME_LENGTH_BYTES_MAX.
     */
    private byte[] restoreBytes(InputStream ins, int len) throws IOException {
        byte[] tor = new byte[len];
        readFully(ins, tor);
        return tor;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; a -1 before the buffer is
     * full raises EOFException instead of leaving zeros in the tail.
     */
    private static void readFully(InputStream ins, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = ins.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException("unexpected end of item stream");
            }
            off += n;
        }
    }

    /**
     * Writes length, name byte count, name bytes, filePointer and fileSize, then for a folder its
     * subitem count and each subitem recursively, depth-first; returns the bytes written. A file
     * named abc costs 4+4+3+4+4 = 19 bytes.
     */
    public int write(OutputStream outs) throws IOException {
        int len = 0;
        len += store(outs, length);

        // The count written is the UTF-8 byte length, not the character count, which is what read
        // expects before the name bytes.
        byte[] nameBytes = name.getBytes("UTF-8");
        len += store(outs, nameBytes.length);
        len += store(outs, nameBytes);

        len += store(outs, filePointer);
        len += store(outs, fileSize);
        if (isFolder()) {
            Dbg.d(name + " is a folder " + path );
            if (subItems == null) {
                Dbg.e("NULLLL");
            } else {
                // The count precedes the children so read knows how many nested records to
                // consume.
                len += store(outs, subItems.size());
                for (int i = 0; i < subItems.size(); i ++) {
                    len += subItems.get(i).write(outs);
                }
            }
        } else {
            Dbg.d(name + " is a file " + path );
        }

        return len;
    }

    /**
     * Counts ITEM_FILE_SIZE once per item, adding all children for folders, and stores the result
     * in length; a folder holding two files gets 141 + 141 + 141 = 423. Names play no part, so
     * this differs from the byte count write returns.
     */
    public int setSize() {
        if (isFile()) {
            Dbg.d(name + " is a file ");
            length = ITEM_FILE_SIZE;
        } else if (isFolder()) {
            Dbg.d(name + " is a folder, subs " + subItems);
            int len = 0;
            // Recursion also fills length in every descendant, so one call on the root sizes the
            // whole tree.
            for (int i = 0; i < subItems.size(); i++) {
                len += subItems.get(i).setSize();
            }

            length = len + ITEM_FILE_SIZE;
        } else {
            throw new IllegalArgumentException("item: " + name + " isn't file or folder");
        }


        return length;
    }

    /**
     * Gives each file, in subitem order, the offset where its bytes start, beginning at from, and
     * returns the total file bytes below this item; folders keep their own filePointer. With files
     * of 10 and 5 bytes and from 100, they get 100 and 110 and the call returns 15.
     */
    public int setPointer(int from) {
        if (isFile()) {
            filePointer = from;
            return fileSize;
        } else {
            int offset = 0;
            for (int i = 0; i < subItems.size(); i++ ) {
                Item item = subItems.get(i);
                offset += item.setPointer(from + offset);
            }
            return offset;
        }
    }

    /**
     * Reads the entry at path and, for a directory, recurses into every listed child to build the
     * subtree; it needs a fresh Item, since allocSubitems refuses a second list.
     */
    public void load(String path) throws IOException {
        File entry = new File(path);
        Dbg.d("  name: " + entry.getName());
        // setName throws for names over NAME_LENGTH_BYTES_MAX UTF-8 bytes, before any counter
        // changes.
        setName(entry.getName());


        if (entry.isFile()) {
            long size =  entry.length();
            // fileSize is an int and negative values mean folder, so sizes past Integer.MAX_VALUE
            // are rejected rather than cast.
            if (size > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("item: " + path +
                                                           " is too big to serialize: " + size + " bytes");
            } else {
                fileSize = (int)size;
                entry.getCanonicalPath();
                FILES ++;
            }
        } else if (entry.isDirectory()) {
            DIRECTORIES ++;
            // A folder gets pointer 0 here; setPointer never changes it.
            filePointer = 0;
            File[] list = entry.listFiles();
            // File.listFiles returns null when the directory cannot be read, so this becomes an
            // IOException.
            if (list == null) {
                throw new IOException("item: " + path + " cannot be listed");
            }

            Dbg.d("this entry is a directory, " + list.length + " items");
            allocSubitems(list.length);

            for (int i = 0; i < list.length ; i++ ) {
                File file = list[i];
                Item item = new Item();
                // The child is added before it is loaded, so if its load throws, the partly filled
                // child stays in this list.
                subItems.add(item);
                // Child paths are rebuilt from the given path, a slash and the child name, not
                // taken from the File object.
                item.load(path + "/" + file.getName());
                // Drops the array's reference to this File while the rest of the tree loads.
                list[i] = null;
            }
        } else {
            // Paths that are neither a regular file nor a directory, including ones that do not
            // exist, end here.
            throw new IllegalArgumentException("item: " + path +
                                                       " cannot be load because of unknown type");
        }
    }

    /**
     * Parses one record in write's layout, recursing into subitems when all is true; with all
     * false a folder's count and children are not consumed, so the stream stops at that point.
     * Always returns 0.
     */
    public int read(InputStream ins, boolean all) throws IOException {
        length = restoreInt(ins);
        int nameLen = restoreInt(ins);
        // The length is checked before allocating, so a corrupt value cannot request a huge
        // buffer; 0 gives an empty name.
        if (nameLen < 0 || nameLen > Limits.NAME_LENGTH_BYTES_MAX) {
            throw new IOException("item name length " + nameLen + " is out of range");
        }
        byte[] nameBytes = restoreBytes(ins, nameLen);
        name = new String(nameBytes, "UTF-8");

        filePointer = restoreInt(ins);
        fileSize = restoreInt(ins);

        if (isFolder()) {
            Dbg.d(name + " is a folder " + path);
            if (all) {
                int len = restoreInt(ins); //subitems num
                if (len < 0) {
                    throw new IOException("item " + name + " has invalid subitems number " + len);
                }

                // Initial capacity is capped by the stream's available bytes divided by the
                // smallest record, e.g. a claimed 1000000 children with 160 bytes available starts
                // at 10; the list still grows to len as records arrive.
                allocSubitems(Math.min(len, ins.available() / ITEM_MIN_BYTES));
                for (int i = 0; i < len; i ++) {
                    Item it = new Item();
                    // Each child reads its whole subtree before the next sibling starts, mirroring
                    // write's depth-first order.
                    it.read(ins, all);
                    subItems.add(it);
                }
            }
        } else {
            Dbg.d(name + " is a file " + path);
        }


        return 0;
    }
//----------------------------------------------------------------------------------------------



    public boolean isFolder() {
        // isFolder and isFile split on the sign of fileSize, so exactly one of them is true for
        // any item.
        return fileSize < 0;
    }
    public boolean isPointerSet() {
        return filePointer >= 0;
    }
    public boolean isFile() {
        return fileSize >= 0;
    }

    public int getSubitemsNum() {
        return subItems.size();
    }

    /**
     * Allowed once per item; load and read each call it for folders.
     */
    public void allocSubitems(int num) {
        if (subItems != null) {
            throw new IllegalStateException("allocSubitems called more than once");
        }
        subItems = new ArrayList<>(num);
        if (subItems == null) {
            throw new IllegalStateException("new array of subitems couldn't be created for " + num + " items");
        }
        Dbg.d("alloc " + num + " -> " + subItems);
    }

    public ArrayList<Item> getSubitems() {
        return subItems;
    }

//----------------------------------------------------------------------------------------------


    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * The limit is on UTF-8 bytes, so 64 two-byte characters pass at 128 while 65 fail.
     */
    public void setName(String name) throws UnsupportedEncodingException {
        if (name.getBytes("UTF-8").length > Limits.NAME_LENGTH_BYTES_MAX) {
            throw new IllegalArgumentException("items name \"" + name + "\" length is " + name.getBytes("UTF-8").length + " but only " +
                                                       Limits.NAME_LENGTH_BYTES_MAX + " allowed");
        }
        this.name = name;
    }


    public String getName() {
        return name;
    }

    public void setFilePointer(int filePointer) {
        this.filePointer = filePointer;
    }

    public int getFilePointer() {
        return filePointer;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Recurses into all subitems, so the text grows with the whole subtree.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("ITEM:\n name: ").append(name);
        sb.append("\n length: ").append(length);
        sb.append("\n filePointer: ").append(filePointer);
        sb.append("\n fileSize: ").append(fileSize);
        sb.append("\n filePointer: ").append(filePointer);
        if (isFile()) {
            sb.append("\n  this item is a file.");
        } else if (isFolder()) {
            if (subItems != null) {
                sb.append("\n  this item is a folder, ").append(subItems.size()).append(" subitems");
                for (int i = 0; i < subItems.size(); i ++) {
                    sb.append("\n  Item[").append(i).append("]:");
                    sb.append(subItems.get(i).toString());
                }
            } else {
                sb.append("Folder item CORRUPTED");
            }
        } else {
            sb.append("\n  this item is CORRUPTED.");

        }
        return sb.toString();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
