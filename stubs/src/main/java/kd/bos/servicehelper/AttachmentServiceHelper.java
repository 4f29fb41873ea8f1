/*
 * Keeps attachment records in the in-memory DataStore and their contents in the in-memory
 * FileService, not in the platform's database and file server. So DataStore.clear() or restore()
 * drops the records while the uploaded contents stay in FileService.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in for the host platform's attachment service. Each attachment is a stored "bos_attachment"
 * record: "formid", "interid" (the bill's key as text), "attachkey", "uid", "name", "url" (the
 * file's path in the file service), "size" and "lastModified".
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{
                new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pkId)),
                new QFilter("attachkey", "=", attachKey)})) {
            Map<String, Object> attachment = new HashMap<>();
            for (String field : new String[]{"uid", "name", "url", "size", "lastModified"}) {
                attachment.put(field, record.get(field));
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("formid", formId);
            record.set("interid", String.valueOf(pkId));
            record.set("attachkey", attachKey);
            for (String field : new String[]{"uid", "name", "url", "size", "lastModified"}) {
                record.set(field, attachment.get(field));
            }
            DataStore.save(record);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{
                new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pkId)),
                new QFilter("uid", "=", uid)})) {
            DataStore.delete(ENTITY, record.getPkValue());
        }
    }

    public static DynamicObject getAttCreatorByUID(String uid) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, null, new QFilter[]{new QFilter("uid", "=", uid)});
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject record = DataStore.get(ENTITY, attPk);
        return record == null ? null : new AttachmentDto(record.getString("url"));
    }

    /** Moves a temporary file into the file service under the bill's folder and gives its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            return null;
        }
        try (in) {
            String path = "/" + appId + "/" + formId + "/" + pkId + "/" + DB.genLongIds(ENTITY, 1)[0] + "/" + name;
            return FileServiceFactory.getAttachmentFileService().upload(path, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
