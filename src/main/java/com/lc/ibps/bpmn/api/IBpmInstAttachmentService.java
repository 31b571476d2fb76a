/*
 * Declares operations on the attachments of a process instance: a tree view for one instance,
 * paged query, get, save, batch remove, and a separate submit that takes an AttachmentVo.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.model.FmAttachmentTreeVo;
import com.lc.ibps.bpmn.vo.AttachmentVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程实例附件 接口（路径 /bpm/instAttachment）。
 */
@RequestMapping("/bpm/instAttachment")
@ResponseBody
public interface IBpmInstAttachmentService {
	/**
	 * Keyed by instance id rather than attachment id, and returns a flat List of
	 * FmAttachmentTreeVo nodes.
	 */
	@RequestMapping("/getTreeData")
	APIResult<List<FmAttachmentTreeVo>> getTreeData(String instId);

	@RequestMapping("/query")
	APIResult<APIPageList<BpmInstAttachmentPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmInstAttachmentPo> get(String id);

	@RequestMapping("/save")
	APIResult<Void> save(BpmInstAttachmentPo bpmInstAttachmentPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	/**
	 * Takes an AttachmentVo rather than the BpmInstAttachmentPo used by save, so the two calls
	 * carry different payloads.
	 */
	@RequestMapping("/submitAttachment")
	APIResult<Void> submitAttachment(AttachmentVo attachmentVo);
}
