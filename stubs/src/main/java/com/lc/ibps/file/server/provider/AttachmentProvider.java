package com.lc.ibps.file.server.provider;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.file.server.api.IAttachmentService;
import com.lc.ibps.file.server.repository.AttachmentRepository;

/**
 * 替身（stubs）：文件服务附件接口的本地实现，查 FILE_ATTACHMENT 表；不存取文件内容。
 */
@Service
public class AttachmentProvider implements IAttachmentService {
	@Resource
	private AttachmentRepository attachmentRepository;

	@Override
	public APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo vo) {
		APIResult<Map<String, Map<String, String>>> result = new APIResult<Map<String, Map<String, String>>>();
		result.setData(attachmentRepository.findByIds(vo == null ? null : vo.getIds()));
		return result;
	}
}
