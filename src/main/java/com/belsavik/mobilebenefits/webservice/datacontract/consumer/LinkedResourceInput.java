package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.List;

/**
 * A file attached to a form (a receipt or document): where it is uploaded, which types and
 * sources are allowed, the size limit in bytes and the messages for a failed or too large upload
 * (fileSizeErrorMessage may hold "{0}" for the file name).
 */
public class LinkedResourceInput implements Serializable {
    public String uri;
    public List<String> allowedMimeTypes;
    public List<String> allowedDataSources;
    public String fileUploadGenericErrorMessage;
    public String fileSizeErrorMessage;
    public long maximalFileSize;
    /** Whether the form holds at least one file for this input (set on each bind; the input's form value). */
    public transient boolean hasAttachedFile;
}
