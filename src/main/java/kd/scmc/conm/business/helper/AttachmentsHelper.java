/*
 * Provides static operations on the attachments of a business form. Removal deletes each listed
 * attachment by its uid. Copying reads the source attachment list, pushes each file through the
 * temp file cache into the file service under the target form's app, and rewrites uid, url and
 * lastModified in those same maps. It then uploads the rewritten list to the target in one call. A
 * single input stream is reused across attachments and closed in finally, and any failure during
 * copying is logged and rethrown as a business exception.
 */
package kd.scmc.conm.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

/**
 * 附件服务Helper
 */
public class AttachmentsHelper {
	private static final Log log = LogFactory.getLog(AttachmentsHelper.class);

	/**
	 * 删除附件
	 *
	 * @param targetFormId 业务单据标识
	 * @param targetPkId   业务单据PK
	 * @param tarAttachKey 业务附件标识
	 */
	public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey) {
		// Any missing identifier makes the call a no-op.
		if (StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
			return;
		}

		List<Map<String, Object>> tgtAttachments = AttachmentServiceHelper.getAttachments(targetFormId, targetPkId,
				tarAttachKey);
		if (tgtAttachments == null || tgtAttachments.isEmpty()) {
			return;
		}
		for (Map<String, Object> attachItem : tgtAttachments) {
			AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));
		}
	}

	/**
	 * 拷贝附件
	 * 
	 * @param srcFormId    源业务单据标识
	 * @param srcPkId      源业务单据PK
	 * @param srcAttachKey 源附件标识
	 * @param targetFormId 目标业务单据标识
	 * @param targetPkId   目标业务单据PK
	 * @param tarAttachKey 目标附件标识
	 */
	public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId,
			Object targetPkId, String tarAttachKey) {

		// All six identifiers are required; otherwise the method returns silently without copying.
		if (StringUtils.isEmpty(srcFormId) || srcPkId == null || StringUtils.isEmpty(srcAttachKey)
				|| StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
			return;
		}
		// Declared outside the try so the finally block can close whichever stream was opened
		// last.
		InputStream inputStream = null;
		log.info("AttachmentsHelper:开始拷贝附件");
		try {

			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId,
					srcAttachKey);
			// No source attachments means the target is left untouched.
			if (attachments == null || attachments.isEmpty()) {
				return;
			}

			// One id per attachment is reserved up front; count walks them, e.g. three attachments
			// use uidList[0] to uidList[2].
			long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
			int count = 0;
			// 复制附件
			for (Map<String, Object> attachItem : attachments) {
				// The source uid leads to the attachment record, whose info gives the file's
				// resource path.
				DynamicObject attachment = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
				AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attachment.getPkValue());
				String resourcePath = attachmentDto.getResourcePath();
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				FileService fs = FileServiceFactory.getAttachmentFileService();
				// The previous attachment's stream is closed before the next one is opened.
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = fs.getInputStream(resourcePath);
				// The cached copy is given a timeout of 2 * 60 * 60 = 7200.
				String tempUrl = cache.saveAsUrl((String) attachItem.get("name"), inputStream, 2 * 60 * 60);
				// An empty URL aborts the whole copy; the catch below replaces this message with
				// the upload-failure one.
				if (StringUtils.isEmpty(tempUrl)) {
					throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "AttachmentsHelper_0",
							"scmc-conm-business"));
				}

				// 安全加密
				tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
				// Target metadata supplies the app id under which the copied file is stored.
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
				// 附件对应应用的id
				String appId = dataEntityType.getAppId();
				String name = (String) attachItem.get("name");
				String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId, targetPkId,
						name);
				if (StringUtils.isEmpty(path)) {
					throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1",
							"scmc-conm-business"));
				}
				// 附件元素的唯一值，用于前端附件的部件识别及定位，uuid
				attachItem.put("uid", "rc-upload-" + (uidList[count++]));
				// 根据 url 查找到网络文件上传之后写的对应路径
				attachItem.put("url", path);
				attachItem.put("lastModified", getTime());
			}

			// All rewritten entries are registered against the target record in one call after
			// every file is stored.
			AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
			log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
		} catch (Exception e) {
			// Both business exceptions above also land here, so callers always see the
			// upload-failure message and only the original message is logged.
			log.error("AttachmentsHelper:拷贝文件错误：" + e.getMessage());
			throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1",
					"scmc-conm-business"));
		} finally {
			if (inputStream != null) {
				try {
					// A close failure is only logged so it does not replace the method's outcome.
					inputStream.close();
				} catch (IOException e) {
					log.error("AttachmentsHelper:输入流关闭异常：" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Current time in epoch milliseconds, used as each copied attachment's lastModified.
	 */
	private static long getTime() {
		return new Date().getTime();

	}

}
