package com.dradato.utils;

import java.io.Serializable;

/**
 * One item of structured content, passed to the FreeFlow reader in the launch bundle under
 * PapyrusConst.STRUCTURE_CONTENT_EXTRA_SER.
 */
public class StructureContentData implements Serializable {

    /**
     * A fixed id keeps bundles deserializable after changes that leave the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Path of the content to show. */
    public String dataSrc;
    /** Instance id of the content. */
    public String guId;
    /** Caption shown in the header. */
    public String caption;
}
