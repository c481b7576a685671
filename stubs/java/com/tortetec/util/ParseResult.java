/*
 * Replacement of the camera SDK's ParseResult: the files of a parsed list reply.
 */
package com.tortetec.util;

import java.util.List;

public class ParseResult {
    private final List<FileItem> fileItemList;

    public ParseResult(List<FileItem> fileItemList) {
        this.fileItemList = fileItemList;
    }

    public List<FileItem> getFileItemList() {
        return fileItemList;
    }
}
