package kd.bos.fileservice;

/**
 * Stand-in for the host platform's file service factory: one attachment file service.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
