/*
 * Plain arguments holder: an id, type strings, an index and a count.
 */
package com.obtazo.swiftlink.mirror.entity;

public class GetFileArgs {
    public int count;
    public String id;
    public int index;
    public String[] type;
}
