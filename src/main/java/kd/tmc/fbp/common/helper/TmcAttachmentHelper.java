/*
 * Converts a file service path into its download URL. For a null or empty path it returns an empty
 * string without calling the service.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.fileservice.FileServiceFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能：附件路径
 */
public class TmcAttachmentHelper {

    /**
     * 文件服务中的路径转为下载地址，空路径返回空串
     */
    public static String getRealPath(String path) {
        return EmptyUtil.isEmpty(path) ? "" : FileServiceFactory.getAttachmentFileService().getDownloadUrl(path);
    }
}
