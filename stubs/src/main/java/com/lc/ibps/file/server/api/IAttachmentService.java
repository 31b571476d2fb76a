package com.lc.ibps.file.server.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.vo.IdKeyVo;

/**
 * 替身（stubs）：替代文件服务的附件接口。
 */
public interface IAttachmentService {
	/**
	 * 按附件ID取附件信息：附件ID 到 {id, fileName, ext, totalBytes, filePath, createTime}；找不到的ID不在结果中。
	 */
	APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo vo);
}
