/*
 * Static helpers, two of them native and backed by the AliveJNI library that loads when the class
 * initializes. resolveFsdbHomeLinks rewrites a semicolon-separated list of home directories,
 * replacing each entry that is an existing symbolic link with the absolute path of its target.
 * Every other entry is kept, trimmed, in its original order.
 */
package com.galvarex.alive.FSDB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public class FSDBUtility {
    public static final Logger logger = Logger.getLogger(FSDBUtility.class);

    static{
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // cannot initialize, so even resolveFsdbHomeLinks becomes unusable.
        System.loadLibrary("AliveJNI");
    }

    public static String resolveFsdbHomeLinks(String fsdbHome) throws IOException {
        logger.debug("fsdbHome = " + fsdbHome );
        if ((fsdbHome == null) || (fsdbHome.isEmpty())) {
            // simply return
            return fsdbHome;
        }
        // it allows multiple entries of the fsdbHome
        // separated by ;
        StringBuilder canonicalFsdbHomeBuilder = new StringBuilder();
        // split drops trailing empty entries, so "a;" yields only "a". An inner empty entry, as in
        // "a;;b", is kept and passed through empty because an empty path does not exist.
        String[] allFsdbHomes = fsdbHome.split(";");
        for (int i = 0; i < allFsdbHomes.length; i = i + 1) {
            // for each target, we should resolve the fsdbHome
            String oneFsdbHome = allFsdbHomes[i].trim();
            logger.debug("resolving oneFsdbHome = " + oneFsdbHome );
            File f = new File(oneFsdbHome);
            if (f.exists()) {
                Path path = f.toPath();
                // Only one link hop is read, so a target that is itself a link is not followed
                // further. The result is made absolute but not normalized and may still contain ..
                // segments.
                if (Files.isSymbolicLink(path)) {
                    // get the link path
                    Path simLinkTargetPath = Files.readSymbolicLink(path);
                    // get the absolute path; a relative link target is relative to the link's directory
                    Path absolutePath = path.resolveSibling(simLinkTargetPath).toAbsolutePath();
                    // An absolute link target is kept by resolveSibling as it is; toAbsolutePath
                    // anchors any result that is still relative at the current working directory.
                    oneFsdbHome = absolutePath.toString();
                    logger.debug("absolute oneFsdbHome = " + oneFsdbHome);
                } else {
                    logger.debug("file oneFsdbHome = " + oneFsdbHome + " is not a symbolic link, leaving as it is.");
                }
            } else {
                logger.debug("oneFsdbHome file = " + oneFsdbHome + " does not exist yet, nothing to resolve.");
            }
            // Separators go only between entries, so " /a ; /b " with no links becomes "/a;/b".
            if (i > 0) {
                canonicalFsdbHomeBuilder.append(";");
            }
            canonicalFsdbHomeBuilder.append(oneFsdbHome);
        }
        fsdbHome = canonicalFsdbHomeBuilder.toString();
        logger.debug("resolved final fsdbHome  = " + fsdbHome );
        return fsdbHome;
    }

    public native static void repairFile(String fsdbFileDir, String fsdbFileName) throws FSDBException;

    public native static HddInfo getHddInfo(String fsdbFileDir) throws FSDBException;

}
