/*
 * ArrayList of FsdbFile entries with a fixed serialization id and nothing else added.
 */
package com.galvarex.alive.FSDB;

import java.util.ArrayList;

public class FsdbFileList extends ArrayList<FsdbFile> {

    private static final long serialVersionUID = -5232155032803281373L;

    public FsdbFileList(){

    }

}
