/*
 * Holds one folder's path, display name and flags taken from a class-name string. Each flag is a
 * plain substring test; e.g. classes "mailbox inbox selected" sets inbox and selected and leaves
 * the rest false.
 */
package jalneria.roundcube;

/**
 * This class is used to hold particulars of a folder - which is used for the folders list
 */
class FolderInfo {

    final String path;
    final String name;
    Boolean inbox = false;
    Boolean drafts = false;
    Boolean sent = false;
    Boolean junk = false;
    Boolean trash = false;
    Boolean virtual = false;
    Boolean selected = false;

    FolderInfo(String pathSep, String newPath, String newName, String classes) {
        path  = newPath;
        name = newName;
        // Detect various "special" folders
        selected = classes.contains("selected");
        inbox = classes.contains("inbox");
        drafts = classes.contains("drafts");
        sent = classes.contains("sent");
        junk = classes.contains("junk");
        trash = classes.contains("trash");
        virtual = classes.contains("virtual");
    }

}
