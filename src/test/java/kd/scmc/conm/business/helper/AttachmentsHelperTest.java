/*
 * Checks copying attachments from a contract's attachment panel to a framework-contract panel and
 * removing them again. attach() stores file content in the attachment file service and registers
 * its metadata on the source bill, and read() fetches the stored content back by url. The tests
 * expect copies to get fresh uids and urls with the same content, the source to stay intact, and a
 * missing file to abort the copy.
 */
package kd.scmc.conm.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;

class AttachmentsHelperTest {

    private static final String SRC = "conm_purcontract", TGT = "conm_xpurcontract", KEY = "attachmentpanel";

    @BeforeEach
    void setUp() {
        RequestContext.get().setCurrUserId(1L);
        DataStore.clear();
    }

    private static void attach(Object pk, String uid, String name, String path, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Empty content skips the upload, leaving metadata that points at no stored file, as the
        // failure test needs.
        if (content.length() > 0) {
            FileServiceFactory.getAttachmentFileService().upload(path, bytes);
        }
        Map<String, Object> file = new HashMap<>(Map.of("uid", uid, "name", name, "url", path,
                "size", bytes.length, "lastModified", 1L));
        AttachmentServiceHelper.upload(SRC, pk, KEY, List.of(file));
    }

    private static String read(String path) throws Exception {
        return new String(FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    @Test
    void copiesFilesToTargetAndRemovesThem() throws Exception {
        attach(11L, "u1", "a.txt", "/t/11/a.txt", "alpha");
        attach(11L, "u2", "b.txt", "/t/11/b.txt", "beta");

        // A null target pk is expected to copy nothing.
        AttachmentsHelper.copyAttachments(SRC, 11L, KEY, TGT, null, KEY);
        assertTrue(AttachmentServiceHelper.getAttachments(TGT, null, KEY).isEmpty());

        AttachmentsHelper.copyAttachments(SRC, 11L, KEY, TGT, 22L, KEY);
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(TGT, 22L, KEY);
        assertEquals(2, copied.size());
        Map<String, String> byName = new HashMap<>();
        for (Map<String, Object> file : copied) {
            String uid = (String) file.get("uid"), url = (String) file.get("url");
            // Copies get a new uid of rc-upload- plus digits and a url not under the source's
            // /t/11/ path.
            assertTrue(uid.matches("rc-upload-\\d+"), uid);
            assertFalse(url.startsWith("/t/11/"), url);
            byName.put((String) file.get("name"), read(url));
        }
        assertEquals(Map.of("a.txt", "alpha", "b.txt", "beta"), byName);
        // Copying leaves the source's two attachments in place.
        assertEquals(2, AttachmentServiceHelper.getAttachments(SRC, 11L, KEY).size());

        // Removal touches only the target: the source list and the stored source file both
        // survive.
        AttachmentsHelper.removeAttachments(TGT, 22L, KEY);
        assertTrue(AttachmentServiceHelper.getAttachments(TGT, 22L, KEY).isEmpty());
        assertEquals(2, AttachmentServiceHelper.getAttachments(SRC, 11L, KEY).size());
        assertEquals("alpha", read("/t/11/a.txt"));
    }

    @Test
    void missingSourceFileFailsWithUploadMessage() {
        // No bytes are uploaded for this path, so copying is expected to fail.
        attach(12L, "u3", "c.txt", "/t/12/c.txt", "");
        KDBizException e = assertThrows(KDBizException.class,
                () -> AttachmentsHelper.copyAttachments(SRC, 12L, KEY, TGT, 23L, KEY));
        // The message reads as an attachment upload-to-server failure, and nothing is left
        // attached to the target.
        assertEquals("附件上传服务器失败。", e.getMessage());
        assertTrue(AttachmentServiceHelper.getAttachments(TGT, 23L, KEY).isEmpty());
    }
}
